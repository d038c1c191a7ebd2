/*
 * Stand-in for the com.danga.MemCached socket pool, which no registry serves: each member that
 * the cache part calls is handed on to its served successor, com.whalin.MemCached.SockIOPool.
 */
package com.danga.MemCached;

public class SockIOPool {

	private static final SockIOPool INSTANCE = new SockIOPool();

	private final com.whalin.MemCached.SockIOPool pool = com.whalin.MemCached.SockIOPool.getInstance();

	public static SockIOPool getInstance() {
		return INSTANCE;
	}

	public void setServers(String[] servers) {
		pool.setServers(servers);
	}

	public void setWeights(Integer[] weights) {
		pool.setWeights(weights);
	}

	public void setAliveCheck(boolean aliveCheck) {
		pool.setAliveCheck(aliveCheck);
	}

	public void setInitConn(int initConn) {
		pool.setInitConn(initConn);
	}

	public void setMinConn(int minConn) {
		pool.setMinConn(minConn);
	}

	public void setMaxConn(int maxConn) {
		pool.setMaxConn(maxConn);
	}

	public void setMaxIdle(long maxIdle) {
		// Values above Integer.MAX_VALUE are capped here before being passed on, whereas the
		// com.danga pool takes maxIdle as a long without capping.
		pool.setMaxIdle((int) Math.min(maxIdle, Integer.MAX_VALUE));
	}

	public void setMaintSleep(long maintSleep) {
		pool.setMaintSleep(maintSleep);
	}

	public void setNagle(boolean nagle) {
		pool.setNagle(nagle);
	}

	public void setSocketTO(int socketTO) {
		pool.setSocketTO(socketTO);
	}

	public void setSocketConnectTO(int socketConnectTO) {
		pool.setSocketConnectTO(socketConnectTO);
	}

	public void initialize() {
		pool.initialize();
	}

	public boolean isInitialized() {
		return pool.isInitialized();
	}

	public void shutDown() {
		pool.shutDown();
	}
}
