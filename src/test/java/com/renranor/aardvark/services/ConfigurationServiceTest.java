/*
 * Reads each client configuration endpoint as admin and compares it with the sample configuration,
 * then checks area access for anonymous sessions, the licence expiry, the index page and a page
 * layout that cannot fit. Any configuration a test loads lasts only until the AfterEach reload of
 * the sample.
 */
package com.renranor.aardvark.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.renranor.aardvark.TestServer;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationException;
import com.renranor.aardvark.config.Page;
import com.typesafe.config.ConfigFactory;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConfigurationServiceTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@AfterEach
	void restore() throws Exception {
		TestServer.reloadSample();
	}

	@Test
	void configurationForTheClient() throws Exception {
		TestServer s = TestServer.admin();
		assertEquals("Sample dashboards", s.json("/ws/conf/aconf").get("longName").asText());
		assertEquals("Questions about this site? Write to mailto:alpha@example.com.", s.json("/ws/conf/cconf").get("footerText").asText());
		assertEquals(2, s.json("/ws/conf/areas").size());
		assertEquals("Operations", s.json("/ws/conf/area/ops").get("displayName").asText());
		assertTrue(s.json("/ws/conf/area/children/ops").toString().contains("siteTable"));
		assertEquals("sites", s.json("/ws/conf/viz/ops/siteTable").get("dataSource").asText());
		JsonNode page = s.json("/ws/conf/page/ops/overview").get("visualizations");
		// Each detailItemHTMLClasses value is compared as a whole string, so the order of the
		// margin, width and push classes matters.
		assertEquals("box-margin-left box-width-1-3", page.get("siteList").get("detailItemHTMLClasses").asText());
		assertEquals("box-width-2-3 box-margin-right", page.get("outputChart").get("detailItemHTMLClasses").asText());
		assertEquals("box-margin-left box-width-1-2 box-push-1-2 box-margin-right", page.get("siteDetail").get("detailItemHTMLClasses").asText());
		assertEquals(5, s.json("/ws/conf/filters/ops/siteTable").get("standard").size());
		assertEquals("capacityColors", s.json("/ws/conf/colors").get(0).get("name").asText());
		assertEquals("capacitySizes", s.json("/ws/conf/sizes").get(0).get("name").asText());
		// The roles are compared as serialized JSON, so the order of the roles and of the fields
		// in each role is checked too.
		assertEquals("[{\"shortName\":\"admin\",\"displayName\":\"Administrator\"},{\"shortName\":\"analyst\",\"displayName\":\"Analyst\"}]",
				TestServer.MAPPER.writeValueAsString(s.json("/ws/conf/roles")));
	}

	@Test
	void areasOutsideTheSessionAreNotServed() throws Exception {
		TestServer anonymous = new TestServer();
		// Without a login, areas other than public answer 404, not 403.
		assertEquals(404, anonymous.get("/ws/conf/area/ops").statusCode());
		assertEquals(404, anonymous.get("/ws/conf/viz/ops/siteTable").statusCode());
		assertEquals(200, anonymous.get("/ws/conf/area/public").statusCode());
	}

	@Test
	void licencePeriod() throws Exception {
		TestServer s = new TestServer();
		String sample = TestServer.sampleText();
		// With an expiration date in the past, data requests fail with 403 while configuration
		// requests still answer 200.
		Configuration.getConfiguration().loadString(sample.replace("expirationDate = \"2027-12-31\"", "expirationDate = \"2020-01-01\""));
		assertEquals(403, s.get("/ws/list/public/publicSites").statusCode());
		assertEquals(200, s.get("/ws/conf/aconf").statusCode());
		// An expiration date two days ago still lets data through, unlike the 2020 date above.
		Configuration.getConfiguration().loadString(sample.replace("2027-12-31", LocalDate.now().minusDays(2).toString()));
		assertEquals(200, s.get("/ws/list/public/publicSites").statusCode());
	}

	@Test
	void indexPage() throws Exception {
		// The root path serves the HTML page to an anonymous client.
		assertTrue(new TestServer().get("/").body().contains("<html>"));
	}

	@Test
	void gridRowsThatOverflowAreConfigurationErrors() {
		// A half and two thirds add up to seven sixths, more than one row, so the Page constructor
		// must throw; the map is parsed directly and no server is needed.
		@SuppressWarnings("unchecked")
		Map<String, Object> conf = (Map<String, Object>) ConfigFactory.parseString(
				"shortName = p, visualizations = ["
				+ "{ name = a, title = A, type = static, navigable = false, layoutBehavior = \"1/2\" },"
				+ "{ name = b, title = B, type = static, navigable = false, layoutBehavior = \"2/3\" } ]").root().unwrapped();
		assertThrows(ConfigurationException.class, () -> new Page(conf));
	}
}
