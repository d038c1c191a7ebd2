/*
 * Thin helpers over dom4j that read a file or stream into its root element, list child elements,
 * collect attributes into a map and build a text element. Parse failures are rethrown as
 * IllegalArgumentException carrying the cause. For the file variant, the message also names the
 * path.
 */
package com.altalix.framework.core.util;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML读取及生成工具
 */
public class XmlUtil {

	/**
	 * 读取XML文件，返回根节点
	 */
	public static Element readRootByXML(String path) {
		try {
			return new SAXReader().read(new File(path)).getRootElement();
		} catch (DocumentException e) {
			throw new IllegalArgumentException("读取XML文件[" + path + "]发生异常:" + e.getMessage(), e);
		}
	}

	/**
	 * 读取XML输入流，返回根节点
	 */
	public static Element readRootByInputStream(InputStream in) {
		try {
			return new SAXReader().read(in).getRootElement();
		} catch (DocumentException e) {
			throw new IllegalArgumentException("读取XML输入流发生异常:" + e.getMessage(), e);
		}
	}

	/**
	 * 获取指定名称的子元素
	 */
	public static List<Element> elements(Element element, String name) {
		return element.elements(name);
	}

	/**
	 * 获取所有子元素
	 */
	public static List<Element> elements(Element element) {
		return element.elements();
	}

	/**
	 * 获取元素的所有属性，按属性名存放
	 */
	public static Map<String, String> getAttribute(Element element) {
		Map<String, String> attributes = new HashMap<String, String>();
		// Keys are local names, so when two attributes differ only by namespace prefix, only the
		// later one stays in the map.
		for (Attribute attribute : element.attributes()) {
			attributes.put(attribute.getName(), attribute.getValue());
		}
		return attributes;
	}

	/**
	 * 创建以值为文本的元素，null值为空文本
	 */
	public static Element createElement(String name, Object value) {
		Element element = DocumentHelper.createElement(name);
		// A null value still yields the element, with empty text, so readers find an empty element
		// rather than none.
		element.setText(value == null ? "" : value.toString());
		return element;
	}
}
