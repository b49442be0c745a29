/*
 * Holds the application's configuration as a lazily created singleton. reloadConfiguration reads a
 * file from the configuration directory, decrypts it in memory and passes the text to loadString.
 * loadString parses it with Typesafe Config and rebuilds each section in a fixed order. Getters
 * return whatever the last load built. Each loader replaces its own field as it runs, so a load
 * that fails partway leaves earlier sections new and later ones as they were before.
 */
package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {
	private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
	/**
	 * Set on the first getConfiguration call and never cleared, so every caller shares one object.
	 */
	private static Configuration instance=null;
	/**
	 * Read once when the singleton is built, from system property avk.conf.file (default
	 * "application.enf"). The name is resolved under "configuration/" relative to the working
	 * directory, and ConfigurationWatcher compares it against changed entry names.
	 */
	private String configurationFileName = System.getProperty("avk.conf.file","application.enf");
	private Config config;
	private AppConfig appConfig;
	private ClientConfig clientConfig;
	private Map<String, UserRole> roles;
	private Map<String,EntityType> entityTypes;
	private Map<String, WebArea> areas;
	private Map<String, ColorRange> colorRanges;
	private Map<String, SizeRange> sizeRanges;
	
	/**
	 * Errors are logged rather than thrown. A missing file returns before anything is parsed, so
	 * the previously loaded sections stay in use, or stay null on the first load.
	 */
	protected void reloadConfiguration() {
		InputStream is = null;
		
		File file = new File("configuration/"+configurationFileName);
		try {
			 is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			String msg = "Configuration file ["+file.getAbsolutePath()+"] not found";
			logger.error(msg,e);
			return;
		}
		try  {
			String src = IOUtils.toString(is);
			
			// Only the value "dev" enables this branch. With the default "prod" the file on disk
			// must already hold the hex text that decryptConfig expects.
			if (System.getProperty("avk.deploy.env","prod").equals("dev")){
				// In development the configuration file is plain text
				// and gets encrypted here before being decrypted again below.
				if(configurationFileName.split("\\.")[1].equals("")){
					throw new Error("Trying to run in dev mode with an already encrypted file.");
				}
				src=ConfigurationUtils.encryptConfig(src);
			}
			// The encrypted configuration is only decrypted in memory.
			src=ConfigurationUtils.decryptConfig(src);
				
			loadString(src);
		}catch(IOException e){
			logger.error("IOException while parsing configuration file", e);
		}catch(Exception e){
			logger.error("Exception while processing configuration file", e);
		}finally{
			// Runs on every path after the stream was opened, including parse failures.
			IOUtils.closeQuietly(is);
		}
	}
	
	protected String getConfigurationFileName() {
		return configurationFileName;
	}
		
	private Configuration() {}
	
	/**
	 * Public, so text can also be loaded directly without the file or decryption. resolve()
	 * substitutes references inside the text before any section is read. getConfig and getList
	 * throw when their path is absent. That makes appConfig, clientConfig, areas and roles
	 * required. entityTypes, colorRanges and sizeRanges are checked with hasPath first, so they
	 * are optional.
	 */
	public void loadString(String src) throws Exception{
		config = ConfigFactory.parseString(src).resolve();
		loadAppConfig();
		loadClientConfig();
		loadEntityTypes();
		loadAreas();
		loadRoles();
		loadColorRanges();
		loadSizeRanges();
	}
	@JsonIgnore
	public static Configuration getConfiguration(){
		if(instance == null) {
			instance = new Configuration();
			instance.reloadConfiguration();
		}
		return instance;
	}
	
	// configuration loaders
	
	private void loadAppConfig() throws Exception{
		Config appConf = config.getConfig("appConfig");
		if(appConf!=null){
			appConfig = new AppConfig(appConf);
		}
	}
	
	private void loadClientConfig(){
		Config clientConf = config.getConfig("clientConfig");
		if(clientConf!=null){
			clientConfig= new ClientConfig(clientConf);
		}
	}
	private void loadRoles() {
		List<ConfigValue> roleConf = config.getList("roles");
	
		roles = new HashMap<>();
		if (roleConf != null && roleConf.size()>0) {
			for(ConfigValue cv: roleConf){
				UserRole newRole = new UserRole(cv);
				// Keys are lowercased here but getRoleByShortName looks up the name as given, so
				// callers must pass lowercase. A duplicate short name replaces the earlier role
				// silently.
				roles.put(newRole.getShortName().toLowerCase(),newRole);
			}
			
		}		
	}
	/**
	 * Returns a new list of the map's values in HashMap order, so callers may modify it without
	 * touching the map.
	 */
	public List<UserRole> getUserRoles() {
		List<UserRole> retval = new ArrayList<UserRole>();
		for (Map.Entry<String,UserRole> e : roles.entrySet()) {
			retval.add(e.getValue());
		}
		return retval;
	}
	public UserRole  getRoleByShortName(String name) {
		return roles.get(name);
	}
	
	private void loadEntityTypes() throws ConfigurationException {
		entityTypes = new HashMap<>();
		if (config.hasPath("entityTypes")) {
			List<ConfigValue> entityTypesConf = config.getList("entityTypes");
			for(ConfigValue entityTypeConfig : entityTypesConf) {
				EntityType entityType = new EntityType(entityTypeConfig);
				String entityId = entityType.getIdentifier();
				// Unlike roles and areas, a repeated identifier aborts the load instead of
				// overwriting.
				if (entityTypes.containsKey(entityId)) {
					logger.error("EntityType with identifier {} is defined twice. EntityType identifiers must be unique.", entityId);
					throw new ConfigurationException();
				}
				entityTypes.put(entityId, entityType);
			}
		}
	}
	public Map<String,EntityType> getEntityTypes() {
		return entityTypes; 
	}
	private void loadAreas() throws ConfigurationException {
		List<ConfigValue> areaConf = config.getList("areas");
	
		areas = new HashMap<>();
		if (areaConf != null && areaConf.size() > 0) {
			for(ConfigValue areaConfig: areaConf){
				WebArea newArea = new WebArea(areaConfig);
				if (newArea != null) {
					// Keyed by short name exactly as written, with no lowercasing. A duplicate
					// replaces the earlier area.
					areas.put(newArea.getShortName(),newArea);
				}
			}
			
		}		
	}
	
	/**
	 * Built fresh on each call, keeping only areas whose isNavigable is true.
	 */
	public List<WebArea> getNavigableAreas() {
		List<WebArea> retval = new ArrayList<WebArea>();
		
		for(Map.Entry<String,WebArea> e : areas.entrySet()){
			if(e.getValue().isNavigable()){
				retval.add(e.getValue());
			}
		}
		
		return retval;
	}
	
	public WebArea  getAreaByShortName(String name) {
		return areas.get(name);
	}
	
	private void loadColorRanges() throws ConfigurationException {
		if(config.hasPath("colorRanges")) {
			List<ConfigValue> colorConf = config.getList("colorRanges");
			if(colorConf != null && colorConf.size() > 0) {
				// The map is created only for a non-empty list, so the field stays null on a first
				// load without this section. That is why both color getters check for null.
				colorRanges = new HashMap<>();
				for(ConfigValue cv : colorConf) {
					ColorRange newRange = new ColorRange(cv);
					colorRanges.put(newRange.getName(),newRange);
				}
			}
		}		
	}
	public List<ColorRange> getColorRanges(){
		List<ColorRange> retval = new ArrayList<ColorRange>();
		if (colorRanges != null) {
			for (Map.Entry<String,ColorRange> e : colorRanges.entrySet()){
				retval.add(e.getValue());
			}
		}
		return retval;
	}
	
	/**
	 * Returns null both when the name is unknown and when no color ranges were loaded.
	 */
	public ColorRange getColorRangeByName(String name){
		ColorRange retval = null;
		if (colorRanges != null) {
			retval = colorRanges.get(name);
		}
		return retval;
	}
	private void loadSizeRanges() throws ConfigurationException {
		if (config.hasPath("sizeRanges")) {
			List<ConfigValue> sizeConf = config.getList("sizeRanges");
			if(sizeConf !=null && sizeConf.size() > 0) {
				// As with color ranges, the map exists only for a non-empty list, and the size
				// getters guard against null.
				sizeRanges = new HashMap<>();
				for(ConfigValue cv : sizeConf) {
					SizeRange newRange = new SizeRange(cv);
					sizeRanges.put(newRange.getName(),newRange);
				}
			}
		}
	}
	
	public List<SizeRange> getSizeRanges(){
		List<SizeRange> retval = new ArrayList<SizeRange>();
		if(sizeRanges != null) {
			for(Map.Entry<String, SizeRange> e : sizeRanges.entrySet()){
				retval.add(e.getValue());
			}
		}
		return retval;
	}
	
	public SizeRange getSizeRangeByName(String name){
		if (sizeRanges == null) {
			return null;
		}
		return sizeRanges.get(name);
	}
	public AppConfig getAppConfig(){
		return appConfig;
	}
	
	public ClientConfig getClientConfig(){
		return clientConfig;
	}	
}
