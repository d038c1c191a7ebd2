/*
 * Contract for a handler that processes one HTTP request and writes its response.
 */
package com.altalix.framework.core.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IAction {
	public void doAction(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException;
}
