/*
 * Runs the list, export, series, key-value and filter services against the sample data, mostly
 * through one viewer session created in BeforeAll. Filters are kept in that session on the server,
 * so the filter test posts an empty set afterwards to clear them. Tests that leave filters behind
 * use viewer sessions of their own, so totalCount in the other tests still counts all four sites.
 */
package com.renranor.aardvark.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.renranor.aardvark.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The list, export, series, key-value and filter services over HTTP, logged in with the area.
 */
public class DataServicesTest {
	/**
	 * Shared by all tests; filters posted through it change totalCount for every other test until
	 * they are cleared.
	 */
	private static TestServer s;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		s = TestServer.viewer();
	}

	private static int totalCount() throws Exception {
		return s.json("/ws/list/ops/siteTable").get("totalCount").asInt();
	}

	@Test
	void listPagedAndOrdered() throws Exception {
		// Page 2 of size 2 holds rows three and four by capacity, since only four rows exist and
		// get(0) must find one: Bravo Depot first, then a capacity of 50.
		JsonNode list = s.json("/ws/list/ops/siteTable?page=2&size=2&ordering=By%20capacity");
		assertEquals(4, list.get("totalCount").asInt());
		assertEquals("Bravo Depot", list.get("data").get(0).get("Name").asText());
		assertEquals("50", list.get("data").get(1).get("Capacity").asText());
		// With vals=true a row comes back as an array of values, not an object keyed by column.
		assertEquals("[\"1\",\"Alpha Plant\"]", s.json("/ws/list/ops/siteList?vals=true&size=1").get("data").get(0).toString());
		assertEquals(4, s.json("/ws/list/ops/siteMap").get("data").size());
	}

	@Test
	void exportAsCsv() throws Exception {
		// Export with size=1 gives the header and one row; a GET export works as well.
		String csv = s.postJson("/ws/list/ops/siteTable?export=true&size=1", "{}").body();
		assertEquals("ID,Name,Region,Capacity,Opened,Contact\n1,Alpha Plant,N,500,2015-03-01,alpha@example.com\n", csv);
		assertTrue(s.get("/ws/list/ops/siteTable?export=true&size=1").body().startsWith("ID,Name,"));
		TestServer own = TestServer.viewer();
		// A search matching nothing, in a session of its own, exports with 200 and an empty body,
		// not even a header line.
		own.postJson("/ws/filters/ops/siteTable", "{\"search\":{\"value\":\"none\",\"column\":{\"columnName\":\"name\"}}}");
		HttpResponse<String> none = own.postJson("/ws/list/ops/siteTable?export=true", "{}");
		assertEquals(200, none.statusCode());
		assertEquals("", none.body());
	}

	@Test
	void rowsByIdAndByText() throws Exception {
		assertEquals(2, s.json("/ws/list/ops/siteTable/N").get("data").size());
		// A fresh client with no session reads the public area, and the queryId request header is
		// echoed under headers.
		HttpRequest req = HttpRequest.newBuilder(URI.create(TestServer.base() + "/ws/list/public/publicSites/name/like/rav"))
				.header("queryId", "q7").build();
		JsonNode like = TestServer.MAPPER.readTree(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
		assertEquals("q7", like.get("headers").get("queryId").asText());
		assertEquals("Bravo Depot", like.get("data").get(0).get("name").asText());
		assertEquals(1, like.get("data").size());
	}

	@Test
	void chartSeries() throws Exception {
		assertEquals(6, s.json("/ws/series/ops/outputChart/1").get("data").size());
		JsonNode trend = s.json("/ws/series/ops/siteTrend/2/1");
		assertEquals("1", trend.get("meta").get("seriesid").asText());
		assertEquals("[4, 6, 5]", trend.get("data").findValues("reading").toString());
	}

	@Test
	void keyValueRecord() throws Exception {
		assertEquals("Alpha Plant", s.json("/ws/kvs/ops/siteDetail").get("data").get("Name").asText());
		JsonNode row = s.json("/ws/kvs/ops/siteDetail/3").get("data");
		// The key-value record formats Opened for display and gives Contact a mailto prefix.
		assertEquals("10 Jan 2021", row.get("Opened").asText());
		assertEquals("mailto:charlie@example.com", row.get("Contact").asText());
	}

	@Test
	void sessionFiltersAndOptions() throws Exception {
		String path = "/ws/filters/ops/siteTable";
		// activeOnly leaves three of the four sites; the empty post after it clears the filter for
		// the other tests sharing s.
		s.postJson(path, "{\"activeOnly\":{\"value\":\"true\"}}");
		assertEquals("true", s.json(path).get("activeOnly").get("value").asText());
		assertEquals(3, totalCount());
		s.postJson(path, "{}");
		assertEquals(2, s.json(path + "/category/enum").size());
		JsonNode south = s.json(path + "/categoryByRegion/S/enum");
		assertEquals(1, south.size());
		assertEquals("Power", south.get(0).get("name").asText());
	}

	@Test
	void eachFilterTypeNarrowsTheList() throws Exception {
		// Each case is a filter name, its JSON and the expected totalCount; each post sends a
		// whole filter set, so earlier cases do not narrow later ones, as capacity rising back to
		// 4 shows.
		String[][] cases = {
				{ "capacity", "{\"value\":\"100;1000\"}", "3" }, { "capacity", "{\"value\":\"0;1000\"}", "4" },
				{ "opened", "{\"min\":\"2016-01-01\",\"max\":\"2030-12-31\"}", "2" },
				{ "opened", "{\"min\":\"2000-01-01\",\"max\":\"2030-12-31\"}", "4" },
				{ "activeOnly", "{\"value\":\"false\"}", "4" },
				{ "search", "{\"value\":\"Plant\",\"column\":{\"columnName\":\"name\"}}", "1" },
				{ "category", "{\"PWR\":true}", "2" }, { "region", "[{\"code\":\"N\"}]", "2" },
				{ "categoryByRegion", "[{\"code\":\"STO\"}]", "2" }, { "regionTree", "{\"s\":{\"level\":0,\"key\":\"S\"}}", "2" } };
		TestServer own = TestServer.viewer();
		for (String[] c : cases) {
			own.postJson("/ws/filters/ops/siteTable", "{\"" + c[0] + "\":" + c[1] + "}");
			assertEquals(c[2], own.json("/ws/list/ops/siteTable").get("totalCount").asText(), c[0] + " " + c[1]);
		}
	}
}
