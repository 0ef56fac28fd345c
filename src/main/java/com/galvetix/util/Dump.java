package com.galvetix.util;

import org.apache.log4j.Logger;

/** Holds the shared application logger. */
public class Dump {
	/**
	 * One logger named after the package root, shared by every caller of getLogger().
	 */
	private static final Logger LOGGER = Logger.getLogger("com.galvetix");

	public static Logger getLogger() {
		return LOGGER;
	}
}
