package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.dao.IDao;

import java.util.Map;

public class ConfigureQueryCountSqlBuilder extends ConfigureQuerySqlBuilder {

    @Override
    public String builder(Hex hex, Map param) throws Exception {
        param.remove(IDao.START);
        param.remove(IDao.LIMIT);
        String sql = super.builder(hex, param);
        sql = sql.replaceAll("\n", " ");
        sql = sql.replaceAll("\t", " ");
        
        StringBuffer sqlb = new StringBuffer(sql);
        
        int startIndexLowerCase = sqlb.toString().toLowerCase().indexOf("select ");
        int startIndexUpperCase = sqlb.indexOf("SELECT ");
        int startIndex = getMinIndex(startIndexLowerCase, startIndexUpperCase);
        int endIndex = -1;
        while (true) {
            int endIndexLowerCase = sqlb.toString().toLowerCase().indexOf(" from ", startIndex);
            int endIndexUpperCase = sqlb.indexOf(" FROM ", startIndex);
            endIndex = getMinIndex(endIndexLowerCase, endIndexUpperCase);
            String selectField = sqlb.substring(startIndex + 7, endIndex);
            if (selectField.indexOf("(") == -1) {
                sqlb = sqlb.replace(startIndex + 7, endIndex, "count(*)");
                break;
            } else {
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
        int bracketEndIndex = sqlb.lastIndexOf(")");
        if (bracketEndIndex >= 0) {
            String bracketSql = sqlb.substring(bracketEndIndex);
            orderByIndex = bracketSql.lastIndexOf("order by");
            if (orderByIndex >= 0) {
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
    
    private int getMinIndex(int indexLowerCase, int indexUpperCase) {
        int index = -1;
        if (indexLowerCase == -1 && indexUpperCase == -1) {
            index = -1;
        } else if (indexLowerCase == -1 && indexUpperCase != -1) {
            index = indexUpperCase;
        } else if (indexLowerCase != -1 && indexUpperCase == -1) {
            index = indexLowerCase;
        } else {
            index = indexLowerCase < indexUpperCase ? indexLowerCase : indexUpperCase;
        }
        return index; 
    }
    
}
