/*
 * Stand-in for the com.danga.MemCached client, which no registry serves: each member that the
 * cache part calls is handed on to its served successor, com.whalin.MemCached.MemCachedClient.
 */
package com.danga.MemCached;

import com.schooner.MemCached.MemcachedItem;

import java.util.Date;

public class MemCachedClient {

	private final com.whalin.MemCached.MemCachedClient client = new com.whalin.MemCached.MemCachedClient();

	public Object get(String key) {
		return client.get(key);
	}

	public boolean set(String key, Object value, Date expiry) {
		return client.set(key, value, expiry);
	}

	public boolean replace(String key, Object value, Date expiry) {
		return client.replace(key, value, expiry);
	}

	public MemcachedItem gets(String key) {
		return client.gets(key);
	}

	public boolean cas(String key, Object value, Date expiry, long casUnique) {
		return client.cas(key, value, expiry, casUnique);
	}

	public boolean delete(String key) {
		return client.delete(key);
	}
}
