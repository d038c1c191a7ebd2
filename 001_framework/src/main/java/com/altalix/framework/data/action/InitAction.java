/*
 * Reloads one of three caches on request, chosen by the type parameter: the Hex definition index
 * read from XML files, the system parameter map, or the dictionary maps. The parameter and
 * dictionary caches live in singleton beans that HaitContext registers as dao.cache.sysParams and
 * dao.cache.dicts, which the other actions read. After a reload, doAction copies those caches into
 * servlet context attributes. Hex loading starts from the path given to setConfig and reads a root
 * XML file whose children name further files.
 */
package com.altalix.framework.data.action;

import com.altalix.framework.core.bean.Bean;
import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.servlet.IAction;
import com.altalix.framework.core.util.XmlUtil;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.bean.Response;
import com.altalix.framework.data.context.DataContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * 初始化数据
 * type参数决定初始化类型: hex(为空时默认)、sys_param、sys_dict
 * 只初始化指定的那一种，其他都不初始化
 */
public class InitAction implements IAction {
	
	/**
	 * Path of the root Hex index file relative to HaitContext.BASE_PATH. It is set through
	 * setConfig and joined into the path when initHex runs.
	 */
	private String config;

	@Override
	public void doAction(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		String type = request.getParameter("type");
		Response haitResponse = null;
		// A missing type falls into the hex branch, so a bare call reloads the Hex index. An
		// unrecognised value gets a Response constructed with -10200011 and reloads nothing.
		if(type==null||"hex".equals(type)){
			haitResponse = this.initHex();
		}else if("sys_param".equals(type)){
			haitResponse = this.initSysParam();
			@SuppressWarnings("unchecked")
			Map<String,Object> sysParamMap = ((Map<String,Object>)HaitContext
					.getBean("dao.cache.sysParams").getInstance());
			request.getServletContext().setAttribute("sysParamsToMapByName", sysParamMap);
		}else if("sys_dict".equals(type)){
			haitResponse = this.initDict();
			@SuppressWarnings("unchecked")
			Map<String,Object> dictMap = ((Map<String,Object>)HaitContext
					.getBean("dao.cache.dicts").getInstance());
			// The four dictionary views are copied out of the cache map one by one, each under the
			// same name it has in that map.
			request.getServletContext().setAttribute("dictToMapByCode", dictMap.get("dictToMapByCode"));
		    request.getServletContext().setAttribute("dictToMapByName", dictMap.get("dictToMapByName"));
		    request.getServletContext().setAttribute("dictToListByCode", dictMap.get("dictToListByCode"));
		    request.getServletContext().setAttribute("dictToListByName", dictMap.get("dictToListByName"));
		}else{
			haitResponse = new Response(-10200011);
		}
		response.setContentType("text/json; charset=UTF-8"); 
		response.getWriter().write(haitResponse.asJSON());
		response.flushBuffer();
	}

	public Response initSysParam() {
		
		Bean cacheBean = HaitContext.getBean("dao.cache.sysParams");
		@SuppressWarnings("unchecked")
		Map sysParamMap = null;
		if(cacheBean==null){
			cacheBean = new Bean();
			cacheBean.setSingleton(true);
			cacheBean.setObject(new HashMap<String,Object>());
			cacheBean.setId("dao.cache.sysParams");
			HaitContext.setBean("dao.cache.sysParams", cacheBean);
		}
		sysParamMap = (Map<String, Object>)cacheBean.getInstance();
		
		Response res = new Response();
		List<Map> sysParamList = DataContext.getContext().doHexByIdToList("hex_sys_params", "operate=query_all");
		// A new map replaces the cached one wholesale, so parameters removed from the table also
		// drop out of the cache on reload.
		sysParamMap = new HashMap<String,Object>();
		for (Map param : sysParamList) {
			// Each row maps param_name to val; when two rows share a name, the later row wins.
			sysParamMap.put(param.get("param_name"), param.get("val"));
		}
		cacheBean.setObject(sysParamMap);
		HaitContext.setBean("dao.cache.sysParams", cacheBean);
		res.setFlag(1);
		res.setMessage("success");
		HaitContext.getLogger().info(DataContext.TAG_NAME,"系统参数初始化成功!");
		return res;
	}

