/*
 * Reads the application section of a Typesafe Config into typed settings and checks cross-field
 * rules as it goes, so a bad value makes construction fail with a ConfigurationException or an
 * Error. The constructor builds the loggers first and hands them to LoggingConfig. It then reads
 * the plain settings, the expiry date and grace period, the authentication schemes and the data
 * connections, in that order. Data sources and auth schemes are kept in insertion-ordered maps
 * keyed by name and by lowercase type. The expiry getters compare the stored date with the current
 * clock on each call.
 */
package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfig {
	
	private String shortName;
	private String longName;
	private String port;
	private String defaultDC;
	/**
	 * Insertion order follows the dataConnections list; a later connection with the same name
	 * replaces an earlier one.
	 */
	private Map<String, DataSource> dataSources = new LinkedHashMap<String, DataSource>(); // Data source name, data source
	private Map<String, AuthScheme> authSchemes = new LinkedHashMap<String, AuthScheme>(); // Scheme type, auth scheme
	private boolean enableCaching;
	private boolean enableAuthentication;
	private boolean showProvidedBy;
	private boolean enableSavedFilters;
	private Map<AppLogger.LoggerType, AppLogger> appLoggers = new LinkedHashMap<AppLogger.LoggerType, AppLogger>();
	private int defaultListServiceResultSetSize;
	private int defaultSeriesServiceResultSetSize;
	private int daysGracePeriod;
	private Date expirationDate;
	/**
	 * The pattern holds only a day, so a parsed expiry is midnight at the start of that day in the
	 * default time zone.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);
	
	
	/**
	 * The plain getString, getBoolean and getInt reads throw Typesafe's ConfigException.Missing
	 * when a key is absent, so most keys read here are required.
	 */
	public AppConfig(Config conf) throws Exception {
	 
		//Assume true if no appropriate property is set.
		enableAuthentication = ConfigurationUtils.getBoolWithDefault(conf, "enableAuthentication", true);	
        
        // The loggers key is optional; without it an empty map is passed to LoggingConfig.
        if(conf.hasPath("loggers")) {
	        List<ConfigValue> loggerConfigList = conf.getList("loggers");
	        
	        for (ConfigValue logger : loggerConfigList) { 
	           	AppLogger appLogger = new AppLogger(logger);
	           	if(appLogger != null) {
	           		AppLogger.LoggerType loggerType = appLogger.getLoggerType();
	        		// Keyed by type, so a second entry of the same type overwrites the first,
	        		// which the size check below then detects.
	        		appLoggers.put(loggerType, appLogger);
	           	}
	        }
	        
	        AppLogger.validateList(loggerConfigList, appLoggers);
        }
        
    	// Runs before the remaining keys are read, so LoggingConfig has the loggers before any
    	// later step in this constructor can fail or log.
    	LoggingConfig.getInstance().initializeLoggers(appLoggers);
    	
    	shortName = conf.getString("shortName");
    	longName = conf.getString("longName");
    	port = conf.getString("port");
    	enableCaching = conf.getBoolean("enableCaching");
    	showProvidedBy = conf.getBoolean("showProvidedBy");
    	enableSavedFilters = conf.getBoolean("enableSavedFilters");
    	defaultListServiceResultSetSize = conf.getInt("defaultListServiceResultSetSize");
    	defaultSeriesServiceResultSetSize = conf.getInt("defaultSeriesServiceResultSetSize");
    	
    	//check expriationDate format.  
    	String sExpDate = "";
    	// A parse failure aborts with the bad text in the message, while any other exception, such
    	// as a missing key, leaves expirationDate null, which getIsExpired treats as never
    	// expiring.
    	try {
    			//get the expiration date
	    		sExpDate  = conf.getString("expirationDate");
	    		//now try and parse it
	    		expirationDate = df.parse(sExpDate);
		} catch(ParseException pe) {
			throw new ConfigurationException("Error parsing expiration date: " + sExpDate);
		} catch(Exception ex) {
			expirationDate = null;
		}
    	
    	//get the days allowed after expiration here
    	try {
    		//get the days
    		daysGracePeriod = conf.getInt("daysGracePeriod");
    		// Negative values are clamped, so -3 becomes 0; a missing key falls back to 14 days,
    		// and a value of the wrong type aborts.
    		if(daysGracePeriod < 0) {
    			daysGracePeriod = 0;
    		}
    	} catch(ConfigException.WrongType ce) {
        	throw new ConfigurationException("Error parsing daysGracePeriod");
    	} catch (ConfigException.Missing ex) {
    		daysGracePeriod = 14;
    	}
    	
    	
    	// Checked only after both sizes are read; zero or a negative value throws an Error rather
    	// than a ConfigurationException.
    	if(defaultListServiceResultSetSize <= 0) {
    		throw new Error("defaultListServiceResultSetSize must be greater than zero.");
    	}
    	if(defaultSeriesServiceResultSetSize <= 0) {
    		throw new Error("defaultSeriesServiceResultSetSize must be greater than zero.");
    	}
    	// Schemes are read only when authentication is on; in that case a missing
    	// authenticationSchemes key or any failure while building a scheme is logged and rethrown
    	// as ConfigurationException.
    	if(enableAuthentication) {
    		// Build the authentication config
        	try {
        		List<ConfigValue> authConfig = (List<ConfigValue>) conf.getList("authenticationSchemes");
                if(authConfig != null && authConfig.size() > 0) {
                    for (ConfigValue s : authConfig) { 
                    	AuthScheme newScheme = new AuthScheme(s);
                    	if(newScheme != null) {
                    		// Keys are lowercased, so types "LDAP" and "ldap" collide and the
                    		// later entry wins.
                    		authSchemes.put(newScheme.getAsType().toLowerCase(), newScheme);
                    	}
                    }
                }
        	}
        	catch(Exception ex) {
	    		logger.error("An error was encountered while processing authenticationSchemes configuration", ex);
	    		throw new ConfigurationException();
	    	}
        	
    	}
    	
    	// This rule runs only after the auth schemes have been built.
    	if(enableSavedFilters && !enableAuthentication) {
    		throw new Error("Saved filters require authentication to be" +
    				"enabled in order to function.");
    	}
    	
    	
	    // dataConnections is required: getList throws if the key is absent.
	    List<ConfigValue> dsConfig = conf.getList("dataConnections");
	    DataSource newSource = null;
        if(dsConfig != null) {
            for (ConfigValue s : dsConfig) { 
                newSource = new DataSource(s);
                if (newSource != null) {
                	dataSources.put(newSource.getDcName(), newSource);
                	// Each connection marked default overwrites defaultDC, so with A and B both
                	// marked default, B becomes the default.
                	if(newSource.isDefault()){
                		defaultDC = newSource.getDcName();
                	}
                }
            }
        }           
        DataSource.validateList(dsConfig, dataSources);
        
        //if there are no default datasources configured, chose the last one in the collection
        if(defaultDC == null && newSource != null){
        	defaultDC = newSource.getDcName();
        }

	}
	
	public String getShortName() {
		return shortName;
	}
	
	public String getLongName() {
		return longName;
	}
	
	public String getPort() {
		return port;
	}	
	
	public boolean getEnableCaching() {
		return enableCaching;
	}
	
	public boolean getEnableAuthentication() {
		return enableAuthentication;
	}
	
	public boolean getEnableSavedFilters() {
		return enableSavedFilters;
	}
	
	public boolean getShowProvidedBy() {
		return showProvidedBy;
	}
	
	/**
	 * Left out of Jackson serialization, so the connection details held by each DataSource are not
	 * emitted when this object is written as JSON.
	 */
	@JsonIgnore
	public Map<String, DataSource> getDataSources() {
		return dataSources;
	}
	
	public Map<String, AuthScheme> getAuthSchemes() {
		return authSchemes;
	}

	public String getDefaultDC() {
		return defaultDC;
	}	
	public int getDefaultListServiceResultSetSize() {
		return defaultListServiceResultSetSize;
	}
	public int getDefaultSeriesServiceResultSetSize() {
		return defaultSeriesServiceResultSetSize;
	}
	
	public Date getExpirationDate() {
		return expirationDate;
	}
	
	/**
	 * Returns true once the current time passes midnight of the expiry date, so the whole expiry
	 * day already counts as expired; a null date never expires.
	 */
	public boolean getIsExpired() {
		//get the expiration date 
		if(expirationDate != null) {
			//check to see if expiration date is set;
			Date checkDate = new Date();
			//check against current date to see if its
			//expired and return 
			return expirationDate.before(checkDate);
			
		}
		return false;
	}
	
	
	/**
	 * Grace ends daysGracePeriod days after expirationDate: with 14 days, being 3 days past expiry
	 * gives true and 20 days gives false; with 0 days the result is always false.
	 */
	public boolean getIsGracePeriod() {
		if(getIsExpired()) {
			//now check to see if we are within the grace period
			//calculate grace period
		    Calendar cal = Calendar.getInstance();
		    cal.setTime(expirationDate);
		    cal.add(Calendar.DATE,daysGracePeriod);
		    //calculate the grace period
			Date graceDate = cal.getTime();
			Date checkDate = new Date();
			
			//check grace periods and return
			return checkDate.before(graceDate);
		}
		// A date that has not expired also returns false, so callers use getIsExpired to tell the
		// two cases apart.
		return false;	
	}
}
