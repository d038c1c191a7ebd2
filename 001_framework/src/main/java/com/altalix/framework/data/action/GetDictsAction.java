/*
 * Writes every cached dictionary as one JSON object, with dictionary codes as keys and the item
 * lists built by InitAction.initDict as values. Unlike the by-code action, it does not wrap the
 * data in a Response or DaoResult, so the body is the bare map.
 */
package com.altalix.framework.data.action;

import com.alibaba.fastjson.JSONObject;
import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.servlet.IAction;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetDictsAction implements IAction {

	@Override
	public void doAction(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		@SuppressWarnings("unchecked")
		Map<String, Object> dictMap = ((Map<String, Object>)HaitContext
				.getBean("dao.cache.dicts").getInstance());
		@SuppressWarnings("unchecked")
		Map<String,List<Map>> dictToListByCode = ((Map<String,List<Map>>)dictMap.get("dictToListByCode"));
		JSONObject json = new JSONObject(); 
		for (Iterator iterator = dictToListByCode.keySet().iterator(); iterator.hasNext();) {  
            Object key = iterator.next();  
            Object value = dictToListByCode.get(key);  
            // Appending an empty string turns each key into a string for the JSONObject.
            json.put(key+"", value);  
        }
        response.setContentType("text/html; charset=UTF-8"); 
		response.getWriter().write(json.toJSONString());
		response.flushBuffer();
	}

}
