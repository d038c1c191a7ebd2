/*
 * Executes hex definitions of type jdbc, either one at a time or as a batch inside a single
 * database transaction. doHex routes the effective operate value to the matching JdbcExecution
 * call, passing along a shared connection when the batch supplies one. For query operations it may
 * serve results from CacheContext or store them there, under a key built from the hex id and the
 * parameters. The batch path first checks that every request names a jdbc hex on one data source,
 * then runs them all on one connection and commits only if every result succeeds.
 */
package com.altalix.framework.data.dao.jdbc;

import com.altalix.framework.cache.bean.Cache;
import com.altalix.framework.cache.context.CacheContext;
import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.util.MD5Util;
import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.bean.Request;
import com.altalix.framework.data.bean.Response;
import com.altalix.framework.data.context.DataContext;
import com.altalix.framework.data.dao.IDao;
import com.altalix.framework.data.database.DefaultDataBase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class JdbcDao extends DefaultDataBase implements IDao {

	/**
	 * Performs the actual SQL work; it is injected through setJdbcExecution and must be set before
	 * any doHex call.
	 */
	private JdbcExecution jdbcExecution;

	public Response doHexsByTransaction(Request request) {
		DataContext dataContext = DataContext.getContext();
		Map global = request.getGlobal();
		if (global.get("transaction") == null || !global.get("transaction").toString().equals("true")) {
			return new Response(-10200004); //如果不是事务提交方式，则返回
		}
		// The first request's source, with a missing source counted as "default", becomes the
		// source every other request must match, because only one connection is opened.
		String source = null; //事务为同一个数据源
		for (Map paramMap : request.getRequests()) {
			String funcId = (String) paramMap.get("funcId");
			if (funcId == null) {
				return new Response(-10200005);
			}
			Hex hex = dataContext.getHex(funcId);
			if (hex == null) {
				return new Response(-10200006, HaitContext.getMessageByCode(-10200006, funcId));
			}
			if (!"jdbc".equals(hex.getType())) {
				return new Response(-10200007, HaitContext.getMessageByCode(-10200007, funcId));
			}
			String curSource = (String) hex.getProperty().get("source");
			if (curSource == null) {
				curSource = "default";
			}
			if (source == null) {
				source = curSource;
			}
			if (!source.equals(curSource)) {
				return new Response(-1, "功能号为[" + funcId + "]存在不同的数据源，不能执行事务操作，事务操作仅针对相同数据源有效，请检查");
			}
		}

		Response response = new Response();
		Connection conn = null;
		HaitContext.getLogger().info(DataContext.TAG_NAME, "批量事务方式执行多个Hex开始...");
		try {
			// All requests share this connection, so one commit or rollback covers them all.
			conn = super.getConnection(source);
			startTransaction(conn);
			for (Map paramMap : request.getRequests()) {
				String funcId = (String) paramMap.get("funcId");
				Hex hex = dataContext.getHex(funcId);
				DaoResult daoResult = doHex(hex, paramMap, conn);
				// A flag of zero or below ends the batch: the exception sends control to the catch
				// block, which rolls back everything done on the connection so far.
				if (daoResult.getFlag() <= 0) {
					throw new SQLException(daoResult.getMessage());
				}

				response.getResults().add(daoResult);
			}
			conn.commit();
			response.setFlag(1);
			response.setMessage("success");
		} catch (Exception e) {
			rollback(conn);
			response.setFlag(-10200010);
			response.setMessage(HaitContext.getMessageByCode(-10200010));
			HaitContext.getLogger().error(DataContext.TAG_NAME, "执行多个hex发生异常：" + e);
		} finally {
			// endTransaction and close run on both the success path and the failure path.
			endTransaction(conn);
			close(conn, null, null);
		}
		HaitContext.getLogger().info(DataContext.TAG_NAME, "批量事务方式执行多个Hex结束!");
		return response;
	}

	@Override
	public DaoResult doHex(Hex hex, Map param) {
		// Single calls pass no shared connection, so each runs outside any batch transaction.
		return doHex(hex, param, null);
	}

	private DaoResult doHex(Hex hex, Map param, Connection conn) {
		if (param.size() > 0) {
			if (Hex.paramsToString(param).length() > 0) {
				HaitContext.getLogger().info(DataContext.TAG_NAME, Hex.paramsToString(param));
			}
		}
		boolean isUseCache = false;
		int cacheTimeout = 10;
		// Caching turns on if either the hex config or the request carries QUERY_BY_CACHE with any
		// non-null value. The timeout starts at 10, is replaced by the hex config and then by the
		// request, e.g. config 30 and request 5 give 5. A non-numeric timeout throws
		// NumberFormatException.
		if (hex.getProperty().get(QUERY_BY_CACHE) != null) { //若在配置文件内配置了缓存读取，默认通过缓存读取
			isUseCache = true;
		}
		if (param.get(QUERY_BY_CACHE) != null) { //若通过参数上下文传递进来了需要cache，则允许读取缓存
			isUseCache = true;
		}
		if (hex.getProperty().get(QUERY_BY_CACHE_TIME_OUT) != null) { //若通过配置加载了缓存的超时时间，则用此时间
			cacheTimeout = Integer.parseInt(hex.getProperty().get(QUERY_BY_CACHE_TIME_OUT).toString());
		}
		if (param.get(QUERY_BY_CACHE_TIME_OUT) != null) { //若前台传递进来的参数携带了超时字段，则使用参数上的
			cacheTimeout = Integer.parseInt(param.get(QUERY_BY_CACHE_TIME_OUT).toString());
		}

		DaoResult daoResult = null;
		String operate = hex.getProperty().get("operate").toString();
		// A hex whose operate is crud takes the real operation from the request's operate entry,
		// which must then be present; the match on crud is case-sensitive, while the operation
		// names below are matched ignoring case.
		if ("crud".equals(operate)) {
			operate = param.get("operate").toString(); //如果是统一调用，将前端传递的操作进行覆盖
		}
		if ("insert".equalsIgnoreCase(operate)) {
			daoResult = jdbcExecution.insert(hex, param, conn);
		} else if ("update".equalsIgnoreCase(operate) || "sql_update".equalsIgnoreCase(operate)) {
			daoResult = jdbcExecution.update(hex, param, operate, conn);
		} else if ("delete".equalsIgnoreCase(operate)) {
			daoResult = jdbcExecution.delete(hex, param, conn);
		} else if ("query".equalsIgnoreCase(operate) || "sql_query".equalsIgnoreCase(operate)) {
			// Only query and query_all operations use the cache. On a hit the database is not
			// touched; on a miss the fresh result is stored for later calls with the same key.
			if (isUseCache) { //如果开启缓存
				String cacheKey = getCacheKey(hex.getId(), param);
				daoResult = getDaoResultByCache(hex, cacheKey, cacheTimeout);
				if (daoResult == null) {
					daoResult = jdbcExecution.list(hex, param, operate, conn);
					setDaoResultToCache(hex, cacheKey, daoResult, cacheTimeout);
				}
			} else {
				daoResult = jdbcExecution.list(hex, param, operate, conn);
			}
		} else if ("query_all".equalsIgnoreCase(operate) || "sql_query_all".equalsIgnoreCase(operate)) {
			if (isUseCache) {
				String cacheKey = getCacheKey(hex.getId(), param);
				daoResult = getDaoResultByCache(hex, cacheKey, cacheTimeout);
				if (daoResult == null) {
					daoResult = jdbcExecution.all(hex, param, operate, conn);
					setDaoResultToCache(hex, cacheKey, daoResult, cacheTimeout);
				}
			} else {
				daoResult = jdbcExecution.all(hex, param, operate, conn);
			}
		} else {
			// Any other operate value yields a failure result rather than an exception.
			daoResult = new DaoResult();
			daoResult.setFlag(-10200008);
			daoResult.setMessage(HaitContext.getMessageByCode(-10200008, hex.getId()));
		}
		HaitContext.getLogger().info(DataContext.TAG_NAME, daoResult.toString());
		return daoResult;
	}

	public void setJdbcExecution(JdbcExecution jdbcExecution) {
		this.jdbcExecution = jdbcExecution;
	}

	/**
	 * 从缓存中获取DaoResult
	 * 
	 * @param hex Hex
	 * @param cacheKey 缓存key值
	 * @param cacheTimeout 缓存超时时间
	 */
	public DaoResult getDaoResultByCache(Hex hex, String cacheKey, int cacheTimeout) {
		// getCache receives the timeout as well as the key; the result is read from the daoResult
		// entry of the returned cache, and a null cache means nothing is cached.
		Cache cache = CacheContext.getContext().getCache(cacheKey, cacheTimeout);
		if (cache == null) {
			return null;
		}
		return (DaoResult) cache.get("daoResult");
	}

	/**
	 * 按照缓存key值，将DaoResult写入缓存
	 * 
	 * @param hex Hex
	 * @param cacheKey 缓存key值
	 * @param daoResult Dao数据结果
	 * @param cacheTimeout 缓存超时时间
	 */
	public void setDaoResultToCache(Hex hex, String cacheKey, DaoResult daoResult, int cacheTimeout) {
		if (daoResult.getFlag() <= 0) {
			return; //失败的结果不写入缓存
		}
		Cache cache = CacheContext.getContext().getCache(cacheKey, cacheTimeout);
		if (cache == null) {
			return;
		}
		cache.put("daoResult", daoResult);
	}

	/**
	 * 获取缓存的key值，由功能号+上下文中的参数（不含funcId及session参数）
	 * 
	 * @param funcId 功能号
	 * @param params 请求上下文
	 */
	private String getCacheKey(String funcId, Map params) {
		// Concatenates each name and value without separators, skipping funcId and session.*
		// entries, then hashes the text: {a=1, b=2} gives the source a1b2 and the key
		// <hexId>:<md5>.
		StringBuffer cacheKey = new StringBuffer();
		for (Object mapKey : params.keySet()) {
			if ("funcId".equals(mapKey)) {
				continue;
			}
			if (mapKey.toString().startsWith("session.")) {
				continue;
			}
			Object mapVal = params.get(mapKey);
			cacheKey.append(mapKey + "" + mapVal);
		}
		return funcId + ":" + MD5Util.encrypt(cacheKey.toString());
	}

}