	public Response initDict() {
	    Bean cacheBean = HaitContext.getBean("dao.cache.dicts");
	    @SuppressWarnings("unchecked")
		Map<String,Object> dictMap = null;
	    if(cacheBean==null){
	        cacheBean = new Bean();
            cacheBean.setSingleton(true);
            cacheBean.setObject(new HashMap<String,Object>());
            cacheBean.setId("dao.cache.dicts");
	        HaitContext.setBean("dao.cache.dicts", cacheBean);
	    }
        dictMap = (Map<String, Object>) cacheBean.getInstance();
		Response res = new Response();
		ArrayList dicts = (ArrayList)DataContext.getContext().doHexByIdToList("hex_sys_dicts", "operate=query_all");
		ArrayList dictItems = (ArrayList)DataContext.getContext().doHexByIdToList("hex_sys_dict_items", "operate=query_all");
		//整理数据
		@SuppressWarnings("rawtypes")
		HashMap dictToListByName = new HashMap();//字典名称查询到字典items(List格式)
		@SuppressWarnings("rawtypes")
        HashMap dictToListByCode = new HashMap();//字典code查询到字典items(List格式)
		@SuppressWarnings("rawtypes")
		HashMap dictToMapByName = new HashMap();//字典名称查询到字典items(Map格式)
		@SuppressWarnings("rawtypes")
		HashMap dictToMapByCode = new HashMap();//字典代码查询到字典items(Map格式)
		// For each dictionary, every item is scanned and kept when its dict_id matches as a
		// string. Ten dictionaries and 200 items therefore mean 2000 comparisons.
		for(int i=0;i!=dicts.size();i++){
			HashMap curDict=(HashMap)dicts.get(i);
			String dictId = curDict.get("dict_id").toString();
			String dictCode = curDict.get("dict_code").toString();
			String dictName = curDict.get("dict_name").toString();
			@SuppressWarnings({ "rawtypes", "unchecked" })
			ArrayList<HashMap> curDictListItems = new ArrayList<HashMap>();
			@SuppressWarnings({ "rawtypes", "unchecked" })
			HashMap curDictMapItems = new HashMap();
			for(int j=0;j!=dictItems.size();j++){
				HashMap dictItem = (HashMap)dictItems.get(j);
				if(dictItem.get("dict_id").toString().equals(dictId)){
					curDictListItems.add(dictItem);
					// The map form keys item_name by item_val, so items (1, Yes) and (2, No)
					// become {1=Yes, 2=No}. Items sharing an item_val keep only the last name.
					curDictMapItems.put(dictItem.get("item_val"), dictItem.get("item_name"));
				}
			}
			// The same list and map objects are stored under both code and name, so the two views
			// share entries. A repeated code or name overwrites the earlier dictionary.
			dictToListByCode.put(dictCode, curDictListItems);
			dictToListByName.put(dictName, curDictListItems);
			dictToMapByCode.put(dictCode, curDictMapItems);
			dictToMapByName.put(dictName, curDictMapItems);
		}
		// Unlike initSysParam, the existing cache map is updated in place, so keys other than
		// these four survive a reload.
		dictMap.put("dictToListByCode", dictToListByCode);
		dictMap.put("dictToListByName", dictToListByName);
		dictMap.put("dictToMapByCode", dictToMapByCode);
		dictMap.put("dictToMapByName", dictToMapByName);
		cacheBean.setObject(dictMap);
		HaitContext.setBean("dao.cache.dicts", cacheBean);
		res.setFlag(1);
		res.setMessage("success");
		HaitContext.getLogger().info(DataContext.TAG_NAME,"系统字典初始化成功!");
		return res;
	}
	
	public Response initHex(){
		Map<String,Hex> hexs = new HashMap<String,Hex>();
		String basePath = HaitContext.BASE_PATH + config;//配置文件中的值  是 相对于项目的路径
		//资源文件的基本路径  用于拼接各子元素的resource
		String resourcePath = basePath.substring(0,basePath.lastIndexOf("/"));
		Element root = XmlUtil.readRootByXML(basePath);
		Iterator i = root.elementIterator();
		while (i.hasNext()) {
			Element funcMapEle = (Element) i.next();
			String resource = funcMapEle.attributeValue("resource");
			//拼接 resourcePath + resource  组成新路径
			resource = resourcePath + "/" + resource;  
			readerFile(hexs, resource);
		}
		// All files are parsed into a local map before it is handed over, so the index is swapped
		// as a whole rather than entry by entry.
		DataContext.getContext().resetHexs(hexs);
		Response res = new Response(1, "success");
		HaitContext.getLogger().info(DataContext.TAG_NAME,"Hex功能索引初始化成功!");
		return res;
	}
	
	//读取指定的配置文件，并将解析的Hex对象put到hexs里
	private void readerFile(Map<String,Hex> hexs, String filePath) {
		
		Element root = XmlUtil.readRootByXML(filePath);
		
		for (int i = 0; i < root.elements().size(); i++) {
			Element element = root.elements().get(i);
			Hex hex = new Hex();
		    hex.parse(element);
		    hexs.put(hex.getId(), hex);
		}
	}

	public void setConfig(String config) {
		this.config = config;
	}

}
