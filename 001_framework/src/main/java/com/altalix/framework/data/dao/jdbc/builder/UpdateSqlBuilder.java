/*
 * Builds a parameterised UPDATE statement from a hex's table property and parameter list, and
 * separately the list of values to bind to it. builder and getParams walk the same parameter list
 * through the same four branches, so their "?" placeholders and bound values stay in step in count
 * and order. Non-null primary-key values go to the where clause and other values to the set
 * clause. getParams appends the key values last, matching their place in the SQL. A hex with no
 * non-null primary value is rejected instead of updating every row.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.core.util.StringUtil;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.dao.help.ParamHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateSqlBuilder extends SqlBuilder {

	@Override
	public String builder(Hex hex, Map param) throws Exception {
		StringBuffer sql = new StringBuffer();
		// Starting with 1 = 1 lets every key condition be appended with a leading " and ".
		StringBuffer where = new StringBuffer(" where 1 = 1 ");

		boolean isWhere = false;

		String tableName = hex.getProperty().get("table").toString();

		sql.append("update " + tableName + " set ");

		for (int i = 0; i < hex.getParamList().size(); i++) {
			Map hexParam = hex.getParamList().get(i);
			String columnName = hexParam.get("name").toString();
			String columnType = hexParam.get("type").toString();
			String columnValue = ParamHelper.getValue(hexParam, hex, param);

			// A comma-separated key value becomes an IN list with one placeholder per item: id
			// "3,5" gives " and id in (?,?) ", while "7" gives " and id = ?".
			if (columnValue != null && hexParam.get("primary") != null) {
				String[] columns = columnValue.split(",");
				if (columns.length > 1) {
					String columnValueChange = "";
					for (int j = 0; j < columns.length; j++) {
						columnValueChange += "?,";
					}
					columnValueChange = StringUtil.deleteLastComma(columnValueChange);
					where.append(" and " + columnName + " in (" + columnValueChange + ") ");
				} else {
					where.append(" and " + columnName + " = ?");
				}
				isWhere = true;
			} else if ("foreign".equals(columnType)) {
				if (columnValue == null) {
					sql.append(columnName + "=null,");
				} else {
					sql.append(columnName + "=" + columnValue + ",");
				}
			} else if (columnValue == null && param.containsKey(columnName)) {
				sql.append(columnName + " = null,");
			} else if (columnValue != null && hexParam.get("primary") == null) {
				sql.append(columnName + " = ?,");
			}
		}

		// 去除多余的逗号
		sql = StringUtil.deleteLastComma(sql);
		where = StringUtil.deleteLastComma(where);

		sql.append(where);

		// The check runs after the SQL is assembled but before it is returned, so no statement
		// without a key condition leaves this method.
		if (!isWhere) {
			throw new Exception("\u66f4\u65b0\u64cd\u4f5c\u5fc5\u987b\u5b58\u5728\u66f4\u65b0\u6761\u4ef6\uff0c\u8bf7\u6838\u5b9e\uff01");
		}

		return sql.toString();
	}

	@Override
	public List<String> getParams(Hex hex, Map param) throws Exception {
		List<String> params = new ArrayList<String>();
		// 主键条件的参数排在 set 参数之后
		List<String> whereParams = new ArrayList<String>();

		for (int i = 0; i < hex.getParamList().size(); i++) {
			Map hexParam = hex.getParamList().get(i);
			String columnName = hexParam.get("name").toString();
			String columnType = hexParam.get("type").toString();
			// Values come from getBoundValue while builder uses getValue; both must agree on which
			// columns are null, or the placeholder count stops matching.
			String columnValue = ParamHelper.getBoundValue(hexParam, hex, param);

			if (columnValue != null && hexParam.get("primary") != null) {
				String[] columns = columnValue.split(",");
				if (columns.length > 1) {
					for (int j = 0; j < columns.length; j++) {
						whereParams.add(columns[j]);
					}
				} else {
					whereParams.add(columnValue);
				}
			} else if ("foreign".equals(columnType)) {
				// 外键的子查询写在语句中，不绑定
			} else if (columnValue == null && param.containsKey(columnName)) {

			} else if (columnValue != null && hexParam.get("primary") == null) {
				params.add(columnValue);
			}
		}

		// Set values come before key values, matching the SQL order: for set value "a" and key
		// "3,5" the list is a, 3, 5.
		params.addAll(whereParams);

		return params;
	}

}
