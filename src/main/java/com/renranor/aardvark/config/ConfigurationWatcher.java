/*
 * Runs as a background thread that watches the configuration directory for created or modified
 * entries. When a changed entry's name matches the configured file name, it reloads the
 * Configuration singleton. Events for other files are only logged. The loop blocks on the watch
 * service until the thread is interrupted, then closes the service.
 */
package com.renranor.aardvark.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationWatcher extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationWatcher.class);

	@Override
	public void run() {
		Path path = Paths.get("configuration/");
		WatchService watcher = null;
		
		try {
			watcher = path.getFileSystem().newWatchService();
			path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (IOException e) {
			logger.error("Exception registering watcher", e);
			return;
		}		
		String absolutePath = path.toAbsolutePath().toString();

		// Calling getConfiguration here performs the initial load if nothing has loaded yet. The
		// file name is captured once, so only that name triggers reloads.
		String configurationFileName = Configuration.getConfiguration().getConfigurationFileName();
		String configurationFilePath = (absolutePath + File.separator + configurationFileName);

		logger.info("Now monitoring directory [ {} ] for configuration file changes.", absolutePath);
	
		while(true) {

			WatchKey key;
			
			try {
				key = watcher.take();
			} catch (InterruptedException e) {
				// Interruption is the only way out of the loop, and it leads to closing the
				// watcher below.
				break;
			}
						
			for (WatchEvent<?> event : key.pollEvents()) {

				if(event.context().toString().equals(configurationFileName)) {

					logger.info("Reloaded configuration information into memory from this file [ {} ] (Event:{} {})", configurationFilePath, event.kind(), event.context());

					try {
						Configuration.getConfiguration().reloadConfiguration();
					} catch (Exception e) {
						logger.error("Exception reloading configuration",e);
					}

				} else {
					logger.info("The configuration file was changed but is not currently selected for use [ {}{}{} ] (Event:{} {})", absolutePath, File.separator, event.context(), event.kind(), event.context());
				}
			}
			// Without reset the key stops queuing further events and the loop would block forever
			// on take.
			key.reset();
		}
		try {
			watcher.close();
		} catch (IOException e) {
			logger.error("Exception closing watcher", e);
		}
	}
}
