/*
 * Starts the server in this JVM once and gives each instance an HTTP client of its own for
 * requests to it. Every test class calls start in its BeforeAll, and the started flag keeps the
 * server from being started a second time. The base URL is rebuilt from the current
 * configuration's port on every request, so it follows a reloaded configuration. Each instance has
 * its own CookieManager, so a login on one instance gives only that instance the session cookie;
 * admin and viewer return instances that are already logged in.
 */
package com.renranor.aardvark;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renranor.aardvark.config.Configuration;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the server once for all tests, as Main joins it, from the sample configuration, and
 * sends requests to it with one cookie session per instance.
 */
public class TestServer {
	public static final String ADMIN_HASH = "8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918";
	public static final String VIEWER_HASH = "d35ca5051b82ffc326a3b0b6574a9a3161dee16b9478a199ee39cd803ce5b799";
	public static final ObjectMapper MAPPER = new ObjectMapper();
	private static boolean started = false;
	/**
	 * HTTP/1.1 is pinned, and this instance's CookieManager keeps whatever session cookie login
	 * sets.
	 */
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();

	/**
	 * Synchronized so that concurrent callers start the server once; started is set only after
	 * startServer returns, so a start that throws is tried again by the next caller.
	 */
	public static synchronized void start() throws Exception {
		if (!started) {
			Main.startServer(true);
			started = true;
		}
	}

	/** Loads the sample configuration again, after a test has changed it. */
	public static void reloadSample() throws Exception {
		Configuration.getConfiguration().loadString(sampleText());
	}

	public static String sampleText() throws Exception {
		return new String(Files.readAllBytes(Paths.get("configuration/application.conf")));
	}

	public static String base() {
		return "http://localhost:" + Configuration.getConfiguration().getAppConfig().getPort();
	}

	public HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** GETs a path and parses the JSON it answers. */
	public JsonNode json(String path) throws Exception {
		return MAPPER.readTree(get(path).body());
	}

	public HttpResponse<String> post(String path, String contentType, String body) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return client.send(req, HttpResponse.BodyHandlers.ofString());
	}

	public HttpResponse<String> delete(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base() + path)).DELETE().build(), HttpResponse.BodyHandlers.ofString());
	}

	public HttpResponse<String> postJson(String path, String json) throws Exception {
		return post(path, "application/json", json);
	}

	public HttpResponse<String> login(String user, String phash) throws Exception {
		// The form sends the hash itself as phash; loc is empty, and a successful login then
		// answers with /menu.
		return post("/login", "application/x-www-form-urlencoded", "user=" + user + "&phash=" + phash + "&loc=");
	}

	public static TestServer admin() throws Exception {
		TestServer s = new TestServer();
		s.login("admin", ADMIN_HASH);
		return s;
	}

	public static TestServer viewer() throws Exception {
		TestServer s = new TestServer();
		s.login("viewer", VIEWER_HASH);
		return s;
	}
}
