/*
 * Base of per-request beans. createBean loads a class by a name relative to the com.galvetix
 * package, builds it through its no-argument constructor and hands it the servlet, request and
 * response.
 */
package com.galvetix.web;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Base of the admin's request beans, created by name for each request. */
public class Bean {
	protected HttpServlet servlet;
	protected HttpServletRequest request;
	protected HttpServletResponse response;

	public static Bean createBean(String name, HttpServlet servlet, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A name such as "web.WindowScopeBean" resolves here; a class that does not extend Bean
		// fails the cast below.
		Class cls = Class.forName("com.galvetix." + name);
		Bean bean = (Bean) cls.getDeclaredConstructor().newInstance();
		bean.servlet = servlet;
		bean.request = request;
		bean.response = response;
		return bean;
	}
}
