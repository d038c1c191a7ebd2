/*
 * Builds a configured query with the inherited fragment assembly, then lets SqlBuilder.limit add
 * paging when START and LIMIT are both set.
 */
package com.altalix.framework.data.dao.jdbc.builder;

import com.altalix.framework.data.bean.Hex;

import java.util.Map;

public class ConfigureQuerySqlBuilder extends ConfigureUpdateSqlBuilder {

    @Override
    public String builder(Hex hex, Map param) throws Exception {
        String sql = super.builder(hex, param);
        return super.limit(sql, hex, param);
    }
}
