/*
 * Starts an in-process Neo4j database holding two Site nodes, two Device nodes linked from the
 * first site by HAS, and one Note, then registers it as the "neo" connection. One test checks
 * counting, listing ordered by name, a text value containing braces, and the downstream lookup
 * along HAS. The other loads the sample configuration plus a linkGraph visualization over "neo"
 * and reads graphs through the web service. After all tests the sample configuration is reloaded
 * and the database closed.
 */
package com.renranor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.TestServer;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.LinkGraphLink;
import com.renranor.aardvark.config.LinkGraphNode;
import com.renranor.aardvark.services.LinkGraphTest;
import com.renranor.data.filter.DBFilter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

/**
 * A real Neo4j server in-process, reached over Bolt through the program's Neo4j connection.
 */
public class Neo4jConnectionTest {
	/**
	 * Built once before all tests and closed after them; both tests read the same graph.
	 */
	private static Neo4j neo4j;

	@BeforeAll
	static void startNeo4j() {
		// The HTTP server is turned off; the program reaches the database only through the Bolt
		// port read below.
		neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer()
				.withFixture("create (s:Site {id: '1', name: 'Alpha'}), (:Site {id: '2', name: 'Bravo'}),"
						+ " (s)-[:HAS]->(:Device {id: '12', name: 'Valve'}), (s)-[:HAS]->(:Device {id: '11', name: 'Pump'}),"
						+ " (:Note {id: 'n1', text: 'Pump {spare}'})")
				.build();
		// The harness picks the Bolt port, so the connection string is built from boltURI() rather
		// than a fixed port.
		DataUtils.getDM().addDataConnection("neo", "neo4j", "localhost:" + neo4j.boltURI().getPort(), "neo4j", "secret", false);
	}

	@AfterAll
	static void stopNeo4j() throws Exception {
		// Reloads the sample configuration that linkGraphOverNeo4j replaced, before the database
		// it pointed at is closed.
		TestServer.reloadSample();
		neo4j.close();
	}

	@Test
	void countListAndDownstreamOrder() throws Exception {
		DataManager dm = DataUtils.getDM();
		assertEquals(2, ((Number) dm.getResultCounts("neo", "Site").get(0).get("totalcount")).intValue());
		List<Map<String, Object>> sites = dm.getResults("neo", new DBFilter("neo", "Site"), "name", 1, 10);
		assertEquals("Alpha", sites.get(0).get("name"));
		assertEquals("Bravo", sites.get(1).get("name"));
		// No order column is given; the note's text holds braces, checking that such a value comes
		// back unchanged.
		List<Map<String, Object>> notes = dm.getResults("neo", new DBFilter("neo", "Note", new String[] { "id", "text" }), null, 1, 10);
		assertEquals("Pump {spare}", notes.get(0).get("text"));

		LinkGraphNode site = new LinkGraphNode(Map.of("type", "site", "dataSource", "Site", "idCol", "id", "maxPerNodePerType", 10), "test");
		LinkGraphLink has = new LinkGraphLink(Map.of("targetNodeType", "device", "joinCol", "HAS", "orderByCol", "name"));
		// From site 1 along HAS to Device nodes ordered by name, each row holding its node under
		// "n": Pump (id 11) comes before Valve (id 12), although Valve was created first.
		List<Map<String, Object>> rows = dm.getDownstreamEntities("neo", site, "1", has, "Device");
		assertEquals(List.of("Pump", "Valve"), rows.stream().map(r -> ((Map<?, ?>) r.get("n")).get("name")).collect(Collectors.toList()));
	}

	@Test
	void linkGraphOverNeo4j() throws Exception {
		TestServer.start();
		Configuration.getConfiguration().loadString(TestServer.sampleText()
				+ "appConfig.dataConnections += { dcName = neo, dcType = neo4j, dcConnectionString = \"localhost:"
				+ neo4j.boltURI().getPort() + "\", dcUser = neo4j, dcPassword = secret }\n"
				+ "areas += { shortName = graph, displayName = Graph, navigable = false, bypassAuthentication = true, visualizations = [\n"
				+ "{ name = neoGraph, title = Graph, type = linkGraph, navigable = true, dataConnectionName = neo, baseNodeType = site,"
				+ " downstreamOnly = false, nodes = [\n"
				+ "{ type = site, dataSource = Site, idCol = id, titleCol = name, maxPerNodePerType = 10,"
				+ " links = [ { targetNodeType = device, joinCol = HAS, orderByCol = name } ] },\n"
				+ "{ type = device, dataSource = Device, idCol = id, titleCol = name, maxPerNodePerType = 10 } ] } ] }");
		// Node ids join the node type and id value, and links read source>target; the two devices
		// follow the base site in name order.
		JsonNode graph = new TestServer().json("/ws/link/graph/neoGraph/site/1/1");
		assertEquals(List.of("site1", "device11", "device12"), LinkGraphTest.ids(graph));
		assertEquals(List.of("site1>device11", "site1>device12"), LinkGraphTest.links(graph));
		// Node 1 is device11, whose titleCol value is Pump.
		assertEquals("Pump", graph.get("nodes").get(1).get("title").asText());
		graph = new TestServer().json("/ws/link/graph/neoGraph/device/12/1");
		// With downstreamOnly = false, a request from device 12 also reaches site 1 back along the
		// HAS link.
		assertEquals(List.of("device12", "site1"), LinkGraphTest.ids(graph));
	}
}
