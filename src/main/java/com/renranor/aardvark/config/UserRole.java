/*
 * Reads one role entry by unwrapping its config value into a map and taking the shortName and
 * displayName strings from it through ConfigurationUtils.
 */
package com.renranor.aardvark.config;

import com.typesafe.config.ConfigValue;

import java.util.Map;

/**
 * One entry of the top-level roles list.
 */
public class UserRole {
	private String shortName;
	private String displayName;

	public UserRole(ConfigValue roleConf) {
		@SuppressWarnings("unchecked")
		Map<String, Object> val = (Map<String, Object>) roleConf.unwrapped();
		shortName = ConfigurationUtils.getString(val, "shortName");
		displayName = ConfigurationUtils.getString(val, "displayName");
	}

	public String getShortName() {
		return shortName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
