/*
 * Creates a temporary PostgreSQL cluster with initdb from the first version folder under
 * /usr/lib/postgresql and starts it on a free port with trust authentication. It then registers
 * the cluster as the "pg" connection and makes an items table with json and text array columns.
 * The tests read that table through DataManager; afterwards the connection pool is closed, the
 * server stopped and the folder removed. When the JVM runs as root, commands go through runuser as
 * postgres, since initdb will not run as root.
 */
package com.renranor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renranor.aardvark.DataUtils;
import com.renranor.data.filter.DataFilterContainsText;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A throwaway PostgreSQL cluster in a temporary folder, started from the machine's server
 * binaries (as the postgres user when run as root), reached through PostgresConnection.
 */
public class PostgresConnectionTest {
	private static File dir;
	private static String bin;
	private static boolean asRoot = "root".equals(System.getProperty("user.name"));

	private static void run(String... cmd) throws Exception {
		List<String> all = new ArrayList<>();
		if (asRoot) {
			all.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
		}
		all.addAll(Arrays.asList(cmd));
		Process p = new ProcessBuilder(all).inheritIO().start();
		// A non-zero exit fails the setup, with the full command line as the message.
		assertEquals(0, p.waitFor(), String.join(" ", all));
	}

	@BeforeAll
	static void startCluster() throws Exception {
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		bin = versions[0].getPath() + "/bin/";
		dir = Files.createTempDirectory("pgtest").toFile();
		if (asRoot) {
			// The folder must belong to postgres so that initdb, run under runuser, can write the
			// cluster there.
			new ProcessBuilder("chown", "postgres", dir.getPath()).start().waitFor();
		}
		int port;
		// Binding port 0 finds a free port; the socket is closed at once so the server can take
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		run(bin + "initdb", "-D", dir + "/data", "-U", "postgres", "--auth=trust");
		// -w waits until the server accepts connections, and -k puts its Unix socket in the
		// temporary folder.
		run(bin + "pg_ctl", "-D", dir + "/data", "-w", "-o", "-p " + port + " -k " + dir + " -c listen_addresses=localhost", "start");
		DataUtils.getDM().addDataConnection("pg", "postgresql", "localhost:" + port + "/postgres", "postgres", "", false);
		try (Connection c = ConnectionManager.INSTANCE.getActiveConnection("pg")) {
			c.createStatement().execute("create table items(id int, name text, doc json, tags text[]);"
					+ "insert into items values (1, 'Alpha Plant', '{\"a\": 1}', '{x,y}'), (2, 'Bravo', null, null)");
		}
	}

	@AfterAll
	static void stopCluster() throws Exception {
		// The pool is closed first so its open sessions are gone before the fast shutdown.
		ConnectionManager.INSTANCE.getConnectionInfo("pg").getDataSource().close();
		run(bin + "pg_ctl", "-D", dir + "/data", "-m", "fast", "stop");
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
	}

	@Test
	void postgresValuesComeBackPlain() {
		Map<String, Object> row = DataUtils.getDM().getResults("pg", "items", new String[] { "id", "doc", "tags" }, "id", 1, 10).get(0);
		// The json value comes back as its text and the text[] as a list of strings, not as driver
		// objects.
		assertEquals("{\"a\": 1}", row.get("doc"));
		assertEquals(Arrays.asList("x", "y"), row.get("tags"));
	}

	@Test
	void containsTextIgnoresCase() {
		// "ALP" matches only "Alpha Plant", showing the search ignores case; Bravo is left out.
		List<Map<String, Object>> rows = DataUtils.getDM().getResults("pg", new DataFilterContainsText("pg", "items", "name", "ALP"));
		assertEquals(1, rows.size());
		assertEquals(1, ((Number) rows.get(0).get("id")).intValue());
	}
}
