package com.renranor.aardvark.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for reading configuration values and for encrypting and decrypting configuration data.
 */
public class ConfigurationUtils {
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationUtils.class);
	private static final String CHARACTER_SET = "UTF-8";
	private static final int CRYPT_BLOCK_SIZE = 16;
	
	public static List<String> getStringList(Map<String, Object> conf,
			String valName) {
		String[] strArr = getStringArray(conf, valName);
		if(strArr == null) return null;
		return Arrays.asList(strArr);
	}

	public static String[] getStringArray(Map<String, Object> conf,
			String valName) {
		@SuppressWarnings("unchecked")
		ArrayList<Object> dataList = (ArrayList<Object>) conf.get(valName);
		if (dataList == null || dataList.size() == 0) {
			return null;
		}
		int listSize = dataList.size();
		String[] strArr= new String[listSize];
		for (int i = 0; i < listSize; i++) {
			strArr[i]=String.valueOf(dataList.get(i));
		}
		return strArr;
	}
	
	public static String getString(Map<String, Object> viz, String valName) {
		Object ret = viz.get(valName);
		if (ret != null) { return ret.toString(); }
		return "";
	}
	
	public static String getStringWithDefault(Map<String, Object> viz, String valName, String def) {
		Object ret = viz.get(valName);
		if (ret != null) { return ret.toString(); }
		return def;
	}
	
	public static Integer getIntegerWithDefault(Map<String, Object> viz, String valName, Integer def) {
		if (viz.containsKey(valName)) {
			return (Integer)viz.get(valName);
		}
		return def;
	}

	public static String getRequiredString(Map<String, Object> viz, String valName, String objectType, String objectName)
	throws ConfigurationException {
		Object ret = viz.get(valName);
		if (ret == null) {
			logger.error("Required field {} for {} with name {} must be defined", valName, objectType, objectName);
			throw new ConfigurationException();
		}
		return ret.toString();
	}
	
	public static boolean getBool(Map<String, Object> viz, String valName) {
		Object ret = viz.get(valName);
		if(ret != null) { return (boolean)ret; }
		return false;
	}
	
	public static boolean getBoolWithDefault(Map<String, Object> viz, String valName, Boolean def) {
		Object ret = viz.get(valName);
		if (ret != null) { return (boolean)ret; }
		return def;
	}
	
	public static boolean getBoolWithDefault(Config conf, String valName, Boolean def){
		boolean result = def; 
		try{
			result = conf.getBoolean(valName);
		}catch (ConfigException.Missing e){}
		return result;
	}
	
	public static boolean isNullOrEmpty(String str) {
		if(str == null) {
			return true;
		}
			else {
			return str.isEmpty();
		}
	}
	
	public static String getDataConnectionName(Visualization viz) {
		Configuration conf = Configuration.getConfiguration();
		String name;
		if (viz == null || viz.getDataConnectionName().equals("")) {
			name = conf.getAppConfig().getDefaultDC();
		}
			else {
			name = viz.getDataConnectionName();
		}
		return name;
	}
	
	public static String getDataConnectionType(Visualization viz) {
		String dcType = null;
		String name = getDataConnectionName(viz);

		Configuration conf = Configuration.getConfiguration();
		Map<String, DataSource> sources = conf.getAppConfig().getDataSources();
		DataSource source = sources.get(name);
		if (source != null) {
			dcType = source.getDcType();
		}
		
		return dcType;
	}
	
	public static String decryptConfig(String encryptedConfig) throws Exception{		
		
		int BLOCK_SIZE = 16;
		byte[] keyBytes = findPassKey(BLOCK_SIZE);
		byte[] iv = findInitVector(BLOCK_SIZE);
				
		// Convert a hex string to a byte array
		byte[] configBytes = DatatypeConverter.parseHexBinary(encryptedConfig);
	
		// Create a Cipher by specifying the following parameters
		// a. Algorithm name - here it is AES
		// b. Mode - here it is ECB 
		// c. Padding Scheme - here it is NoPadding
		
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		
		// Create SecretKeySpec specifying
		// a. Raw bytes of key
		// b. Algorithm name
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		
		int rounds = configBytes.length / BLOCK_SIZE;
		
		byte[] block = iv;
		int current;
		byte[][] configBytesArray = new byte[rounds+1][];
		
		for(current = 0; current < rounds; current++)
		{	
			for(int i=0; i < BLOCK_SIZE; i++){
				block[i] = configBytes[current*BLOCK_SIZE+i];
			}
			configBytesArray[current] = block.clone();	
		}
		String decryptConfig = "";
		current = rounds-1;
		byte[] decryptConfigBytes = new byte[16];
		while(current > 0){
			decryptConfigBytes = decryptBlock(configBytesArray[current].clone(), key, cipher);
			current--;
			// XOR with the preceding ciphertext block
			for(int i=0; i < BLOCK_SIZE; i++)
			{
				decryptConfigBytes[i] = (byte) (configBytesArray[current][i] ^ decryptConfigBytes[i]);
			}
			decryptConfig = new String(decryptConfigBytes, "ISO-8859-1") + decryptConfig;
		}		
		// one char per byte above, so a character split between two blocks is decoded whole here
		return new String(decryptConfig.getBytes("ISO-8859-1"), CHARACTER_SET);
				}
	
	
	private static byte[] decryptBlock(byte[] text, SecretKeySpec key, Cipher cipher) throws Exception{
		
		byte[] plainText = new byte[text.length];
		// Initialize the cipher for decryption
		cipher.init(Cipher.DECRYPT_MODE, key);
		
		// Determine how many bytes were processed in update()
		int ptLength = cipher.update(text,0,text.length,plainText,0);
		
		// Determine how many bytes were processed in doFinal()
		ptLength += cipher.doFinal(plainText,ptLength);
		return plainText;
	}
	
	// Each block is encrypted one by one, then displayed as a hex string.
	public static String encryptConfig(String config) throws Exception{		
		
		int BLOCK_SIZE = 16;
		byte[] keyBytes = findPassKey(BLOCK_SIZE);
		byte[] iv = findInitVector(BLOCK_SIZE);
		
		int padding = config.getBytes(CHARACTER_SET).length % BLOCK_SIZE;
		
		for(int i = padding; i < BLOCK_SIZE; i++){
			config = config.concat(" ");
		}
		
		byte[] plaintext = config.getBytes(CHARACTER_SET);
		 
		 // Create a Cipher by specifying the following parameters 
		 // a. Algorithm name - here it is AES 
		 // b. Mode - here it is ECB 
		 // c. Padding Scheme - here it is NoPadding
	
	Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		
		// Create SecretKeySpec specifying
		// a. Raw bytes of key
		// b. Algorithm name
		
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		
		int rounds = plaintext.length / BLOCK_SIZE;
		
		byte[] block = iv;
		int current;
		byte[][] encryptedConfig = new byte[rounds+1][];
		encryptedConfig[0] = iv.clone();
		
		for(current = 0; current < rounds; current++)
		{
			// plaintext[n] ^ IV or K[n-1]
			
			for(int i=0; i < BLOCK_SIZE; i++){
				block[i] = (byte) (plaintext[current*BLOCK_SIZE+i] ^ block[i]);
			}
			// encrypt block
			block = encrypt(block, key, cipher);
			encryptedConfig[current+1] = block.clone();
		}
		
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i<encryptedConfig.length; i++){
		sb.append(DatatypeConverter.printHexBinary(encryptedConfig[i]));
		}
	
    boolean devFileEncrypt = System.getProperty("build.encrypt.conf","false").equals("true");
    if (devFileEncrypt){
    	String fileName = System.getProperty("avk.conf.file","application.conf").split("")[0];
    	PrintWriter wr = new PrintWriter("configuration/"+fileName+"");
		wr.print(sb.toString());
		wr.close();
	}
 
    return sb.toString();
}
	public static String encryptString(String strArg) throws Exception{
		int BLOCK_SIZE = 16;
		int len = strArg.length();
		int paddedSize = len+BLOCK_SIZE-(len%BLOCK_SIZE);
		String str = String.format("%1$-" + paddedSize + "", strArg);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		SecretKeySpec key = new SecretKeySpec(findPassKey(BLOCK_SIZE), "AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return DatatypeConverter.printHexBinary(cipher.doFinal(str.getBytes()));
	}
	
	public static String decryptString(String str) throws Exception{
		
		// Create a Cipher by specifying the following parameters
				// a. Algorithm name - here it is AES
				// b. Mode - here it is ECB 
				// c. Padding Scheme - here it is NoPadding
				
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				
				// Create SecretKeySpec specifying
				// a. Raw bytes of key
				// b. Algorithm name
				SecretKeySpec key = new SecretKeySpec(findPassKey(CRYPT_BLOCK_SIZE), "AES");
				
				cipher.init(Cipher.DECRYPT_MODE, key);
				
				// Convert a hex string to a byte array 
				byte[] strBytes = DatatypeConverter.parseHexBinary(str);
				return new String(cipher.doFinal(strBytes)).trim();
				}
	
	private static byte[] encrypt(byte[] plaintext, SecretKeySpec key, Cipher cipher) throws Exception
	{
	   cipher.init(Cipher.ENCRYPT_MODE, key);
	   byte[] cipherText = new byte[plaintext.length];
	   int ctLength = cipher.update(plaintext, 0, plaintext.length, cipherText, 0);
	   ctLength += cipher.doFinal(cipherText, ctLength);
	   
	   return cipherText;
	}
	// The key is taken from the first bytes of an image resource.
	private static byte[] findPassKey(int BLOCK_SIZE) throws IOException{
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("web/images/dog.png");
		byte buf[] = new byte[1024]; 
		is.read(buf);
		is.close();
		byte pass[] = new byte[BLOCK_SIZE];
		
		// copying starts at the middle of the buffer
		int startCopy = buf.length/2; 
		
		for(int i =0; i<BLOCK_SIZE; i++){
			pass[i] = buf[startCopy+i]; 
		}
		return pass;
	}
	
	private static byte[] findInitVector(int BLOCK_SIZE) throws IOException{
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("web/images/dog.png");
		byte buf[] = new byte[1024]; 
		is.read(buf);
		is.close();
		byte iv[] = new byte[BLOCK_SIZE];
		
		// copying starts at a quarter of the buffer
		int startCopy = buf.length/4; 
		
		for(int i =0; i<BLOCK_SIZE; i++){
			iv[i] = buf[startCopy+i]; 
		}
		return iv;
	}
}
