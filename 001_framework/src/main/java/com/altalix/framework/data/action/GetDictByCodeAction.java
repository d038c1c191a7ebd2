/*
 * Returns one dictionary's item list as JSON, looked up by the dict_code request parameter in the
 * dictionary cache bean that InitAction.initDict fills. A missing or empty code gets flag -1 on
 * both the inner result and the outer Response. Otherwise both carry flag 1 and the items. The
 * lookup reads the cache's dictToListByCode map, so the dictionaries have to be loaded before this
 * runs.
 */
package com.altalix.framework.data.action;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.servlet.IAction;
import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetDictByCodeAction implements IAction {

	@Override
	public void doAction(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		DaoResult daoResult = new DaoResult();
		String dictCode = request.getParameter("dict_code");
		// Both a null parameter and an empty string are rejected before the cache is touched, so
		// the lookup below is not reached without a code.
		if(dictCode==null||dictCode.length()==0){
			daoResult.setFlag(-1);
			daoResult.setMessage("获取字典失败，没有传递代码");
			//返回框架响应
			Response haitResponse = new Response();
			haitResponse.getResults().add(daoResult);
			haitResponse.setFlag(-1);
			haitResponse.setMessage("失败");
			response.setContentType("text/html; charset=UTF-8"); 
			response.getWriter().write(haitResponse.asJSON());
			response.flushBuffer();
			return;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> dictMap = ((Map<String, Object>)HaitContext
				.getBean("dao.cache.dicts").getInstance());
		Map<String, List<Map>> dictToListByCode = ((Map<String, List<Map>>)dictMap.get("dictToListByCode"));
		// An unknown code gives an empty list.
		List<Map> dictList = dictToListByCode.get(dictCode);
		if (dictList == null) {
			dictList = new ArrayList<Map>();
		}
		daoResult.setFlag(1);
		// Length and total are equal because the whole list is returned without paging; a
		// dictionary of 3 items gives 3 for both.
		daoResult.setLength(dictList.size());
		daoResult.setTotal(dictList.size());
		daoResult.setMessage("获取字典成功");
		daoResult.setItems(dictList);
		//返回框架响应
		Response haitResponse = new Response();
		haitResponse.getResults().add(daoResult);
		haitResponse.setFlag(1);
		haitResponse.setMessage("成功");
		response.setContentType("text/html; charset=UTF-8"); 
		response.getWriter().write(haitResponse.asJSON());
		response.flushBuffer();
	}

}
