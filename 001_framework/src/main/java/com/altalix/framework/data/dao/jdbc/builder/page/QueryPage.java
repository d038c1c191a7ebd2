package com.altalix.framework.data.dao.jdbc.builder.page;

/**
 * Wraps a SQL statement with database-specific paging.
 */
public interface QueryPage {

	/**
	 * 拼接分页语句
	 * @param sql SQL语句
	 * @param start 起始页面
	 * @param limit 每页数量
	 * @return 分页的SQL语句
	 */
	public String limit(String sql, int start, int limit);
}
