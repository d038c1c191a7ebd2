package com.altalix.framework.cache.bean;

import com.danga.MemCached.MemCachedClient;
import com.schooner.MemCached.MemcachedItem;
import com.altalix.framework.cache.context.CacheContext;
import com.altalix.framework.core.context.HaitContext;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * 分布式缓存
 * 
 * 
 */
public class Cache {

	/**
	 * 只读属性：超时时间的KEY
	 */
	public final static String TIMEOUT = "timeout";

	/**
	 * 缓存对象的ID
	 */
	private String cacheId = null;

	/**
	 * Seconds. getTimeout falls back to 5 whenever this is zero or negative.
	 */
	private int timeout = 5;// 默认5秒

	/**
	 * 获取缓存对象MAP
	 * 
	 * @return HashMap
	 */

	public HashMap getCache() {
		if (this.getMemCachedClient() == null || this.getCacheId() == null)
			return null;
		// The whole cache is one HashMap stored under a single memcached key. Any other stored
		// type makes this cast throw.
		return (HashMap) this.getMemCachedClient().get(this.getCacheId());
	}

	/**
	 * 获取缓存对象中的某个属性
	 * 
	 * @param key
	 * @return Object
	 */
	public Object get(String key) {
		if (this.getMemCachedClient() == null || this.getCacheId() == null) {
			return null;
		}
		HashMap cacheMap = this.getCache();
		if (cacheMap == null) {
			return null;
		}
		return cacheMap.get(key);
	}

	/**
	 * 写入一条缓存
	 * 
	 * @param key
	 * @param val
	 * @return boolean
	 */
	public boolean put(String key, Serializable val) {
		// A single pair is wrapped in a map so it goes through the same read, merge and write-back
		// path.
		HashMap hashmap = new HashMap();
		hashmap.put(key, val);
		return put(hashmap);
	}

	/**
	 * 写入缓存
	 * 
	 * @param mapValue
	 * @return boolean
	 */
	public boolean put(HashMap mapValue) {
		if (this.getMemCachedClient() == null || this.getCacheId() == null) {
			return false;
		}
		MemcachedItem item = this.getMemCachedClient().gets(this.getCacheId());
		if (item == null || item.getValue() == null) {
			return false;
		}
		HashMap cacheMap = (HashMap) item.getValue();
		// New pairs overwrite existing keys, and the whole map is written back. Memcached cas only
		// succeeds if the key still exists and nobody has written it since it was read, so an
		// expired cache is not recreated, and a concurrent put returns false instead of dropping
		// the other's pairs.
		cacheMap.putAll(mapValue);
		// Each write renews the expiry. For example, a timeout of 5 sets it to now plus 5000 ms.
		return this.getMemCachedClient().cas(
				this.getCacheId(),
				cacheMap,
				new Date(System.currentTimeMillis() + 1000
						* this.getTimeout()), item.getCasUnique());
	}

	/**
	 * 删除一个缓存
	 * 
	 * @return boolean
	 */
	public boolean delete() {
		if (this.getMemCachedClient() == null || this.getCacheId() == null) {
			return false;
		}
		return getMemCachedClient().delete(getCacheId());
	}

	/**
	 * 分布式的缓存对象
	 */
	private MemCachedClient memCachedClient;

	public void setMemCachedClient(MemCachedClient memCachedClient) {
		this.memCachedClient = memCachedClient;
	}

	/**
	 * 获取CacheId
	 * 
	 * @return String
	 */
	public String getCacheId() {
		return cacheId;
	}

	/**
	 * 获取缓存对象
	 * 
	 * @return MemCachedClient
	 */
	protected MemCachedClient getMemCachedClient() {
		return memCachedClient;
	}

	/**
	 * 获取超时时间
	 * 
	 * @return int
	 */
	public int getTimeout() {
		return timeout > 0 ? timeout : 5;
	}

	/**
	 * 设置超时时间
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 设置超时时间
	 * 
	 * @param timeout
	 */
	public void setTimeout(String timeout) {
		if (timeout == null || timeout.length() == 0) {
			return;
		}
		try {
			// A non-numeric value is logged and the previous timeout is kept.
			this.timeout = Integer.parseInt(timeout);
		} catch (Exception e) {
			HaitContext.getLogger().info(
					CacheContext.TAG_NAME, "获取超时时间出错，请检查" + e);
		}
	}

	/**
	 * 设置CacheId
	 * 
	 * @param cacheId
	 */
	public void setCacheId(String cacheId) {
		// The class-name prefix must match the key built in CacheContext, or reads and writes
		// miss.
		this.cacheId = Cache.class.getName() + cacheId;
	}
}
