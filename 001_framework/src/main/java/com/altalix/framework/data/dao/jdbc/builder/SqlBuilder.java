/*
 * Base class for the statement builders. Subclasses produce SQL text from a Hex and a parameter
 * map, and may return the values for its ? markers. getWhere and getWhereParams walk the same
 * parameter list with the same branches, so markers and values line up. limit rewrites a query for
 * paging with a QueryPage chosen by the data source type, so setQueryPageType must be called
 * before limit runs with START and LIMIT set.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.util.StringUtil;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.dao.IDao;
import com.altalix.framework.data.dao.help.ParamHelper;
import com.altalix.framework.data.dao.jdbc.builder.page.QueryPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class SqlBuilder {

    /**
     * Maps a data source's configured type value to the QueryPage that applies paging for it.
     */
    private Map queryPageType;

    /**
     * 生成语句
     *
     * @param param 参数
     * @return 生成的语句
     * @throws Exception
     */
    public abstract String builder(Hex hex, Map param) throws Exception;

    /**
     * 获得语句参数(新增、更新及按where条件执行的语句才会设置该值)
     *
     * @return 语句参数
     */
    public List<String> getParams(Hex hex, Map param) throws Exception {
        // The default for builders whose SQL has no ? markers.
        return new ArrayList<String>();
    }

    protected String getWhere(Hex hex, Map param) {
        // Starting with 1=1 lets each condition be appended with a leading and. When no condition
        // is added, the clause stays " where 1=1 ", which DeleteSqlBuilder checks for.
        StringBuffer where = new StringBuffer(" where 1=1 ");
        for (int i = 0; i < hex.getParamList().size(); i++) {
            Map hexParam = hex.getParamList().get(i);
            String columnName = hexParam.get("name").toString();
            String columnType = hexParam.get("type").toString();
            // A null value adds "is null" only when param holds the key. A parameter absent from
            // param adds no condition.
            String columnValue = ParamHelper.getValue(hexParam, hex, param);

            // between reads name_start and name_end from param instead of the resolved value. For
            // example, age with only age_start 18 adds just " and age >= ?".
            if ("between".equals(columnType)) {
                // 如果类型为between，则按开始值和结束值拼接范围条件
                Object startValue = param.get(columnName + "_start");
                Object endValue = param.get(columnName + "_end");
                if (startValue != null) where.append(" and " + columnName + " >= ?");
                if (endValue != null) where.append(" and " + columnName + " <= ?");
            } else if (columnValue == null) {
                // 如果为null时
                if (param.containsKey(columnName)) {
                    where.append(" and " + columnName + " is null ");
                }
            } else {
                // Foreign values are written into the clause as text. All other values become ?
                // markers.
                if ("foreign".equals(columnType)) {
                    where.append(" and " + columnName + " = " + columnValue);

                } else {
                    // 如果类型为逗号分隔，则修改where的条件
                    if (columnValue.indexOf(",") != -1) {
                        // A value containing commas becomes an in list with one marker per piece.
                        // For example, "1,2,3" gives in (?,?,?), and getWhereParams splits the
                        // same way.
                        String[] columns = columnValue.split(",");
                        String columnValueChange = "";
                        for (int j = 0; j < columns.length; j++) {
                            columnValueChange += "?,";
                        }
                        columnValueChange = StringUtil.deleteLastComma(columnValueChange);
                        where.append(" and " + columnName + " in (" + columnValueChange + ") ");
                    } else {
                        // 判断是否字符串，并且是否like
                        if ("varchar".equals(columnType) && hexParam.get("like") != null) {
                            // 判断是否like
                            where.append(" and " + columnName + " like ? ");
                        } else {
                            where.append(" and " + columnName + " = ? ");
                        }
                    }
                }

            }
        }
        where = StringUtil.deleteLastComma(where);
        return where.toString();
    }

    /**
     * 获得where条件中?的参数，顺序与getWhere一致
     */
    protected List<String> getWhereParams(Hex hex, Map param) {
        List<String> params = new ArrayList<String>();
        for (int i = 0; i < hex.getParamList().size(); i++) {
            Map hexParam = hex.getParamList().get(i);
            String columnName = hexParam.get("name").toString();
            String columnType = hexParam.get("type").toString();
            // Must take the same branches as getWhere. getBoundValue is used here in place of
            // getValue, so both must give null for the same parameters.
            String columnValue = ParamHelper.getBoundValue(hexParam, hex, param);

            if ("between".equals(columnType)) {
                Object startValue = param.get(columnName + "_start");
                Object endValue = param.get(columnName + "_end");
                // Start is bound before end, matching the >= then <= order in getWhere.
                if (startValue != null) params.add(startValue.toString());
                if (endValue != null) params.add(endValue.toString());
            } else if (columnValue == null || "foreign".equals(columnType)) {
                // is null及外键子查询的条件不绑定
            } else if (columnValue.indexOf(",") != -1) {
                // Each comma-separated piece is bound to one marker of the in list.
                params.addAll(Arrays.asList(columnValue.split(",")));
            } else if ("varchar".equals(columnType) && hexParam.get("like") != null) {
                // like values are wrapped in % on both sides, so they match anywhere in the
                // column.
                params.add("%" + columnValue + "%");
            } else {
                params.add(columnValue);
            }
        }
        return params;
    }

    public String limit(String sql, Hex hex, Map param) throws Exception {
        // Paging is applied only when both START and LIMIT are present. Otherwise the SQL is
        // returned unchanged.
        if (param.get(IDao.START) != null && param.get(IDao.LIMIT) != null) {
            String source = (String) hex.getProperty().get("source");
            // A missing or empty source falls back to the bean dao.dataSource.default.
            if (source == null || source.length() == 0) {
                source = "default";
            }
            if (HaitContext.getBean("dao.dataSource." + source) == null) {
                throw new Exception("没有找到bean对象dao.dataSource." + source + "，请检查!");
            }
            Map dataConfig = (Map) HaitContext.getBean("dao.dataSource." + source).getInstance();
            // The QueryPage is chosen by the type entry of the data source's configuration map.
            QueryPage queryPage = (QueryPage) queryPageType.get(dataConfig.get("type"));

            // Both values are parsed from their string form, so non-numeric input throws
            // NumberFormatException.
            int start = Integer.parseInt(param.get(IDao.START).toString());
            int limit = Integer.parseInt(param.get(IDao.LIMIT).toString());
            sql = queryPage.limit(sql, start, limit);

        }
        return sql;
    }

    public void setQueryPageType(Map queryPageType) {
        this.queryPageType = queryPageType;
    }

}
