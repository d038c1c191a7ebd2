/*
 * Routes each HTTP request to an action bean by its exact request URI, which excludes the query
 * string. The lookup uses one static map shared by every instance of the servlet. Beans must be
 * registered through addAction before requests arrive, and a URI with no bean gets a 404.
 */
package com.altalix.framework.core.servlet;

import com.altalix.framework.core.bean.Bean;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求分发：按请求URI找到注册的action并执行，没有对应action时返回404
 */
public class DispatcherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** action名称（站点名+action属性）对应的bean */
	private static Map<String, Bean> actions = new ConcurrentHashMap<String, Bean>();

	public static void addAction(String name, Bean bean) {
		actions.put(name, bean);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Bean bean = actions.get(request.getRequestURI());
		if (bean == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		((IAction) bean.getInstance()).doAction(request, response);
	}
}
