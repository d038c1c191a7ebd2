/*
 * Builds "delete from" the Hex table, adds the shared where clause, and binds the same values as
 * getWhereParams.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.data.bean.Hex;

import java.util.List;
import java.util.Map;

/**
 * 构造删除语句
 *
 */
public class DeleteSqlBuilder extends SqlBuilder {

    @Override
    public String builder(Hex hex, Map param) throws Exception {
        StringBuffer sql = new StringBuffer();
        String tableName = hex.getProperty().get("table").toString();
        sql.append("delete from " + tableName);
        sql.append(super.getWhere(hex, param));

        // The clause ends in "1=1 " only when no parameter added a condition, so a delete without
        // conditions is refused.
        if (sql.substring(sql.length() - 4).equals("1=1 "))
            throw new Exception("删除操作必须存在删除条件，请核实！");
        return sql.toString();
    }

    @Override
    public List<String> getParams(Hex hex, Map param) throws Exception {
        return super.getWhereParams(hex, param);
    }

}
