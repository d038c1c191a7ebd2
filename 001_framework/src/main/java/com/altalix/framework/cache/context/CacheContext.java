/*
 * Hands out Cache handles backed by one memcached client, which initMemCachedClient must create
 * first; until then every lookup returns null or false. A cache lives as a memcached entry keyed
 * by the Cache class name plus the cache id, holding a HashMap whose timeout entry stores the
 * lifetime in seconds as a string. getCache(cacheId) only wraps an existing entry, createCache
 * writes a new one, and getCache(cacheId, timeout) chains the two.
 */
package com.altalix.framework.cache.context;

import com.danga.MemCached.MemCachedClient;
import com.altalix.framework.cache.bean.Cache;
import com.altalix.framework.core.context.HaitContext;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 缓存管理类
 * 
 * 
 */
public class CacheContext {

	public static String TAG_NAME = "CACHE";

	public static CacheContext getContext() {
		return (CacheContext) HaitContext.getBean("cache.context").getInstance();
	}

	/**
	 * 只读属性：分布式缓存客户端
	 */
	private MemCachedClient memCachedClient;

	/**
	 * Returns true at once when a client already exists, so repeated calls keep the first client.
	 */
	public boolean initMemCachedClient() {
		if (memCachedClient != null) {
			return true;
		}
		boolean result = false;
		try {
			memCachedClient = new MemCachedClient();
			result = true;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取缓存类
	 * 
	 * @param cacheId
	 * @return Cache
	 */
	public Cache getCache(String cacheId) {
		if (memCachedClient == null || cacheId == null) {
			return null;
		}
		// Same prefixing as Cache.setCacheId, so the handle built below addresses this very entry.
		String cacheKey = Cache.class.getName() + cacheId;

		HashMap cacheMap = (HashMap) memCachedClient.get(cacheKey);
		if (cacheMap == null) {
			return null;
		}

		// An entry without a timeout string is treated as no cache at all.
		String timeout = (String) cacheMap.get(Cache.TIMEOUT);
		if (timeout == null || timeout.length() == 0) {
			return null;
		}

		Cache cache = new Cache();
		cache.setMemCachedClient(this.memCachedClient);
		// A timeout that does not parse as an integer is logged inside setTimeout and the handle
		// keeps its default of 5 seconds.
		cache.setTimeout(timeout);
		cache.setCacheId(cacheId);

		return cache;
	}

	/**
	 * 创建缓存类
	 * 
	 * @param cacheId
	 * @param timeout
	 * @return boolean
	 */
	public boolean createCache(String cacheId, int timeout) {
		if (memCachedClient == null || cacheId == null) {
			return false;
		}
		String cacheKey = Cache.class.getName() + cacheId;

		// An existing entry is left as it is and counts as success, so its stored timeout wins
		// over the argument.
		HashMap cacheMap = (HashMap) memCachedClient.get(cacheKey);
		if (cacheMap == null) {
			cacheMap = new HashMap<>();
			// For example, timeout 30 stores "30" and sets the entry to expire 30 seconds from now.
			cacheMap.put(Cache.TIMEOUT, timeout + "");
			Calendar expireTime = Calendar.getInstance();
			expireTime.add(Calendar.SECOND, timeout);
			return memCachedClient.set(cacheKey, cacheMap, expireTime.getTime());
		}
		return true;
	}

	/**
	 * 获取分布式缓存类，如没有则自动创建
	 * 
	 * @param cacheId
	 * @param timeout
	 * @return Cache
	 */
	public Cache getCache(String cacheId, int timeout) {
		Cache cache = getCache(cacheId);
		if (cache != null) {
			return cache;
		}

		boolean isCreate = false;
		if (cache == null) {
			isCreate = createCache(cacheId, timeout);
			if (!isCreate) {
				HaitContext.getLogger().error(TAG_NAME,
						"创建缓存[" + cacheId + "]失败，请立即检查！");
			}
		}

		if (!isCreate) {
			return null;
		}

		// Reads the entry back; this is null if it expired or was removed in the meantime.
		return getCache(cacheId);
	}

	public String getConfig(String key) {
		Map config = (Map) HaitContext.getBean("cache.config").getInstance();
		if (config == null) {
			return null;
		}
		return config.get(key) != null ? config.get(key).toString() : null;
	}
}
