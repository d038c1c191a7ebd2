/*
 * Paging hook of QueryPage whose limit returns null for any input.
 */
package com.altalix.framework.data.dao.jdbc.builder.page;

public class SqlServerQueryPage implements QueryPage {

	@Override
	public String limit(String sql, int start, int limit) {
		return null;
	}

}
