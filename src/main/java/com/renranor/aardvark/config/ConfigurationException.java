package com.renranor.aardvark.config;

/**
 * Thrown when the configuration cannot be read or does not pass validation.
 */
public class ConfigurationException extends Exception {
	/**
	 * Exceptions are Serializable, so a fixed ID keeps the serialized form stable while the fields
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public ConfigurationException() {
		super();
	}

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
