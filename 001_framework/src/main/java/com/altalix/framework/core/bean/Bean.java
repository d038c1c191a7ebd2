/*
 * Holds one configured object's description (class name, singleton flag, property map) and builds
 * the object by reflection. getInstance creates the class through its no-arg constructor, then
 * injects each property either as a map entry, when the class is java.util.HashMap, or through a
 * setter found by name and by the value's type. Property values are resolved recursively: nested
 * Beans become their instances, Strings pass through, and Maps and Lists are copied with resolved
 * elements. A singleton keeps its first object in the object field.
 */
package com.altalix.framework.core.bean;

import com.altalix.framework.core.context.HaitContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 对象类：负责生成对象,对象其中包含对象元信息（配置项） 对象封装了对象配置信息和能力，最好不要包含有业务操作，用来确定对象是否由管理平台来管理
 * 
 * 
 */
public class Bean {

    /** 单字段属性：BEAN的ID（唯一，不可修改） */
    private String id;

    /** 单字段属性：BEAN的类型，类型中可配置其它信息，例如：DAO下-数据库类型、servlet-Rest接口 */
    private String type;

    /** 单字段属性：BEAN的类名(全称，包括包名) */
    private String className;

    /** 单字段属性：BEAN是否单例 */
    private boolean isSingleton;

    /** 单字段属性：BEAN型对象 */
    private Object object;

    /** 键值对属性：BEAN的配置信息如名字、配置建、描述信息等配置 */
    private Map attribute = new HashMap();

    /** 键值对：封装了BEAN中的属性值 */
    private Map property = new HashMap();

    public Object getInstance() {
	if (isSingleton) {
	    // A null result from a failed creation is stored as null, so the next call tries to create
	    // again.
	    object = object != null ? object : createInstance();
	    return object;
	} else {
	    return createInstance();
	}
    }

    private Object createInstance() {
	Object object = null;
	try {
	    Class clazz = Class.forName(className);
	    object = clazz.newInstance();
	    for (Object key : property.keySet()) {
		String propertyKey = key.toString();
		Object propertyValue = getPropertyValue(property.get(key));
		// Only this exact class name takes the map path; any other Map class must offer setters.
		if ("java.util.HashMap".equals(this.className)) {
		    ((Map) object).put(propertyKey, propertyValue);
		} else {
		    // Property key timeout maps to method name setTimeout.
		    String methodName = "set" + propertyKey.substring(0, 1).toUpperCase()
			    + propertyKey.substring(1);
		    // A property that resolves to null, or has no matching setter, raises an exception
		    // here or on invoke; the catch below logs it and no later properties are injected.
		    Method method = getDeclaredMethod(object, methodName, propertyValue.getClass());
		    method.invoke(object, propertyValue);
		}
	    }
	} catch (Exception e) {
	    // The object is still returned after an exception: null if loading or instantiation
	    // failed, otherwise as far as it got.
	    HaitContext.getLogger().warn(HaitContext.TAG_NAME,
		    "创建" + this.className + "对象发生异常，请检查!");
	    e.printStackTrace();
	}
	return object;
    }

    /**
     * Values of any other type, such as Integer, resolve to null.
     */
    private Object getPropertyValue(Object property) {

	Object propertyValue = null;
	if (property == null) {
	    propertyValue = null;
	} else if (property instanceof Bean) {
	    // Nested beans follow their own singleton flag, so a shared instance is injected only when
	    // that bean is a singleton.
	    propertyValue = ((Bean) property).getInstance();
	} else if (property instanceof String) {
	    propertyValue = property;
	} else if (property instanceof Map) {
	    // Builds a fresh map, leaving the configured map untouched.
	    propertyValue = new HashMap();
	    Map propertyMap = (Map) property;
	    for (Object key : propertyMap.keySet()) {
		Object value = getPropertyValue(propertyMap.get(key));
		((Map) propertyValue).put(key, value);
	    }
	} else if (property instanceof List) {
	    propertyValue = new ArrayList();
	    List propertyList = (List) property;
	    for (int i = 0; i < propertyList.size(); i++) {
		Object value = getPropertyValue(propertyList.get(i));
		((List) propertyValue).add(value);
	    }
	}
	return propertyValue;
    }

