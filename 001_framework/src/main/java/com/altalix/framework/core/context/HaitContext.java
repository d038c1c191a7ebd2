/*
 * Holds the framework's shared static state: a registry of named beans filled at startup by the
 * listeners, plus the base path, server mark and site name that ContextLoaderListener sets.
 * Message lookup and configuration read the map instances of the beans registered as core.i18n and
 * core.config, so those beans must be registered before either is called.
 */
package com.altalix.framework.core.context;

import com.altalix.framework.core.bean.Bean;
import com.altalix.framework.core.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 核心框架上下文类
 *
 */
public class HaitContext {

	/**  核心框架标签名称 */
	public static String TAG_NAME = "HAIT";
	
	/** 所有的bean集合 */
	private static ConcurrentHashMap<String, Bean> beans = new ConcurrentHashMap<String, Bean>();

	/**
	 * Set once at startup from the servlet context; empty until then.
	 */
	public static String BASE_PATH = "";
	public static String SERVER_MARK = "";
	public static String WEB_SITE = "";

	/**
	 * 根据名称获取bean对象
	 * @param name
	 * @return
	 */
	public static Bean getBean(String name)
	{
		return beans.get(name);
	}

	/**
	 * 保存bean
	 * @param name
	 * @param obj
	 */
	public static void setBean(String name, Bean obj)
	{
		// A null name or bean is dropped silently, since ConcurrentHashMap rejects nulls; an
		// existing name is replaced.
		if (name == null || obj == null)
			return;
		beans.put(name, obj);
	}
	
	/**
	 * 获取核心框架的日志记录器
	 * @return
	 */
	public static Logger getLogger()
	{
		return Logger.getLogger();
	}
	
	/**
	 * 格式化国际化信息
	 * @param key
	 * @param params
	 * @return
	 */
	public static String getI18N(String key, Object... params)
	{
		Map i18nMap = (Map) getBean("core.i18n").getInstance();
		// A missing key returns null; with key "1001" mapped to "Missing %s" and param "id" the
		// result is "Missing id"; without params the text is returned unformatted.
		String errorMessage = (i18nMap.get(key)!=null)?i18nMap.get(key).toString():null;
		if(errorMessage == null){
			return errorMessage;
		}
		if(params!=null && params.length>0){
			errorMessage = String.format(errorMessage, params);
		}
		return errorMessage;
	}
	
	/**
	 * 根据错误码获取国际化错误信息
	 * @param errorCode
	 * @param params	格式化错误信息参数，通过{@link String#format(String, Object...)} 进行格式化，
	 *                  	格式化符号：%s
	 * @return
	 */
	public static String getMessageByCode(long errorCode, Object... params)
	{
		return getI18N(errorCode+"", params);
	}
	
	/**
	 * 获取配置
	 * @return
	 */
	public static Map getConfig()
	{
		Map configMap = (Map) getBean("core.config").getInstance();
		// A null map yields a fresh empty HashMap on each call, so entries put into it are not
		// kept.
		return (configMap!=null)?configMap:new HashMap();
	}
}
