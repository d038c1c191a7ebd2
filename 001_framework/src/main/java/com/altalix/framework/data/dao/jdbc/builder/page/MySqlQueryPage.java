package com.altalix.framework.data.dao.jdbc.builder.page;

/**
 * MySQL (and MariaDB) paging: start is the row offset, limit the page size.
 */
public class MySqlQueryPage implements QueryPage {

	@Override
	public String limit(String sql, int start, int limit) {
		// The offset comes first. start 20 with limit 10 appends " limit 20,10", which gives rows
		// 21 to 30.
		return sql + " limit " + start + "," + limit;
	}

}