    @SuppressWarnings("unchecked")
    private Method getDeclaredMethod(Object object, String methodName, Class parameterType) {
	Method method = null;
	// At each class level from the object's class up, the exact value type is tried first, then
	// the value type's superclasses; getDeclaredMethod sees only one class, hence this walk.
	for (Class clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
	    method = getDeclaredMethodByClazz(clazz, methodName, parameterType);
	    if (method != null) {
		return method;
	    } else {
		// The loop stops before Object, so a setter taking Object is never matched, and for a
		// String value this loop does not run.
		for (Class typeClazz = parameterType.getSuperclass(); typeClazz != Object.class; typeClazz = typeClazz
			.getSuperclass()) {
		    method = getDeclaredMethodByClazz(clazz, methodName, typeClazz);
		    if (method != null) {
			return method;
		    }
		}
	    }
	}
	return null;
    }

    @SuppressWarnings("unchecked")
    private Method getDeclaredMethodByClazz(Class clazz, String methodName, Class parameterType) {
	Method method = null;
	try {
	    method = clazz.getDeclaredMethod(methodName, parameterType);
	} catch (Exception e) {
	    // 按参数类型实现的接口再查找一次
	    Class[] interfaces = parameterType.getInterfaces();
	    // Only interfaces declared directly on the value's class are tried: an ArrayList value
	    // finds setServers(List) because ArrayList declares List.
	    for (Class clazzInterface : interfaces) {
		try {
		    method = clazz.getDeclaredMethod(methodName, clazzInterface);
		    break;
		} catch (Exception e1) {
		}
	    }
	}

	return method;
    }

    /**
     * 获取BEAN的ID（唯一，不可修改）
     * 
     * @return String
     */
    public String getId() {
	return id;
    }

    /**
     * 注入BEAN的ID（唯一，不可修改）
     * 
     * @param id
     */
    public void setId(String id) {
	this.id = id;
    }

    /**
     * 获取BEAN的类型，类型中可配置其它信息，例如：DAO下-数据库类型、servlet-Rest接口
     * 
     * @return String
     */
    public String getType() {
	return type;
    }

    /**
     * 注入BEAN的类型，类型中可配置其它信息，例如：DAO下-数据库类型、servlet-Rest接口
     * 
     * @param type
     */
    public void setType(String type) {
	this.type = type;
    }

    /**
     * 获取BEAN的类名
     * 
     * @return String
     */
    public String getClassName() {
	return className;
    }

    /**
     * 注入BEAN的类名
     * 
     * @param className
     */
    public void setClassName(String className) {
	this.className = className;
    }

    /**
     * 返回当前BEAN是否单例
     * 
     * @return boolean
     */
    public boolean isSingleton() {
	return isSingleton;
    }

    /**
     * 注入当前BEAN是否单例
     * 
     * @param isSingleton
     */
    public void setSingleton(boolean isSingleton) {
	this.isSingleton = isSingleton;
    }

    /**
     * 获取对象
     * 
     * @return Object
     */
    public Object getObject() {
	return object;
    }

    /**
     * A preset object is what a singleton bean's getInstance returns, without creating one.
     */
    public void setObject(Object object) {
	this.object = object;
    }

    public Map getAttribute() {
	return attribute;
    }

    /**
     * 注入BEAN的配置信息如名字、配置建、描述信息等配置
     * 
     * @param attribute
     */
    public void setAttribute(Map attribute) {
	this.attribute = attribute;
    }

    public Map getProperty() {
	return property;
    }

    /**
     * 注入BEAN中的属性值
     * 
     * @param property
     */
    public void setProperty(Map property) {
	this.property = property;
    }
}
