/*
 * Turns one declared hex parameter and the caller's request map into the string value used in SQL.
 * getBoundValue chooses a conversion by the declared type: foreign builds a subquery, primary
 * reuses or generates an id, session reads an injected session.* entry, and encrypt, md5 and emoji
 * transform the plain value. Any other type takes the plain value with its default and numeric
 * checks. getValue wraps getBoundValue for values spliced into SQL text by escaping backslashes
 * and single quotes.
 */
package com.altalix.framework.data.dao.help;

import com.altalix.framework.core.util.EnDeUtil;
import com.altalix.framework.core.util.MD5Util;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.context.DataContext;
import com.altalix.framework.data.util.EmojiFilterUtil;

import java.util.Map;

public class ParamHelper {

	/**
	 * 写入SQL文本的值：反斜杠及单引号已转义
	 */
	public static String getValue(Map hexParam, Hex hex, Map param) {
		String columnValue = getBoundValue(hexParam, hex, param);
		// Foreign values are returned as built, because they are subquery text whose literal was
		// already escaped in executeForeign.
		if (columnValue == null || "foreign".equals(hexParam.get("type").toString())) {
			return columnValue;
		}
		//处理columnValue存在反斜杠及单引号的
		if (columnValue.indexOf("\\") >= 0) {
			columnValue = columnValue.replace("\\", "\\\\");
		}
		if (columnValue.indexOf("'") >= 0) {
			columnValue = columnValue.replace("'", "\\'");
		}
		return columnValue;
	}

	/**
	 * 绑定到?的值：与调用者给出的一致，不转义
	 */
	public static String getBoundValue(Map hexParam, Hex hex, Map param) {
		String columnName = hexParam.get("name").toString();
		String columnType = hexParam.get("type").toString();
		String columnValue = null;
		if ("foreign".equals(columnType)) { //外键
			columnValue = executeForeign(hexParam, param);
		} else if ("primary".equals(columnType)) { //主键
			//判断当前传递的参数中是否包含了主键，如果包含了则使用该参数值，否则创建一个新的主键值
			columnValue = (param.get(columnName) != null ? param.get(columnName).toString() : DataContext.getContext()
					.getSequenceId() + "");
		} else if ("encrypt".equals(columnType)) { //加密
			columnValue = executeEncrypt(hexParam, param, columnName);
		} else if ("md5".equals(columnType)) { //MD5加密
			columnValue = executeMD5(hexParam, param, columnName);
		} else if ("emoji".equals(columnType)) { //Emoji特殊字符
			columnValue = executeEmoji(hexParam, param, columnName);
		} else if ("session".equals(columnType)) { //session注入
			// For session parameters, null_value holds the session key name rather than a default.
			// With null_value userId, the value is read from session.userId and, if that is null,
			// from the parameter's own name.
			String sessionKey = (String) hexParam.get("null_value");
			Object sessionValue = param.get("session." + sessionKey);
			if (sessionValue == null) { //如果session中没默认携带查询，走普通查询
				sessionValue = param.get(columnName);
			}
			columnValue = (sessionValue == null ? null : sessionValue.toString());
		} else { //默认正常的参数
			columnValue = executeNormal(hexParam, param, columnName);
		}
		return columnValue;
	}

	/**
	 * 对值进行加密方式
	 * 
	 * @param hexParam Hex参数配置
	 * @param params 请求参数
	 * @param columnName 参数名
	 * @return String 转换完的值
	 */
	private static String executeEncrypt(Map hexParam, Map params, String columnName) {
		// Encryption applies to the defaulted plain value and only when it is non-null; executeMD5
		// and executeEmoji follow the same pattern.
		String columnValue = executeNormal(hexParam, params, columnName);
		if (columnValue != null) {
			EnDeUtil deUtil = new EnDeUtil();
			columnValue = deUtil.encrypt(columnValue);
		}
		return columnValue;
	}

	/**
	 * 对值进行md5加密方式
	 * 
	 * @param hexParam Hex参数配置
	 * @param params 请求参数
	 * @param columnName 参数名称
	 * @return String 转换完的值
	 */
	private static String executeMD5(Map hexParam, Map params, String columnName) {
		String columnValue = executeNormal(hexParam, params, columnName);
		if (columnValue != null) {
			columnValue = MD5Util.encrypt(columnValue);
		}
		return columnValue;
	}

	/**
	 * 对值包含Emoji特殊字符进行转换
	 * 
	 * @param hexParam Hex参数配置
	 * @param params 请求参数
	 * @param columnName 参数名称
	 * @return String 转换完的值
	 */
	private static String executeEmoji(Map hexParam, Map params, String columnName) {
		String columnValue = executeNormal(hexParam, params, columnName);
		if (columnValue != null) {
			columnValue = EmojiFilterUtil.changeEmoji(columnValue);
		}
		return columnValue;
	}

	/**
	 * 普通参数执行方式
	 * 
	 * @param hexParam Hex参数配置
	 * @param params 请求参数
	 * @param columnName 参数名称
	 * @return String 转换完的值
	 */
	private static String executeNormal(Map hexParam, Map params, String columnName) {
		String columnValue = null;
		// null_value is the default both when the key is absent and when it maps to null; a
		// present non-null value is used as its text.
		String nullValue = (hexParam.get("null_value") != null ? hexParam.get("null_value").toString() : null);
		if (!params.containsKey(columnName)) {
			//如果请求参数列表中不存在key值，并且存在默认值，则取默认值
			columnValue = (nullValue != null ? nullValue : null);
		} else {
			//如果请求对象中存在该列，但为null值，则取默认值
			columnValue = (params.get(columnName) != null ? params.get(columnName).toString() : nullValue);
		}

		//针对数字类型的进行校验，转换不成功则抛出NumberFormatException
		if (columnValue == null || columnValue.length() == 0) {
			// Null or empty values skip the numeric check and are returned as they are.
			return columnValue;
		}
		// For int, long, float and double types, the value is parsed only to validate it. A bad
		// number throws NumberFormatException to the caller, and a good one is returned unchanged,
		// so "007" stays "007".
		String columnType = hexParam.get("type").toString();
		if ("int".equals(columnType)) {
			Integer.parseInt(columnValue);
		} else if ("long".equals(columnType)) {
			Long.parseLong(columnValue);
		} else if ("float".equals(columnType)) {
			Float.parseFloat(columnValue);
		} else if ("double".equals(columnType)) {
			Double.parseDouble(columnValue);
		}
		return columnValue;
	}

	/**
	 * 外键的处理方式
	 * 
	 * @param hexParam Hex参数配置
	 * @param params 请求参数
	 * @return String 处理后的值
	 */
	private static String executeForeign(Map hexParam, Map params) {
		String foreignTable = hexParam.get("foreign").toString();
		String foreignKey = hexParam.get("key").toString();
		String foreignColumn = hexParam.get("column").toString();
		// A null key value yields null, so no subquery is produced.
		if (params.get(foreignKey) == null) {
			return null;
		}
		// Builds a scalar subquery with the key value as a quoted literal, backslashes doubled and
		// quotes doubled: foreign dept, key code, column id and code A'1 give (select id from dept
		// where code = 'A''1').
		String columnValue = "(select " + foreignColumn + " from " + foreignTable + " where " + foreignKey + " = '"
				+ params.get(foreignKey).toString().replace("\\", "\\\\").replace("'", "''") + "')";
		return columnValue;
	}

}
