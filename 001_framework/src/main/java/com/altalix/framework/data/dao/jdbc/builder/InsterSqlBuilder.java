/*
 * Builds an insert of every configured Hex parameter into the table. getParams returns the bound
 * values for the ? markers in the same order.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.core.util.StringUtil;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.dao.help.ParamHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 构造新增语句
 *
 */
public class InsterSqlBuilder extends SqlBuilder {

    @Override
    public String builder(Hex hex, Map param) throws Exception {
        StringBuffer sql = new StringBuffer();
        String tableName = hex.getProperty().get("table").toString();
        // 组装参数名
        sql.append("insert into " + tableName + "(");
        // Every parameter is listed as a column, even a null one, so the column list and the value
        // list have the same length.
        for (int i = 0; i < hex.getParamList().size(); i++) {
            Map hexParam = hex.getParamList().get(i);
            sql.append(hexParam.get("name").toString() + ",");
        }
        sql = StringUtil.deleteLastComma(sql);
        sql.append(") values(");
        // 组装参数值
        for (int i = 0; i < hex.getParamList().size(); i++) {
            Map hexParam = hex.getParamList().get(i);
            String columnType = hexParam.get("type").toString();
            String columnValue = ParamHelper.getValue(hexParam, hex, param);
            // 判断是否是外键
            if ("foreign".equals(columnType)) {
                sql.append(columnValue + ",");
            } else if (columnValue == null) {
                // 如果是 null时
                sql.append("null,");
            } else {
                sql.append("?,");
            }
        }
        sql = StringUtil.deleteLastComma(sql);
        sql.append(");");
        return sql.toString();
    }

    @Override
    public List<String> getParams(Hex hex, Map param) throws Exception {
        List<String> params = new ArrayList<String>();
        for (int i = 0; i < hex.getParamList().size(); i++) {
            Map hexParam = hex.getParamList().get(i);
            String columnType = hexParam.get("type").toString();
            // builder resolves with getValue and this method with getBoundValue, so both must give
            // null for the same parameters or the bound values will not line up with the markers.
            String columnValue = ParamHelper.getBoundValue(hexParam, hex, param);
            // Example: name (varchar, "a"), dept (foreign, "3") and note (varchar, null) give
            // "insert into t(name,dept,note) values(?,3,null);" with the bound list ["a"].
            if (!"foreign".equals(columnType) && columnValue != null) {
                params.add(columnValue);
            }
        }
        return params;
    }
}
