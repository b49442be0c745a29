/*
 * Exercises login, logout, session access rules, user administration and saved filter sets against
 * the shared server and the sample's users. Each TestServer is a separate cookie session, so a new
 * instance is used wherever a login must not touch another session. Tests that change the
 * configuration, such as the logoff timer or the ldap URL and type, rely on the AfterEach reload,
 * while userAdministration sets the admin and viewer passwords back to their sample hashes itself.
 */
package com.renranor.aardvark.session;

import static com.renranor.aardvark.TestServer.ADMIN_HASH;
import static com.renranor.aardvark.TestServer.VIEWER_HASH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renranor.aardvark.TestServer;
import com.renranor.aardvark.config.Configuration;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login, logout, access control, user administration and saved filter sets over HTTP, with the
 * sample configuration's database scheme (and an LDAP stand-in for the ldap scheme).
 */
public class AuthTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@AfterEach
	void restore() throws Exception {
		TestServer.reloadSample();
	}

	/**
	 * Looks a user up by name in the admin list and returns null when none matches, which the
	 * delete checks rely on.
	 */
	private static JsonNode userNamed(TestServer admin, String name) throws Exception {
		for (JsonNode u : admin.json("/ws/users/all")) {
			if (u.get("username").asText().equals(name)) {
				return u;
			}
		}
		return null;
	}

	@Test
	void databaseLogin() throws Exception {
		TestServer s = new TestServer();
		HttpResponse<String> r = s.login("admin", ADMIN_HASH);
		assertEquals(200, r.statusCode());
		// A successful login answers with the page to go to, which is /menu when loc is empty.
		assertEquals("/menu", r.body());
		assertEquals("true", s.get("/ws/users/isAdmin").body());
		assertTrue(s.get("/ws/conf/areas").body().contains("\"ops\""));

		assertEquals(401, new TestServer().login("admin", VIEWER_HASH).statusCode());
		assertEquals(401, new TestServer().login("nobody", VIEWER_HASH).statusCode());
		// An empty hash gives 401 with a JSON string message.
		r = new TestServer().login("admin", "");
		assertEquals(401, r.statusCode());
		assertEquals("\"Username and Password are both required fields.\"", r.body());
	}

	@Test
	void loginGivesANewSessionId() throws Exception {
		TestServer s = new TestServer();
		// If login sets no cookie, after falls back to before and the inequality fails, so login
		// must issue a new session cookie.
		String before = s.get("/ws/conf/areas").headers().firstValue("Set-Cookie").get();
		String after = s.login("viewer", VIEWER_HASH).headers().firstValue("Set-Cookie").orElse(before);
		assertNotEquals(before, after);
		assertEquals(200, s.get("/ws/list/ops/siteList").statusCode());
	}

	@Test
	void logout() throws Exception {
		TestServer s = TestServer.viewer();
		assertEquals(200, s.get("/ws/list/ops/siteList").statusCode());
		HttpResponse<String> r = s.get("/logout");
		assertEquals(302, r.statusCode());
		// Logout redirects to the login route, and the same session then gets 403 for area data.
		assertTrue(r.headers().firstValue("Location").get().endsWith("/#/login"));
		assertEquals(403, s.get("/ws/list/ops/siteList").statusCode());
	}

	@Test
	void autoLogoffAfterARequest() throws Exception {
		// Sleeps 70 s with the logoff timer lowered from 30 to 1, so the next request finds the
		// session logged off.
		Configuration.getConfiguration().loadString(TestServer.sampleText().replace("asAutoLogoffTimer = 30", "asAutoLogoffTimer = 1"));
		TestServer s = TestServer.viewer();
		assertEquals(200, s.get("/ws/list/ops/siteList").statusCode());
		Thread.sleep(70_000);
		assertEquals(403, s.get("/ws/list/ops/siteList").statusCode());
	}

	@Test
	void ldapLogin() throws Exception {
		// LdapStandIn takes lee and s3cret, and its url replaces the sample's ldap address; the
		// scheme name is also switched to upper case.
		LdapStandIn ldap = new LdapStandIn("lee", "s3cret");
		try {
			Configuration.getConfiguration().loadString(TestServer.sampleText().replace("ldap://localhost:10389", ldap.url())
					.replace("asType = \"ldap\"", "asType = \"LDAP\""));
			TestServer s = new TestServer();
			// This scheme takes the plain password as pwd, and the loc /dash comes back as the
			// body.
			HttpResponse<String> r = s.post("/login", "application/x-www-form-urlencoded", "user=lee&pwd=s3cret&loc=/dash");
			assertEquals("/dash", r.body());
			assertEquals(200, s.get("/ws/list/ops/siteList").statusCode());
			assertEquals("false", s.get("/ws/users/isAdmin").body());
			r = new TestServer().post("/login", "application/x-www-form-urlencoded", "user=lee&pwd=wrong&loc=");
			assertEquals(401, r.statusCode());
		} finally {
			ldap.stop();
		}
	}

	@Test
	void accessControl() throws Exception {
		TestServer anonymous = new TestServer();
		assertEquals(403, anonymous.get("/ws/list/ops/siteList").statusCode());
		assertEquals(200, anonymous.get("/ws/list/public/publicSites").statusCode());
		TestServer viewer = TestServer.viewer();
		// A logged-in viewer gets 401 for an area it lacks and for the admin-only user list, where
		// an anonymous session gets 403.
		assertEquals(401, viewer.get("/ws/list/other/siteList").statusCode());
		assertEquals(401, viewer.get("/ws/users/all").statusCode());
		assertEquals(200, viewer.get("/ws/list/public/publicSites").statusCode());
		// The response names the logged-in user in a user header.
		assertEquals("viewer", viewer.get("/ws/list/ops/siteList").headers().firstValue("user").get());
	}

	@Test
	void userAdministration() throws Exception {
		TestServer admin = TestServer.admin();
		admin.postJson("/ws/users/post", "{\"action\":\"newUser\",\"userName\":\"temp\",\"pwdHash\":\"h1\",\"firstName\":\"Tem\","
				+ "\"lastName\":\"Porary\",\"email\":\"t@example.com\",\"areas\":[\"ops\"],\"roles\":[\"analyst\"]}");
		// A user with no areas is created but cannot log in.
		admin.postJson("/ws/users/post", "{\"action\":\"newUser\",\"userName\":\"noarea\",\"pwdHash\":\"h0\",\"areas\":[],\"roles\":[]}");
		assertEquals("\"User does not have valid access.\"", new TestServer().login("noarea", "h0").body());
		JsonNode temp = userNamed(admin, "temp");
		String id = temp.get("id").asText();
		assertEquals("true", temp.get("areaData").get(0).get("authorized").asText());

		((ObjectNode) temp).put("firstName", "Changed");
		((ObjectNode) temp.get("areaData").get(0)).put("authorized", "false");
		// manageUsers takes the ids to change and the users' JSON as the list returned it, with
		// the edits applied.
		admin.postJson("/ws/users/post", "{\"action\":\"manageUsers\",\"ids\":[\"" + id + "\"],\"users\":[" + temp + "]}");
		temp = userNamed(admin, "temp");
		assertEquals("Changed", temp.get("firstName").asText());
		assertEquals("false", temp.get("areaData").get(0).get("authorized").asText());

		// an admin resets two users at once, then the viewer resets its own password only
		admin.postJson("/ws/users/post", "{\"action\":\"resetPass\",\"users\":[\"" + id + "\",\"2\"],\"newPass\":\"h2\"}");
		// User 2 is the viewer, whose hash is now h2.
		assertEquals(200, new TestServer().login("viewer", "h2").statusCode());
		TestServer viewer = new TestServer();
		viewer.login("viewer", "h2");
		// A delete sent by the viewer has no effect, so temp is still listed.
		viewer.postJson("/ws/users/post", "{\"action\":\"delete\",\"users\":[\"" + id + "\"]}");
		assertTrue(userNamed(admin, "temp") != null);
		// The viewer names user 1, the admin, but only the viewer's own hash changes: both sample
		// hashes log in afterwards.
		viewer.postJson("/ws/users/post", "{\"action\":\"resetPass\",\"users\":[\"1\"],\"newPass\":\"" + VIEWER_HASH + "\"}");
		assertEquals(200, new TestServer().login("viewer", VIEWER_HASH).statusCode());
		assertEquals(200, new TestServer().login("admin", ADMIN_HASH).statusCode());
		// current names the logged-in user; the admin's hash goes to h3 and is then set back.
		admin.postJson("/ws/users/post", "{\"action\":\"resetPass\",\"users\":[\"current\"],\"newPass\":\"h3\"}");
		assertEquals(200, new TestServer().login("admin", "h3").statusCode());
		admin.postJson("/ws/users/post", "{\"action\":\"resetPass\",\"users\":[\"current\"],\"newPass\":\"" + ADMIN_HASH + "\"}");

		// Deleting user 1, the admin itself, is refused with this message.
		assertEquals("You cannot delete your own user. The database has not been updated.",
				admin.postJson("/ws/users/post", "{\"action\":\"delete\",\"users\":[\"1\"]}").body());
		String noarea = userNamed(admin, "noarea").get("id").asText();
		admin.postJson("/ws/users/post", "{\"action\":\"delete\",\"users\":[\"" + id + "\",\"" + noarea + "\"]}");
		assertEquals(null, userNamed(admin, "temp"));
		assertEquals(null, userNamed(admin, "noarea"));
	}

	@Test
	void savedFilterSets() throws Exception {
		TestServer s = TestServer.viewer();
		String path = "/ws/filters/ops/siteTable";
		// Saving answers 201, and the set is then listed under the name given in the path.
		assertEquals(201, s.postJson(path + "/save/mine", "{\"activeOnly\":{\"value\":\"true\"}}").statusCode());
		JsonNode saved = s.json(path + "/saved").get(0);
		assertEquals("mine", saved.get("filterSetName").asText());
		String id = saved.get("id").asText();

		// Retrieving makes the saved set the session's current filters.
		assertEquals(200, s.get(path + "/retrieve/" + id).statusCode());
		assertEquals("true", s.json(path).get("activeOnly").get("value").asText());
		assertEquals(200, s.get(path + "/rename/" + id + "/ours").statusCode());
		assertEquals("ours", s.json(path + "/saved").get(0).get("filterSetName").asText());
		// Deleting needs both the filterSetIdHash from the listing and the id.
		assertEquals(200, s.delete(path + "/delete/" + saved.get("filterSetIdHash").asText() + "/" + id).statusCode());
		assertEquals(0, s.json(path + "/saved").size());
	}
}
