package com.renranor.aardvark.services;

import java.util.Set;

/**
 * Service path segments (the element after "ws" in a request URL) whose requests are not data
 * requests, and so are not logged as DATA_REQUEST.
 */
public class DataRequestLoggingFilterExclusions {

	/**
	 * LoggingTest asserts that no /ws/conf/ request appears in the audit log, which depends on
	 * "conf" being listed here.
	 */
	public static Set<String> exclusions() {
		return Set.of("conf", "users");
	}
}
