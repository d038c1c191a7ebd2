/*
 * Configures the process-wide memcached SockIOPool at servlet startup from the server list given
 * to setServers, then asks CacheContext to create its client; at shutdown it closes the pool. A
 * cache type of local, or no server list, skips both steps, so the CacheContext client stays null.
 */
package com.altalix.framework.cache.listener;

import com.danga.MemCached.SockIOPool;
import com.altalix.framework.cache.context.CacheContext;
import com.altalix.framework.core.context.HaitContext;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 缓存监听
 * 
 * 
 */
public class CacheListener implements ServletContextListener {

	private List servers;

	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {

		CacheContext context = CacheContext.getContext();

		/**
		 * 读取缓存类型配置
		 */
		String type = context.getConfig("type");

		/**
		 * 本地缓存，无需初始化
		 */
		if ("local".equals(type)) {
			HaitContext.getLogger().info(CacheContext.TAG_NAME,
					"本地缓存初始化成功");
			return;
		}
		// Without a server list it returns without logging anything.
		if (servers == null) {
			return;
		}

		String[] serverNames = new String[servers.size()];
		Integer[] weights = new Integer[servers.size()];
		for (int i = 0; i < servers.size(); i++) {
			String custServer = servers.get(i).toString();
			// Text before the first comma is the server and an optional second part is its weight,
			// default 1: cache1:11211,3 gives server cache1:11211 with weight 3. A non-numeric
			// weight throws out of this method.
			String[] serverConfig = custServer.split(",");
			serverNames[i] = serverConfig[0];
			weights[i] = serverConfig.length > 1 ? Integer
					.parseInt(serverConfig[1]) : 1;
		}

		/**
		 * 设定缓存池
		 */
		SockIOPool pool = SockIOPool.getInstance();
		pool.setServers(serverNames);
		pool.setWeights(weights);
		pool.setAliveCheck(true);
		pool.setInitConn(5);
		pool.setMinConn(1);
		pool.setMaxConn(500);
		// Six hours in milliseconds: 1000*60*60*6 = 21,600,000.
		pool.setMaxIdle(1000L * 60 * 60 * 6);
		pool.setMaintSleep(30L);
		pool.setNagle(false);
		pool.setSocketTO(3000);
		pool.setSocketConnectTO(0);
		// All settings above must be made before initialize, which opens the pool's connections
		// with them.
		pool.initialize();

		/**
		 * 获取缓存池对象
		 */
		boolean isSuccess = context.initMemCachedClient();
		HaitContext.getLogger().info(CacheContext.TAG_NAME,
				"服务端缓存初始化" + (isSuccess ? "成功" : "失败"));

	}

	/**
	 * 应用关闭时关闭缓存池并记录缓存层关闭日志
	 * 
	 * @param contextEvent
	 */
	@Override
	public void contextDestroyed(ServletContextEvent contextEvent) {
		// The check skips shutdown when startup never initialized the pool, as in the local or
		// no-server cases.
		if (SockIOPool.getInstance().isInitialized()) {
			SockIOPool.getInstance().shutDown();
		}
		HaitContext.getLogger().info(CacheContext.TAG_NAME, "缓存层关闭完成!");
	}

	/**
	 * @param servers
	 *            the servers to set
	 */
	public void setServers(List servers) {
		this.servers = servers;
	}

}
