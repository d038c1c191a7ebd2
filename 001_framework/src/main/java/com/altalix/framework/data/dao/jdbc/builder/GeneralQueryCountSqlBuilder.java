/*
 * Counts rows of the Hex table using the same where clause and bound values as the general query,
 * with no ordering or paging.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.data.bean.Hex;

import java.util.List;
import java.util.Map;

/**
 * 构造简单查询语句的count语句
 *
 */
public class GeneralQueryCountSqlBuilder extends SqlBuilder {

    @Override
    public String builder(Hex hex, Map param) throws Exception {
        StringBuffer sql = new StringBuffer();
        String tableName = hex.getProperty().get("table").toString();
        // Output columns and foreign subqueries are left out, so the count depends only on the
        // where conditions.
        sql.append("select count(*) from " + tableName);
        sql.append(super.getWhere(hex, param));
        return sql.toString();
    }

    @Override
    public List<String> getParams(Hex hex, Map param) throws Exception {
        return super.getWhereParams(hex, param);
    }
}
