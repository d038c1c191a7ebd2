/*
 * Builds a batch of request parameters from either an XML stream or a JSON string. The result is
 * one global map of string values for the batch and a list of per-request parameter maps. Both
 * parsers turn the literal strings null and undefined into real nulls.
 */
package com.altalix.framework.data.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.altalix.framework.core.util.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class Request {

	private Map<String,String> global = new HashMap<String,String>();
	private List<Map> requests = new ArrayList<Map>();

	/**
	 * 根据输入流解析Request对象
	 */
	public static Request parse(InputStream in) {

		Request request = new Request();

		Element root = XmlUtil.readRootByInputStream(in);

		Element global = root.element("global");
		// Each child of global adds its tag name and text; a repeated tag keeps the last text.
		for(Element e : XmlUtil.elements(global)){
			request.global.put(e.getName(), e.getText());
		}

		List<Element> requests = root.elements("request");
		for (Element req : requests) {
			Map requestMap = new HashMap();
			for(Element e : XmlUtil.elements(req)){
				String paramValue = e.getText();
				if("null".equals(paramValue) || "undefined".equals(paramValue)){
					paramValue = null;
				}
				requestMap.put(e.getName(), paramValue);
			}
			request.requests.add(requestMap);
		}

		return request;
	}

	public static Request parseJSON(String json){

		Request request = new Request();

		if(json == null || json.length() == 0){
			return request;
		}

		JSONObject requestJson = null;

		// Text that cannot be parsed as a JSON object yields an empty Request, the same as null or
		// empty input.
		try{
			requestJson = JSON.parseObject(json);
		}catch(Exception e){
			return request;
		}

		if(requestJson == null){
			return request;
		}

		JSONObject global = requestJson.getJSONObject("global");
		for (String key : global.keySet()){
			// Global values are stored as strings, with a JSON null becoming an empty string.
			String val = global.get(key) != null ? global.get(key).toString() : "";
			request.global.put(key, val);
		}

		//requests对应数据包格式的request数组节点对象
		JSONArray requests = requestJson.getJSONArray("requests");
		for(int i=0;i<requests.size();i++){
			JSONObject params = requests.getJSONObject(i);
			Map paramsMap = new HashMap();
			for(String paramkey : params.keySet()){
				Object paramValue = params.get(paramkey);
				// Only the strings "null" and "undefined" are replaced. A JSON null stays null,
				// and numbers and other values keep their parsed type.
				if("null".equals(paramValue) || "undefined".equals(paramValue)){
					paramValue = null;
				}
				paramsMap.put(paramkey, paramValue);
			}
			request.requests.add(paramsMap);
		}

		return request;
	}

	public Map<String, String> getGlobal() {
		return global;
	}

	public void setGlobal(Map<String, String> global) {
		this.global = global;
	}

	public List<Map> getRequests() {
		return requests;
	}

	public void setRequests(List<Map> requests) {
		this.requests = requests;
	}
}
