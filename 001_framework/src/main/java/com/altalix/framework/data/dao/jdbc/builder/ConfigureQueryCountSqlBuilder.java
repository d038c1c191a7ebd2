/*
 * Turns a configured query into a row-count query. It builds the SQL without paging through
 * ConfigureQuerySqlBuilder, replaces the outer select list with count(*), and cuts off a trailing
 * order by.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.dao.IDao;

import java.util.Map;

public class ConfigureQueryCountSqlBuilder extends ConfigureQuerySqlBuilder {

    @Override
    public String builder(Hex hex, Map param) throws Exception {
        // Removing START and LIMIT first stops super.builder from adding paging, and it also
        // removes them from the caller's map.
        param.remove(IDao.START);
        param.remove(IDao.LIMIT);
        String sql = super.builder(hex, param);
        // Newlines and tabs become spaces so the searches for "select " and " from " match across
        // line breaks.
        sql = sql.replaceAll("\n", " ");
        sql = sql.replaceAll("\t", " ");
        
        StringBuffer sqlb = new StringBuffer(sql);
        
        // Only the first "select " is rewritten. The searches run on a lowercased copy, while the
        // edits are made to sqlb.
        int startIndex = sqlb.toString().toLowerCase().indexOf("select ");
        int endIndex = -1;
        while (true) {
            endIndex = sqlb.toString().toLowerCase().indexOf(" from ", startIndex);
            String selectField = sqlb.substring(startIndex + 7, endIndex);
            // With no parenthesis between select and the first from, the field list is plain and
            // is replaced by count(*).
            if (selectField.indexOf("(") == -1) {
                sqlb = sqlb.replace(startIndex + 7, endIndex, "count(*)");
                break;
            } else {
                // Otherwise the innermost parenthesized group is deleted and the outer loop
                // searches again, so a from inside a subquery goes first. Example: "select
                // a,(select b from t) as c from u" becomes "select a, as c from u" and then
                // "select count(*) from u".
                int bracketStartIndex = sqlb.indexOf("(", startIndex);
                int bracketEndIndex = -1;
                while (true) {
                    bracketEndIndex = sqlb.indexOf(")", bracketStartIndex);
                    String bracketSql = sqlb.substring(bracketStartIndex + 1, bracketEndIndex);
                    if (bracketSql.indexOf("(") == -1) {
                        sqlb.replace(bracketStartIndex, bracketEndIndex + 1, "");
                        break;
                    }
                    bracketStartIndex = sqlb.indexOf("(", bracketStartIndex + 1);
                }
            }
        }
        
        // 判断最后一个)是不是独立的
        int orderByIndex = 0;
        // order by is cut only when it comes after the last ")", so an order by inside a subquery
        // or function call stays.
        int bracketEndIndex = sqlb.lastIndexOf(")");
        if (bracketEndIndex >= 0) {
            String bracketSql = sqlb.substring(bracketEndIndex);
            orderByIndex = bracketSql.lastIndexOf("order by");
            if (orderByIndex >= 0) {
                // Converts the offset within the tail back to an offset in sqlb.
                orderByIndex += bracketEndIndex;
            }
        } else {
            orderByIndex = sqlb.lastIndexOf("order by");
        }
        if (orderByIndex >= 0) {
            sqlb = sqlb.delete(orderByIndex, sqlb.length());
        }
        return sqlb.toString();
    }
    
}
