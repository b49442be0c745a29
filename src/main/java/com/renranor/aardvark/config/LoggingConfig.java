package com.renranor.aardvark.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Singleton class that handles the actual configuration of logging.
 */
public class LoggingConfig {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static LoggingConfig loggingConfig = new LoggingConfig();
	
	/**
	 * Stays null until initializeLoggers has run once.
	 */
	private Set<AppLogger.AuditLoggingType> enabledAuditLoggingTypes;
	
	public static LoggingConfig getInstance() {
		return loggingConfig;
	}
	
	/**
	 * Sets the system properties read by the logging configuration for the main and audit loggers
	 * (clearing them for logger types that are not configured), then reinitializes the logging context.
	 *
	 * @param loggerMap Map where we have configuration values for the types of loggers we allow.
	 * @throws ConfigurationException
	 * @throws JoranException
	 */
	public void initializeLoggers(Map<AppLogger.LoggerType, AppLogger> loggerMap) throws ConfigurationException, JoranException {

		if (loggerMap.containsKey(AppLogger.LoggerType.MAIN)) {
			AppLogger main = loggerMap.get(AppLogger.LoggerType.MAIN);
			
			System.setProperty("avk.log.main.enabled", Boolean.toString(main.enabled()));
			System.setProperty("avk.log.root.level", main.getRootLevel());
			System.setProperty("avk.log.main.level", main.getLogLevel());
			System.setProperty("avk.log.main.toFile", Boolean.toString(main.toFile()));
			System.setProperty("avk.log.main.toConsole", Boolean.toString(main.toConsole()));
			System.setProperty("avk.log.main.fileName", main.getFilePattern());
		} 
		else {
			// The properties are cleared rather than left alone so values from an earlier call do
			// not survive a reinitialization without a main logger.
			System.clearProperty("avk.log.main.enabled");
			System.clearProperty("avk.log.root.level");
			System.clearProperty("avk.log.main.level");
			System.clearProperty("avk.log.main.toFile");
			System.clearProperty("avk.log.main.toConsole");
			System.clearProperty("avk.log.main.fileName");
		}
		
		if ( loggerMap.containsKey(AppLogger.LoggerType.AUDIT) ) {
			
			AppLogger audit = loggerMap.get(AppLogger.LoggerType.AUDIT);
			
			System.setProperty("avk.log.audit.enabled", Boolean.toString(audit.enabled()));
			System.setProperty("avk.log.audit.level", audit.getLogLevel());
			System.setProperty("avk.log.audit.toFile", Boolean.toString(audit.toFile()));
			System.setProperty("avk.log.audit.toConsole", Boolean.toString(audit.toConsole()));
			System.setProperty("avk.log.audit.fileName", audit.getFilePattern());
			this.enabledAuditLoggingTypes = audit.getEnabledLoggingTypeSet();
		} 
		else {
			System.clearProperty("avk.log.audit.enabled");
			System.clearProperty("avk.log.audit.level");
			System.clearProperty("avk.log.audit.toFile");
			System.clearProperty("avk.log.audit.toConsole");
			System.clearProperty("avk.log.audit.fileName");
			// With no audit logger configured, every audit logging type counts as enabled.
			this.enabledAuditLoggingTypes = EnumSet.allOf(AppLogger.AuditLoggingType.class);
		}
		
		// Reset the logging context so the parameters set above take effect
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// The reset must come before autoConfig, which rereads the configuration with the system
		// properties set above. Without the reset, old appenders would remain alongside the new
		// ones.
		loggerContext.reset();

		// Call configurator to create loggers from file pointed to by context
		ContextInitializer contextInitializer = new ContextInitializer(loggerContext);
		contextInitializer.autoConfig();

		// Route java.util.logging through SLF4J
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
	}
	
	public Set<AppLogger.AuditLoggingType> getEnabledAuditLoggingTypes() {
		return enabledAuditLoggingTypes;
	}
}
