/*
 * Removes one trailing comma, if there is one, from a StringBuffer in place or from a copy of a
 * String. For example, "a,," becomes "a,", and empty input is returned unchanged.
 */
package com.altalix.framework.core.util;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 去掉最后一个字符为逗号的逗号，在原对象上修改并返回
	 */
	public static StringBuffer deleteLastComma(StringBuffer buffer) {
		if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == ',') {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		return buffer;
	}

	/**
	 * 去掉最后一个字符为逗号的逗号
	 */
	public static String deleteLastComma(String str) {
		return deleteLastComma(new StringBuffer(str)).toString();
	}
}
