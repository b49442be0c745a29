/*
 * Checks the audit and main logs, reloading when the configuration file changes, and an encrypted
 * configuration read back in prod mode, all against the shared test server. Configuration changes
 * are undone by the AfterEach reload, while the file test also writes the sample back itself. The
 * prod test writes an encrypted copy, runs Main in a separate JVM on port 8086 that reads it, and
 * polls that server until it answers.
 */
package com.renranor.aardvark.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renranor.aardvark.Main;
import com.renranor.aardvark.TestServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Audit and main logs as configured, reloading the configuration file, and the encrypted
 * configuration read back by a server in prod mode.
 */
public class LoggingTest {
	// three bytes a character: some lie across two cipher blocks, and the text is more bytes than characters
	private static final String NON_ASCII_NAME = "サンプルのダッシュボードと運用状況概要";

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@AfterEach
	void restore() throws Exception {
		TestServer.reloadSample();
	}

	/**
	 * Uses a new client with no cookies, so the request is anonymous; the prod test passes the
	 * second server's address as base.
	 */
	private static String longName(String base) throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/ws/conf/aconf")).build(),
				HttpResponse.BodyHandlers.ofString());
		return TestServer.MAPPER.readTree(r.body()).get("longName").asText();
	}

	@Test
	void auditAndMainLogs() throws Exception {
		assertTrue(new String(Files.readAllBytes(Paths.get("logs/audit.log"))).contains("STARTUP\t"));
		Path dir = Files.createTempDirectory("logs");
		// Points the audit log, and the main log switched from console to file, into a temp dir,
		// so the assertions below read only what this test writes.
		Configuration.getConfiguration().loadString(TestServer.sampleText()
				.replace("filePattern = \"logs/audit\"", "filePattern = \"" + dir + "/audit\"")
				.replace("toConsole = true, toFile = false }", "toConsole = false, toFile = true, filePattern = \"" + dir + "/main\" }"));
		TestServer s = TestServer.viewer();
		s.get("/ws/list/ops/siteList?size=1");
		s.get("/ws/conf/aconf");
		assertEquals(404, s.get("/ws").statusCode());
		// A wrong hash from a separate session writes the LOGIN_ERR line without touching the
		// session held by s.
		new TestServer().login("viewer", "wrong");
		s.get("/logout");

		String audit = new String(Files.readAllBytes(dir.resolve("audit.log")));
		assertTrue(audit.contains("LOGIN\tviewer"), audit);
		assertTrue(audit.contains("DATA_REQUEST\tviewer\t127.0.0.1\t" + TestServer.base() + "/ws/list/ops/siteList?size=1"), audit);
		// Requests under the conf service are not logged as data requests, so no audit line
		// carries a /ws/conf/ URL.
		assertFalse(audit.contains("/ws/conf/"), audit);
		assertTrue(audit.contains("LOGIN_ERR\tviewer"), audit);
		assertTrue(audit.contains("LOGOUT\tviewer"), audit);
		String main = new String(Files.readAllBytes(dir.resolve("main.log")));
		assertTrue(main.contains("Checking authentication for user viewer"), main);
		assertFalse(main.contains("DATA_REQUEST"), main);
	}

	@Test
	void reloadWhenTheFileChanges() throws Exception {
		Path file = Paths.get("configuration/application.conf");
		String sample = TestServer.sampleText();
		Thread watcher = new ConfigurationWatcher();
		watcher.start();
		try {
			// Waits half a second after starting the watcher, then polls up to 100 times at 200
			// ms, about 20 s, for the reloaded name.
			Thread.sleep(500);
			Files.write(file, (sample + "\nappConfig.longName = \"Reloaded\"\n").getBytes());
			for (int i = 0; i < 100 && !longName(TestServer.base()).equals("Reloaded"); i++) {
				Thread.sleep(200);
			}
			assertEquals("Reloaded", longName(TestServer.base()));
		} finally {
			// Writes the sample back before the watcher is interrupted; join waits at most 30 s.
			Files.write(file, sample.getBytes());
			watcher.interrupt();
			watcher.join(30_000);
		}
	}

	@Test
	void encryptedConfigurationInProdMode() throws Exception {
		// The property is set only around encryptConfig and cleared in finally, even if encryption
		// throws.
		System.setProperty("build.encrypt.conf", "true");
		try {
			ConfigurationUtils.encryptConfig(TestServer.sampleText().replace("port = \"8085\"", "port = \"8086\"")
					.replace("Sample dashboards", NON_ASCII_NAME));
		} finally {
			System.clearProperty("build.encrypt.conf");
		}
		File encrypted = new File("configuration/a");
		assertFalse(new String(Files.readAllBytes(encrypted.toPath())).contains("appConfig"));
		String java = System.getProperty("java.home") + "/bin/java";
		Process prod = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Davk.conf.file=a", Main.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/prod-mode.log")).start();
		try {
			String name = null;
			// Up to 150 tries 200 ms apart; an IOException means the child server is not listening
			// yet.
			for (int i = 0; i < 150 && name == null; i++) {
				try {
					name = longName("http://localhost:8086");
				} catch (java.io.IOException notYet) {
					Thread.sleep(200);
				}
			}
			assertEquals(NON_ASCII_NAME, name);
		} finally {
			// Stops the child JVM and deletes the encrypted file even when the assertion fails.
			prod.destroy();
			prod.waitFor();
			encrypted.delete();
		}
	}
}
