/*
 * Calls initHex, initSysParam and initDict on initAction, in that order, when the servlet context
 * starts; shutdown does nothing. initAction must be set through setInitAction first, or the first
 * call throws NullPointerException.
 */
package com.altalix.framework.data.listener;

import com.altalix.framework.data.action.InitAction;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 数据层初始化监听器：启动时加载Hex功能索引、系统参数及系统字典
 */
public class DataListener implements ServletContextListener {

	private InitAction initAction;

	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		initAction.initHex();
		initAction.initSysParam();
		initAction.initDict();
	}

	@Override
	public void contextDestroyed(ServletContextEvent contextEvent) {
	}

	public void setInitAction(InitAction initAction) {
		this.initAction = initAction;
	}
}
