/*
 * Carries the outcome of a data operation: the flag and message from Result, plus an optional row
 * list with paging counts. It converts that outcome to and from fastjson objects. asJSON,
 * parseMapToJson and parseArrayToJson turn nested Map and List rows into JSONObject and JSONArray
 * trees. parseJsonToDaoResult, parseJsonToMap and parseJsonToList rebuild the rows as HashMaps and
 * ArrayLists.
 */
package com.altalix.framework.data.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.altalix.framework.core.bean.Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据出的请求返回对象，用于执行事件返回执行结果
 */
public class DaoResult extends Result implements Serializable{

	private static final long serialVersionUID = 3165034977302491179L;
	
	private List items;//返回结果集
	private int length;//List结果集的返回条数 （分页时传递的页面大小）
	private long total;//List结果集中具体的条数 （查询的总记录数 如果不是分页 这两个数一样）
	
	public DaoResult(){
	}
	
	public DaoResult(long flag, String message) {
		super(flag,message);
	}
	
	public DaoResult(long flag) {
		super(flag);
	}

	public List getItems() {
		// When no list was set, a fresh empty list is returned so callers can iterate without a
		// null check. Adding to that list stores nothing in the result.
		return items != null ? items : new ArrayList();
	}

	public void setItems(List items) {
		this.items = items;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
	
	public String toString(){
		
		String resultMsg = "flag:[" + super.getFlag() + "],message:[" + super.getMessage() + "]";
		
		if(items != null){ //列表结果
			
			resultMsg += ",items:[LIST TOTAL=" + total + " LEN=" + length + "]";
		}
		
		return resultMsg;
	}
	
	public String asJSON() {
		
		JSONObject json = new JSONObject();
		
		json.put("flag", super.getFlag());
		json.put("message", super.getMessage());
		
		// A null or empty item list gives only flag and message; total, length and items are left
		// out rather than written as zero or [].
		if (items == null || items.size() == 0) {
			return json.toJSONString();
		}
		
		json.put("total", total);
		json.put("length", length);
		
		JSONArray itemsJson = parseArrayToJson(items);
		json.put("items", itemsJson);

		return json.toJSONString();
	}
	
	public static JSONObject parseMapToJson(Map value) {
		
		if (value == null) {
			return new JSONObject();
		}
			
		JSONObject returnJson = new JSONObject();
		
		for (Object curKey : value.keySet()) {
			
			if (curKey == null) {
				continue;
			}

			Object curVal = value.get(curKey);

			// Only HashMap and ArrayList values are converted recursively here, while
			// parseArrayToJson accepts any Map or List. Other map or list types are put in as they
			// are.
			if (curVal instanceof HashMap) {
				JSONObject curJson = parseMapToJson((HashMap) curVal);
				returnJson.put(curKey.toString(), curJson);
			} else if (curVal instanceof ArrayList) {
				JSONArray curArray = parseArrayToJson((ArrayList) curVal);
				returnJson.put(curKey.toString(), curArray);
			} else {
				// A null value is written as an empty string, and an entry with a null key is
				// dropped entirely.
				curVal = curVal == null ? "" : curVal;
				returnJson.put(curKey.toString(), curVal);
			}
		}
		
		return returnJson;
	}

	public static JSONArray parseArrayToJson(List value) {
		
		if (value == null) {
			return new JSONArray();
		}

		JSONArray returnJson = new JSONArray();

		for (int i = 0; i < value.size(); i++) {
			
			Object curVal = value.get(i);
			
			// Null elements are skipped, so [a, null, b] gives a two-element array.
			if (curVal == null) {
				continue;
			}
			
			if (curVal instanceof Map) {
				JSONObject curJson = parseMapToJson((Map) curVal);
				returnJson.add(curJson);
			} else if (curVal instanceof List) {
				JSONArray curArray = parseArrayToJson((List) curVal);
				returnJson.add(curArray);
			} else {
				returnJson.add(curVal);
			}
		}
		
		return returnJson;
	}

	public static DaoResult parseJsonToDaoResult(JSONObject json) {
		
		DaoResult daoResult = new DaoResult();
		
		if (json == null) {
			return daoResult;
		}

		daoResult.setFlag(json.getInteger("flag"));
		daoResult.setMessage(json.getString("message"));
		
		// With no items key, length and total stay at 0. This matches asJSON, which omits all
		// three when there are no rows.
		if (json.get("items") == null) {
			return daoResult;
		}
		
		daoResult.setLength(json.getIntValue("length"));
		daoResult.setTotal(json.getLongValue("total"));

		JSONArray items = json.getJSONArray("items");
		List list = parseJsonToList(items);
		daoResult.setItems(list);

		return daoResult;
		
	}

	public static Map parseJsonToMap(JSONObject json) {
		
		Map map = new HashMap();
		
		if (json == null) {
			return map;
		}

		// JSON objects become HashMaps and arrays become ArrayLists at every depth, which are the
		// types parseMapToJson converts recursively.
		for (String key : json.keySet()) {
			
			Object obj = json.get(key);

			if (obj instanceof JSONObject) {
				map.put(key, parseJsonToMap((JSONObject) obj));
			} else if (obj instanceof JSONArray) {
				map.put(key, parseJsonToList((JSONArray) obj));
			} else {
				map.put(key, obj);
			}
		}
		
		return map;
	}

	public static List parseJsonToList(JSONArray json) {
		
		List list = new ArrayList();
		
		if (json == null) {
			return list;
		}

		// Objects become maps and arrays lists; other elements are kept as they are.
		for (int i = 0; i < json.size(); i++) {
			Object data = json.get(i);
			if (data instanceof JSONObject) {
				list.add(parseJsonToMap((JSONObject) data));
			} else if (data instanceof JSONArray) {
				list.add(parseJsonToList((JSONArray) data));
			} else {
				list.add(data);
			}
		}
		
		return list;
	}
	
}
