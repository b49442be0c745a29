/*
 * Builds one data connection entry from a config object and validates it. The keys and fieldMap
 * are passed to validateFields first. User and password come either as plain values or as hex
 * strings decrypted with ConfigurationUtils.decryptString, then checkValues requires type,
 * connection string and credentials. validateList checks a whole list once its entries have been
 * collected into a map.
 */
package com.renranor.aardvark.config;

import com.renranor.data.DataManager;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSource extends ValidationBase {
	private final static Logger logger = LoggerFactory.getLogger(DataSource.class);
	static final String UNLIKELY_DEFAULT_VALUE = "__Unlikely__";
	/**
	 * Lists the keys a data source entry may use. The "default" entry also supplies the initial
	 * false value of isDefault.
	 */
	static HashMap<String,Object>fieldMap = null;
	static {
		fieldMap = new HashMap<String,Object>();
		fieldMap.put("dcName", UNLIKELY_DEFAULT_VALUE);
		fieldMap.put("dcType", UNLIKELY_DEFAULT_VALUE);
		fieldMap.put("dcConnectionString", UNLIKELY_DEFAULT_VALUE);
		fieldMap.put("dcUser", UNLIKELY_DEFAULT_VALUE);
		fieldMap.put("", "");
		fieldMap.put("dcPassword", UNLIKELY_DEFAULT_VALUE);
		fieldMap.put("dcPasswordEnc", "");
		fieldMap.put("default", false);
	}

	private String dcName;
	private String dcType;
	private String dcConnectionString;
	private String dcUser;
	private String dcPassword;
	private boolean isDefault = (boolean)fieldMap.get("default");
				
	public DataSource(ConfigValue ds) throws ConfigurationException {	
		@SuppressWarnings("unchecked")
		Map<String,Object> valueMap = (Map<String, Object>)ds.unwrapped();
		// A null unwrapped value returns at once, leaving every field null and skipping all
		// checks.
		if (valueMap == null) { return; }
		
		dcName = (String) valueMap.get("dcName");
		// Runs before the other fields are read; dcName is passed only to name the entry in
		// messages.
		validateFields(valueMap, fieldMap, dcName, this.getClass());
		dcType = (String) valueMap.get("dcType");
		dcConnectionString = (String) valueMap.get("dcConnectionString");
		
		if(valueMap.containsKey("")){
			
			try{
			dcUser = ConfigurationUtils.decryptString((String) valueMap.get(""));
			} catch (Exception e){
				throw new ConfigurationException("Unable to decrypt dcUserEnc",e);
			}
		} else {
				dcUser = (String) valueMap.get("dcUser");
			}
		
		// When both forms are present, the encrypted password wins and the plain dcPassword is
		// ignored.
		if(valueMap.containsKey("dcPasswordEnc")){
			
			try{
			dcPassword = ConfigurationUtils.decryptString((String) valueMap.get("dcPasswordEnc"));
			} catch (Exception e){
				throw new ConfigurationException("Unable to decrypt dcPasswordEnc",e);
			}
		} else {
			dcPassword = (String) valueMap.get("dcPassword");
		}
		Object obj = valueMap.get("default");
		if (obj != null) {
			isDefault = (boolean)obj;
		}
		// Reports the first missing or invalid field through throwConfigEx, starting with dcType,
		// which must also be accepted by DataManager.validConnectionType.
		checkValues();
		
		boolean devFileEncrypt = System.getProperty("build.encrypt.conf","false").equals("true");
		// With build.encrypt.conf set to "true", logs hex-encrypted forms of the loaded
		// credentials so they can be written into the file. Encryption failures are only logged.
		if (devFileEncrypt){
		try{
			String dcUserEnc = ConfigurationUtils.encryptString(dcUser);
			String dcPasswordEnc = ConfigurationUtils.encryptString(dcPassword);
			logger.info("Encrypted credentials for {}\n\tdcUserEnc = \"{}\"\n\tdcPasswordEnc=\"{}\"", dcName, dcUserEnc, dcPasswordEnc);
		} catch(Exception e) {
			logger.error("Unable to encrypt credentials", e);
		}		
		}
	}
	
	boolean checkValues() throws ConfigurationException {
		Class<?> cls = this.getClass();
		if (dcType == null) { throwConfigEx("missing dcType", dcName, cls); }
		if (!DataManager.validConnectionType(dcType)) { throwConfigEx("invalid dcType", dcName, cls); }
		if (dcConnectionString == null) { throwConfigEx("missing dcConnectionString", dcName, cls); }
		if (dcUser == null) { throwConfigEx("missing dcUser", dcName, cls); }
		if (dcPassword == null) { throwConfigEx("missing dcPassword", dcName, cls); }	
		return true;
	};
	
	/**
	 * Expects srcMap to hold the entries of dsList keyed by name. If it has fewer entries, names
	 * collided: for example, 3 list entries giving 2 map entries fails as "duplicate entries".
	 * More than one default always fails. A lone source needs no default, but two sources with
	 * none fail as "missing default declaration".
	 */
	static boolean validateList(List<ConfigValue> dsList, Map<String, DataSource> srcMap) throws ConfigurationException {
		Class<?> cls = DataSource.class;
		if (dsList == null || dsList.isEmpty()) { throwConfigListEx("missing or empty list", cls); }
		int numDataSources = srcMap.size();
		if (dsList.size() != numDataSources) { throwConfigListEx("duplicate entries", cls); }
		int defaultCount = 0;
		for (DataSource ds : srcMap.values()) {
			if (ds.isDefault()) { defaultCount++; }
		}
		if (defaultCount > 1) { throwConfigListEx("multiple defaults declared", cls); }
		else if (defaultCount == 0 && numDataSources > 1) { throwConfigListEx("missing default declaration", cls); }
		return true;
	};
	
	public String getDcName() {
		return dcName;
	}

	public String getDcType() {
		return dcType;
	}

	public String getDcConnectionString() {
		return dcConnectionString;
	}

	public String getDcUser() {
		return dcUser;
	}

	public String getDcPassword() {
		return dcPassword;
	}

	public boolean isDefault() {
		return isDefault;
	}

}
