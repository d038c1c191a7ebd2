/*
 * Assembles SQL from a Hex's configured fragments. produceSql joins the "text" pieces and those
 * "if" pieces whose test script passes on the resolved parameters, then builder replaces each
 * "#name" marker with its value as literal text. No ? markers are produced, so the inherited
 * getParams returns an empty list.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.util.ScriptUtil;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.dao.help.ParamHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ConfigureUpdateSqlBuilder extends SqlBuilder {

    @Override
    public String builder(Hex hex, Map param) throws Exception {
        // 获取参数
        Map produceParams = new HashMap();
        // Each configured parameter is resolved once through ParamHelper and stored under its
        // name. The same map feeds both the if tests and the substitution.
        for (int i = 0; i < hex.getParamList().size(); i++) {
            Map paramMap = hex.getParamList().get(i);
            String paramName = paramMap.get("name").toString();
            String paramValue = ParamHelper.getValue(paramMap, hex, param);
            produceParams.put(paramName, paramValue);
        }

        String sql = produceSql(hex, produceParams);

        // 填入参数
        List<String> keyList = ScriptUtil.getKeyListByLengthSort(produceParams);
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            // The key is used as a regex pattern. quoteReplacement keeps any $ or \ in the value
            // literal, and a missing value becomes the bare word null.
            String val = (String) produceParams.get(key);
            // 没有值的参数与if条件中一样写为null
            sql = sql.replaceAll("#" + key, val != null ? Matcher.quoteReplacement(val) : "null");
        }

        return sql;
    }

    private String produceSql(Hex hex, Map param) throws Exception {
        StringBuffer sql = new StringBuffer();
        ScriptUtil scriptUtil = new ScriptUtil();

        // Fragments are joined in list order with no separator, so the configured text must carry
        // its own spacing.
        for (int i = 0; i != hex.getSqlConfigList().size(); i++) {
            Map config = hex.getSqlConfigList().get(i);
            String configType = config.get("type").toString();
            String configText = config.get("text").toString();

            // Fragments of any type other than text and if add nothing.
            if ("text".equals(configType)) {
                sql.append(configText);
            } else if ("if".equals(configType)) {
                String script = config.get("test").toString();
                boolean result = false;
                try {
                    // A failing test script is logged and rethrown with the Hex id and parameters,
                    // which stops the whole build.
                    result = scriptUtil.executeScript(script, param);
                } catch (Exception e) {
                    HaitContext.getLogger().error("ConfigureUpdateSqlBuilder", "拼接Hex[" + hex.getId() + "]的SQL语句出错，参数是：" + param);
                    throw new Exception("拼接Hex[" + hex.getId() + "]的SQL语句出错，参数是：" + param + "，错误原因是：" + e.getMessage());
                }
                if (result) {
                    sql.append(configText);
                }
            }
        }

        // 去除\t
        String finalSql = sql.toString();
        // Tabs are removed and a space is placed before each newline, so words on adjacent lines
        // stay apart when newlines are later turned into spaces.
        finalSql = finalSql.replace("\t", "");
        finalSql = finalSql.replace("\n", " \n");
        return finalSql;
    }

}
