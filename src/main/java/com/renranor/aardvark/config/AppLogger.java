/*
 * Turns one entry of the loggers list into a typed setting for either the main log or the audit
 * log. It starts from defaults held in a static map and overrides them with any keys the entry
 * supplies. Level names are checked against ValidLogLevel only for the MAIN type, and enabled
 * audit categories are read only for AUDIT. The static validateList compares the raw list with the
 * type-keyed map that AppConfig builds from these objects, to catch repeated types.
 */
package com.renranor.aardvark.config;

import com.typesafe.config.ConfigValue;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLogger extends ValidationBase {
		
	public enum LoggerType {
		MAIN,
		AUDIT
	}

	/**
	 * Categories an AUDIT logger can record; startup and shutdown check for APPLICATION before
	 * writing their audit lines.
	 */
	public enum AuditLoggingType {
		APPLICATION,
		AUTHENTICATION,
		DATA_REQUEST
	}
	
	/**
	 * Matched by name against the uppercased level strings, so "debug" and "Debug" are both
	 * accepted.
	 */
	public enum ValidLogLevel {
	    OFF,
	    ERROR,
	    WARN,
	    INFO,
	    DEBUG,
	    TRACE,
	    ALL
	}
	private static final Logger logger = LoggerFactory.getLogger(AppLogger.class);
	/**
	 * The path is relative, so it resolves against the process working directory.
	 */
	private final String DEFAULT_LOG_LOCATION = "logs" + File.separatorChar; // relative path
	/**
	 * The static block fills this map before any instance exists, so the field initializers below
	 * can read their defaults from it; the empty loggerType value marks a key with no default.
	 */
	static HashMap<String, Object> fieldMap;
	
	static {
		// Used for validation, and as default values
		fieldMap = new HashMap<String, Object>();
		fieldMap.put("loggerType", ""); // required (no default provided)
		fieldMap.put("enabled", true);
		fieldMap.put("logLevel", "INFO");
		fieldMap.put("rootLevel", "WARN");
		fieldMap.put("toConsole", true);
		fieldMap.put("toFile", true);	 
    	fieldMap.put("filePattern", "log-file");
    	fieldMap.put("enabledLoggingTypes",new ArrayList<String>());
	}
	
	private LoggerType loggerType;
	private boolean enabled = (boolean)fieldMap.get("enabled");
	private String logLevel = (String)fieldMap.get("logLevel");
	private String rootLevel = (String)fieldMap.get("rootLevel");
	private boolean toConsole = (boolean)fieldMap.get("toConsole");
	private boolean toFile = (boolean)fieldMap.get("toFile");
	private String filePattern = (String)fieldMap.get("filePattern");
	/**
	 * Starts with all three audit categories enabled.
	 */
	private Set<AuditLoggingType> enabledLoggingTypeSet = EnumSet.allOf(AuditLoggingType.class);

	
	public AppLogger(ConfigValue cv) throws ConfigurationException {
		
        @SuppressWarnings("unchecked")
		Map<String, Object> valueMap = ((Map<String,Object>)cv.unwrapped());
        
        // A null map leaves loggerType null and every other field at its default.
        if(valueMap == null) {
        	return;
        }
		
		// Matched case-insensitively by uppercasing, so "audit" gives AUDIT; an unknown name makes
		// Enum.valueOf throw IllegalArgumentException.
		loggerType = LoggerType.valueOf(ConfigurationUtils.getString(valueMap, "loggerType").toUpperCase());
	
		// For AUDIT loggers the level keys are not read, so logLevel and rootLevel stay INFO and
		// WARN.
		if(loggerType == LoggerType.MAIN) {
			// Fall back to the defaults if not provided.
			logLevel = ConfigurationUtils.getStringWithDefault(valueMap, "logLevel", logLevel);
			rootLevel = ConfigurationUtils.getStringWithDefault(valueMap, "rootLevel", rootLevel);
			
			// Validate that the provide log level matches an existing Logback level.
		    if (!EnumUtils.isValidEnum(ValidLogLevel.class, logLevel.toUpperCase())) {
				// An invalid level is only logged, with the exception passed as the last argument
				// so SLF4J prints its stack trace; construction then continues with the value as
				// given.
				logger.error("{} is not a valid Logback log level", logLevel, new ConfigurationException("Invalid main log level"));
		    }
		    
		    // Validate that the provide root log level matches an existing Logback level.
		    if (!EnumUtils.isValidEnum(ValidLogLevel.class, rootLevel.toUpperCase())) {
		    	logger.error("{} is not a valid Logback log level", rootLevel, new ConfigurationException("Invalid root log level"));
		    }
		}
		
		validateFields(valueMap, fieldMap, loggerType.name(), this.getClass());
		
		enabled = ConfigurationUtils.getBoolWithDefault(valueMap, "enabled", enabled); // not a required field. If not provided, use default.
		toConsole = ConfigurationUtils.getBoolWithDefault(valueMap, "toConsole", toConsole);
		toFile = ConfigurationUtils.getBoolWithDefault(valueMap, "toFile", toFile);
		
		// The default is "logs" plus the separator plus the lowercased type, such as logs/main on
		// a Unix-like system, so the "log-file" value from fieldMap never survives this line.
		filePattern = ConfigurationUtils.getStringWithDefault(valueMap, "filePattern", DEFAULT_LOG_LOCATION + loggerType.name().toLowerCase());

		if(loggerType == LoggerType.AUDIT) {
			@SuppressWarnings("unchecked")
			List<String> rawEnabledLoggingTypes = (ArrayList<String>)valueMap.get("enabledLoggingTypes");

		
			// A list that is present replaces the all-enabled default with exactly the named
			// categories, so an empty list disables all of them; duplicate names collapse in the
			// set, and an unknown name throws IllegalArgumentException.
			if(rawEnabledLoggingTypes != null) {
				enabledLoggingTypeSet =  EnumSet.noneOf(AuditLoggingType.class);
				for(String rawLoggingType : rawEnabledLoggingTypes) {
					AuditLoggingType loggingType = AuditLoggingType.valueOf(rawLoggingType.toUpperCase());
					enabledLoggingTypeSet.add(loggingType);
				}
			}

		}
	}
	
	static boolean validateList(List<ConfigValue> loggerList, Map<LoggerType, AppLogger> appLoggers) throws ConfigurationException {
		// The map holds one entry per type, so two entries with the same type, such as two AUDIT
		// entries, leave the map one shorter than the list.
		if(loggerList.size() != appLoggers.size()) {
			throwConfigListEx("duplicate logger, or missing logger type", AppLogger.class);
		}
		
		return true;
	}
	
	public LoggerType getLoggerType( )  {
		return loggerType;
	}
	
	public boolean enabled() {
		return enabled;
	}
	
	public boolean toFile() {
		return toFile;
	}
	
	public boolean toConsole() {
		return toConsole;
	}
	
	public String getLogLevel( )  {
		return logLevel;
	}
	
	public String getRootLevel( )  {
		return rootLevel;
	}
	
	public String getFilePattern() {		
		return filePattern;
	}
	
	/**
	 * Returns the live set, not a copy; for MAIN loggers it always holds all three categories.
	 */
	public Set<AuditLoggingType> getEnabledLoggingTypeSet() {
		return enabledLoggingTypeSet;
	}
}
