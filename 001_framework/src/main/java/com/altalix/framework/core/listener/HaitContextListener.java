/*
 * Fans the framework's start and stop events out to an ordered list of listeners set through
 * setListeners, which must be called before either event.
 */
package com.altalix.framework.core.listener;

import com.altalix.framework.core.context.HaitContext;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 核心框架上下文初始化监听器
 * 
 */
public class HaitContextListener implements ServletContextListener {

	private List<ServletContextListener> listeners;
	
	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		
		boolean isSuccess = true;
		
		// Listeners run in list order; an exception from one is logged and the rest still run, and
		// only the final summary message reflects the failure.
		for (int i = 0; i < listeners.size(); i ++) {
			ServletContextListener listener = listeners.get(i);
			try {
				listener.contextInitialized(contextEvent);
			} catch (Exception e) {
				isSuccess = false;
				HaitContext.getLogger().error(HaitContext.TAG_NAME, "监听" + listener.getClass().getName() + "执行初始化时发生异常，请检查！");
				e.printStackTrace();
			}
		}
		
		if (isSuccess) {
			HaitContext.getLogger().info(HaitContext.TAG_NAME, "所有服务启动成功!");
		} else {
			HaitContext.getLogger().info(HaitContext.TAG_NAME, "存在启动失败的服务，请检查!");
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent contextEvent) {
		
		// Shutdown uses the same order as startup, not the reverse, and also continues past
		// failures.
		for (int i = 0; i < listeners.size(); i ++) {
			ServletContextListener listener = listeners.get(i);
			try {
				listener.contextDestroyed(contextEvent);
			} catch (Exception e) {
				HaitContext.getLogger().error(HaitContext.TAG_NAME, "监听" + listener.getClass().getName() + "执行关闭时发生异常，请检查！");
				e.printStackTrace();
			}
		}
	}

	public void setListeners(List<ServletContextListener> listeners) {
		this.listeners = listeners;
	}

}
