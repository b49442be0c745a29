/*
 * Holds an entity type's identifier, name and plural name read from one config object. Absent keys
 * become empty strings through ConfigurationUtils.getString rather than null.
 */
package com.renranor.aardvark.config;

import com.typesafe.config.ConfigValue;

import java.util.Map;

public class EntityType {
	private String identifier;
	private String name;
	private String pluralizedName;
	
	/**
	 * Leaves all three fields null, unlike the config constructor.
	 */
	public EntityType() {}
	
	public EntityType(ConfigValue entityTypeConfig) {
		
		@SuppressWarnings("unchecked")
		Map<String,Object> unwrappedConfiguration = (Map<String,Object>)entityTypeConfig.unwrapped();
		 identifier =  ConfigurationUtils.getString(unwrappedConfiguration,"identifier");
		 name =  ConfigurationUtils.getString(unwrappedConfiguration,"name");
		 pluralizedName =  ConfigurationUtils.getString(unwrappedConfiguration,"pluralizedName");
		 
	}
	
	public String getIdentifier(){
		return identifier;
	}
	
	public String getName(){
		return name;
	}
	
	public String getPluralizedName(){
		return pluralizedName;
	}
}
