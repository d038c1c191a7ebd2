/*
 * Evaluates a boolean condition written in JavaScript after replacing "#name" placeholders with
 * values from a map. Keys are replaced longest first. All-digit values go in bare, null becomes
 * null, and other values become single-quoted strings. The resulting script runs on the engine
 * created in the constructor, and its result is read as a boolean.
 */
package com.altalix.framework.core.util;

import com.altalix.framework.core.context.HaitContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptUtil {

	private ScriptEngine scriptEngine;
	
	public ScriptUtil(){
		scriptEngine = new ScriptEngineManager().getEngineByName("JavaScript");
	}
	
	@SuppressWarnings("unchecked")
	public boolean executeScript(String script,Map params) throws Exception{
		// Longest first so that, with keys "id" and "idx", "#idx" is not turned into the "id"
		// value followed by "x".
		List<String> keyList = getKeyListByLengthSort(params);
		//格式化过程，需要格式化模板与变量名不完全重名
		for(int i =0;i<keyList.size();i++){
			String key = keyList.get(i);
			Object val = params.get(key);
			if(val==null){
				script = script.replaceAll("#"+key, "null");
			}else{
				// Only all-digit strings count as numbers, so "-1" or "1.5" are inserted as quoted
				// strings.
				if(isNumeric(val.toString())){
					script = script.replaceAll("#"+key, val.toString());
				}else{
					String changeVal = val.toString();
					changeVal = changeVal.replaceAll("'", "");
					// 去掉反斜杠，防止转义结尾的引号
					changeVal = changeVal.replace("\\", "");
					// quoteReplacement stops a "$" in the value from being read as a group
					// reference.
					script = script.replaceAll("#"+key, Matcher.quoteReplacement("'"+changeVal+"'"));
				}
			}
		}
		
		boolean result = false;
		try {
			// This removes all whitespace, including inside quoted values, so 'a b' is evaluated
			// as 'ab'.
			script = script.replaceAll("\\s*", "");
			// Only a result whose text is "true", ignoring case, gives true.
			result = Boolean.parseBoolean(scriptEngine.eval(script).toString());
		} catch (ScriptException e) {
			HaitContext.getLogger().warn("ScriptUtil", "进行SQL脚本条件判断发生异常，脚本是：["+script+"]");
			throw new Exception("进行SQL脚本条件判断发生异常，脚本是：["+script+"]");
		}
		
		return result;
	}
	
	/**
	 * 按key的长度从长到短排序，避免短key替换掉长key的前缀
	 */
	public static List<String> getKeyListByLengthSort(Map params){
		List<String> keyList = new ArrayList<String>();
		int maxLength = -1;
		for(Object key : params.keySet()){
			if(key != null){
				if(key.toString().length()>maxLength){
					maxLength = key.toString().length();
				}
			}
		}
		// Null keys and keys of length zero are never added, and equal-length keys keep map
		// iteration order; for example {a, abc, ab} gives abc, ab, a, and an empty map gives an
		// empty list.
		for(int i =maxLength;i>0;i--){
			for(Object key : params.keySet()){
				if(key != null){
					if(key.toString().length()==i){
						keyList.add(key.toString());
					}
				}
			}
		}
		
		return keyList;		
	}
	
	/** 
	   * 判断字符串是否全部由数字组成 
	   */
	public static boolean isNumeric(String str){   
	    if(str==null||str.length()==0){
	    	return false;
	    }
	    
	    for(int i = 0;i<str.length();i++){
	    	// Character.isDigit accepts any Unicode decimal digit, not just 0-9.
	    	if(!Character.isDigit(str.charAt(i))){
	    		return false;
	    	}
	    }
	    
	    return true;   
	 }
}
