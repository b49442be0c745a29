/*
 * Runs an in-memory LDAP directory on a system-chosen port, holding a base domain entry and one
 * person entry for the given user and password. A simple bind whose name is the user@domain
 * principal is rewritten into a bind against that person's DN, so the stored userPassword decides
 * whether it succeeds. The constructor builds and starts the server, url() gives the address to
 * connect to, and stop() ends it.
 */
package com.renranor.aardvark.session;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Stand-in for an Active Directory server (a sign-in service, not rebuilt here): an in-memory LDAP
 * server holding one person entry with the attributes that AuthServlet reads, and accepting the
 * Active Directory style bind as user@domain for that person's real password.
 */
public class LdapStandIn {
	public static final String BASE = "dc=example,dc=com";
	public static final String GROUP = "cn=analysts,ou=groups,dc=example,dc=com";
	private final InMemoryDirectoryServer server;

	public LdapStandIn(String user, String password) throws Exception {
		String dn = "cn=" + user + "," + BASE;
		String principal = user + "@example.com";
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// Schema checking is turned off so the person entry can carry attributes such as
		// sAMAccountName and memberOf that the standard schema would reject.
		config.setSchema(null);
		// Port 0 lets the system pick a free port, which url() reads back once the server is
		// listening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest bind = request.getRequest();
				// Only binds naming the principal, compared without case, are rewritten; any other
				// bind, a direct DN bind included, passes through unchanged.
				if (bind.getBindDN().equalsIgnoreCase(principal)) {
					request.setRequest(new SimpleBindRequest(dn, bind.getPassword().getValue()));
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: domain", "dc: example");
		// memberOf names GROUP, but no group entry is added; the attribute is plain text on the
		// person.
		server.add("dn: " + dn, "objectClass: person", "cn: " + user, "sn: " + user, "distinguishedName: " + dn,
				"sAMAccountName: " + user, "userPrincipalName: " + principal, "memberOf: " + GROUP, "userPassword: " + password);
		server.startListening();
	}

	public String url() {
		return "ldap://localhost:" + server.getListenPort();
	}

	public void stop() {
		server.shutDown(true);
	}
}
