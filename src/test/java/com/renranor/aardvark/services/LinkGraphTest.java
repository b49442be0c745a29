/*
 * Queries the siteGraph link service with a shared viewer session and reduces each answer to its
 * node ids in order and its links as sorted source>target strings. A path names a node type, an id
 * and a depth. One test inserts a device row through the data manager and deletes it in finally,
 * and the restore and export tests post graph state back to the service.
 */
package com.renranor.aardvark.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The link graph over the sample's SQL tables: sites hold devices, devices hold sensors.
 */
public class LinkGraphTest {
	private static final String PATH = "/ws/link/ops/siteGraph";
	private static TestServer s;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		s = TestServer.viewer();
	}

	/**
	 * Keeps the server's node order, so the id assertions check order as well.
	 */
	public static List<String> ids(JsonNode graph) {
		List<String> ids = new ArrayList<>();
		graph.get("nodes").forEach(n -> ids.add(n.get("id").asText()));
		return ids;
	}

	public static List<String> links(JsonNode graph) {
		List<String> links = new ArrayList<>();
		graph.get("links").forEach(l -> links.add(l.get("sourceID").asText() + ">" + l.get("targetID").asText()));
		// Links are sorted so the assertions do not depend on the order the server lists them in.
		links.sort(null);
		return links;
	}

	@Test
	void graphToDepthTwo() throws Exception {
		JsonNode graph = s.json(PATH + "/site/1/2");
		// Depth 2 from site1 reaches its devices and their sensors; depth 1 below stops at the
		// devices.
		assertEquals(List.of("site1", "device11", "device12", "sensor101", "sensor102", "sensor103"), ids(graph));
		assertEquals(List.of("device11>sensor101", "device11>sensor102", "device12>sensor103", "site1>device11", "site1>device12"), links(graph));
		assertEquals("Alpha Plant", graph.get("nodes").get(0).get("title").asText());
		assertEquals("#3366cc", graph.get("nodes").get(0).get("color").asText());
		assertEquals(List.of("site1", "device11", "device12"), ids(s.json(PATH + "/site/1/1")));
	}

	@Test
	void noJoinValueMeansNoUpstreamNode() throws Exception {
		// device13 at depth 0 comes back alone; depth 1 from device14 reaches its site upward.
		assertEquals(List.of("device13"), ids(s.json(PATH + "/device/13/0")));
		assertEquals(List.of("device14", "site2"), ids(s.json(PATH + "/device/14/1")));
	}

	@Test
	void nodeWithoutText() throws Exception {
		// A device with a null name under site 3 gives a node whose nodeText is JSON null; finally
		// deletes the row by id.
		DataUtils.getDM().insert("sample", "devices", new String[] { "id", "name", "site_id" }, new Object[] { 15, null, 3 });
		try {
			JsonNode graph = s.json(PATH + "/site/3/1");
			assertEquals(List.of("site3", "device15"), ids(graph));
			assertTrue(graph.get("nodes").get(1).get("nodeText").isNull());
		} finally {
			DataUtils.getDM().delete("sample", "devices", "id", new Object[] { "15" });
		}
	}

	@Test
	void restore() throws Exception {
		// After expanding site1 and deleting device12, device12 is gone while sensor103 stays in
		// the graph.
		String ops = "{\"opsArray\":[{\"id\":\"site1\",\"op\":\"expand\",\"type\":\"site\",\"originalId\":\"1\"},"
				+ "{\"id\":\"device12\",\"op\":\"delete\",\"type\":\"device\",\"originalId\":\"12\"}]}";
		JsonNode graph = TestServer.MAPPER.readTree(s.postJson(PATH + "/restore", ops).body());
		assertEquals(List.of("site1", "device11", "sensor101", "sensor102", "sensor103"), ids(graph));
	}

	@Test
	void export() throws Exception {
		JsonNode graph = s.json(PATH + "/site/2/1");
		ArrayNode links = TestServer.MAPPER.createArrayNode();
		for (JsonNode l : graph.get("links")) {
			// Each link is copied and given an id and nested source and target objects made from
			// sourceID and targetID before the graph is posted to export.
			ObjectNode link = links.addObject().setAll((ObjectNode) l);
			link.put("id", l.get("sourceID").asText() + "-" + l.get("targetID").asText());
			link.putObject("source").put("id", l.get("sourceID").asText());
			link.putObject("target").put("id", l.get("targetID").asText());
		}
		ObjectNode body = TestServer.MAPPER.createObjectNode();
		body.set("nodes", graph.get("nodes"));
		body.set("links", links);
		String csv = s.postJson(PATH + "/export", body.toString()).body();
		assertTrue(csv.contains("Bravo Depot"), csv);
		assertTrue(csv.contains("Gauge D"), csv);
		assertTrue(csv.contains("has device14"), csv);
	}
}
