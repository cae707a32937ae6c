/*
 * Servlet lifecycle hook that keeps the context in a static field and calls RestService.initMbs on
 * start and closeAllDbConnection on shutdown; getServletContext returns null until start.
 */
package com.ixdaria.mbs.service;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.File;

public class ContextListener implements ServletContextListener {
	private static ServletContext svltcxt = null;

	public static ServletContext getServletContext() {
		return svltcxt;
	}

	public static File getRunningFile() {
		try {
			// Any failure, such as a code location that is not a file URI, yields null instead of
			// an exception.
			return new File(ContextListener.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		svltcxt = sce.getServletContext();

		RestService.initMbs();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		RestService.closeAllDbConnection();
	}
}
