/*
 * Builds a single-table select from the Hex definition. Non-foreign output entries become plain
 * columns and foreign entries become correlated scalar subqueries. The shared where clause, an
 * optional order and paging are then added. Bound values come from getWhereParams, matching the ?
 * markers of getWhere.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.core.util.StringUtil;
import com.altalix.framework.data.bean.Hex;

import java.util.List;
import java.util.Map;

/**
 * 构造简单查询语句
 *
 */
public class GeneralQuerySqlBuilder extends SqlBuilder {

    /**
     * 自定义排序的参数名
     */
    public static final String ORDER_BY = "table_order_by";

    @Override
    public String builder(Hex hex, Map param) throws Exception {
        StringBuffer sql = new StringBuffer();
        String tableName = hex.getProperty().get("table").toString();
        String tableOrder = (String) hex.getProperty().get("order");
        // A non-null table_order_by parameter replaces the configured order. It must pass the
        // pattern check because it is appended to the SQL as text.
        if (param.get(ORDER_BY) != null) {
            tableOrder = param.get(ORDER_BY).toString();
            // 自定义排序只能是列名及asc、desc，例如"user_id desc,user_name"
            if (!tableOrder.matches("\\s*[\\w.]+(\\s+(?i:asc|desc))?\\s*(,\\s*[\\w.]+(\\s+(?i:asc|desc))?\\s*)*")) {
                throw new Exception("自定义排序参数不合法，只能是列名及asc、desc");
            }
        }

        sql.append("select ");
        // If every output is foreign, or the list is empty, the select list starts with * and the
        // subqueries follow it.
        boolean isSearchAll = true;
        for (int i = 0; i < hex.getOutList().size(); i++) {
            Map outMap = hex.getOutList().get(i);
            String outType = outMap.get("type").toString();
            String outName = outMap.get("name").toString();
            if (!"foreign".equals(outType)) {
                isSearchAll = false;
                sql.append(outName + ",");
            }
        }

        if (isSearchAll) {
            sql.append("*");
        } else {
            sql = StringUtil.deleteLastComma(sql);
        }

        for (int i = 0; i < hex.getOutList().size(); i++) {
            Map outMap = hex.getOutList().get(i);
            String outType = outMap.get("type").toString();
            String foreignName = outMap.get("name").toString();
            if ("foreign".equals(outType)) {
                String foreignTable = outMap.get("foreign").toString();
                String tableKey = outMap.get("key").toString();
                // fkey defaults to key, and the subquery matches agent.key against main.fkey.
                String foreignKey = (outMap.get("fkey") == null) ? tableKey : outMap.get("fkey").toString();
                String foreignColumn = outMap.get("column").toString();
                // A foreign table equal to the main table is aliased as t plus the output index,
                // such as t2, so its columns do not resolve to the outer table. Any other table is
                // its own alias.
                String agentTable = foreignTable.equals(tableName) ? "t" + i : foreignTable;

                // Example: table emp and output dept_name with foreign dept, key id, fkey dept_id
                // and column name give ",(select dept.name from dept dept where dept.id =
                // emp.dept_id) as dept_name".
                sql.append(",(select " + agentTable + "." + foreignColumn + " from " + foreignTable + " " + agentTable + " where " + agentTable + "." + tableKey + " = " + tableName + "." + foreignKey + ") as " + foreignName);
            }
        }
        sql.append(" from " + tableName);
        sql.append(super.getWhere(hex, param));
        if (tableOrder != null) {
            sql.append(" order by " + tableOrder);
        }
        // Paging wraps the complete statement, including its order by.
        return super.limit(sql.toString(), hex, param);
    }

    @Override
    public List<String> getParams(Hex hex, Map param) throws Exception {
        return super.getWhereParams(hex, param);
    }
}
