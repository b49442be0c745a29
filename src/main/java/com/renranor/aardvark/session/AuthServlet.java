/*
 * Handles login and logout. doPost takes the user name with either a pre-hashed password (phash)
 * or a plain one for directory login (pwd), tries the configured authentication schemes in the
 * map's iteration order until one yields a session, and then requires at least one area and one
 * role unless the user holds the admin role. A database scheme compares the stored hash with phash
 * and loads areas and roles from two tables, while an LDAP scheme binds as the user, reads group
 * memberships and maps them to areas and roles. setSession stores the user, its id and the two
 * lists that AuthFilter later checks. doGet ends the session on /logout and then redirects to the
 * login page.
 */
package com.renranor.aardvark.session;

import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.config.AppConfig;
import com.renranor.aardvark.config.AppLogger;
import com.renranor.aardvark.config.AuthScheme;
import com.renranor.aardvark.config.ClientConfig;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.LoggingConfig;
import com.renranor.aardvark.services.ServiceUtils;
import com.renranor.data.DBCriteria;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterSingleValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(AuthServlet.class);
	/**
	 * Audit lines go to this named logger, tab-separated, and only when authentication auditing is
	 * enabled.
	 */
	private static final Logger auditLogger = LoggerFactory.getLogger("com.renranor.aardvark.AuditLogger");
	private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	private static final String LDAP_SECURITY = "simple";
	/**
	 * Argument 1 is the configured user attribute and argument 2 is the escaped user value.
	 */
	private static final String LDAP_SEARCH_FILTER_PREFIX = "(&(objectClass=person)(%1$s=%2$s))";
	private static final String LDAP_DN = "distinguishedName";
	private static final String LDAP_USERID = "objectSID";
	private static final String LDAP_DISPLAYNAME = "displayName";
	private static final String LDAP_USERNAME = "sAMAccountName";
	private static final String LDAP_MEMBEROF = "memberOf";
	/**
	 * Environment key that tells the JNDI LDAP provider which attributes to return as byte arrays
	 * rather than strings.
	 */
	private static final String LDAP_NAMING_BINARY_ATTR = "java.naming.ldap.attributes.binary";
	
	private static final String[] LDAP_RETURN_ATTRS = { LDAP_DN, LDAP_USERID, LDAP_DISPLAYNAME, LDAP_USERNAME, LDAP_MEMBEROF };
	private static final String USER_NO_ACCESS_MSG = "User does not have valid access.";
	private static final String USER_ACCESS_ERROR_MSG = "Authentication failed for user.";
	private static final String USERNAME_PWD_ERROR_MSG = "Username and Password are both required fields.";
	
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Read on each request, not cached in a field.
		boolean authAuditLogging = fetchAuthenticationLoggingConfiguration();
		String path = request.getServletPath();
		
		if (path.equals("/logout")) {
			// getSession() creates a session when none exists, so the user attribute may be null
			// here and the audit line then logs null.
			HttpSession session = request.getSession();
			String user = (String) session.getAttribute("user");
			
			if (authAuditLogging) {
				auditLogger.info("LOGOUT\t{}",user);
			}
			
			session.invalidate();
		}
		
		// Reached for every GET path, not only /logout.
		response.sendRedirect("/#/login");
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {		
		boolean authAuditLogging = fetchAuthenticationLoggingConfiguration();
		String checkUser = request.getParameter("user");
		String checkPwd = request.getParameter("phash");
		String location = request.getParameter("loc");
		String hashedPassword = null;
		String userID = null;
		HttpSession session = null;
		List<String> areas = new ArrayList<String>();
		List<String> roles = new ArrayList<String>();
		
		String checkLDAPPwd = request.getParameter("pwd");
		logger.info("Checking authentication for user {}", checkUser);
		
		//Check if the user sent username and password
		if(ConfigurationUtils.isNullOrEmpty(checkUser) || (ConfigurationUtils.isNullOrEmpty(checkPwd) && ConfigurationUtils.isNullOrEmpty(checkLDAPPwd)) ){
			failRequest(USERNAME_PWD_ERROR_MSG,checkUser,response);
			if(!ConfigurationUtils.isNullOrEmpty(checkUser)){
				if (authAuditLogging) auditLogger.info("LOGIN_ERR\t{}\tMissing password",checkUser);
			} else {
				if (authAuditLogging) auditLogger.info("LOGIN_ERR\t \tNull or empty username");
			}
			return;
		}
		
		// Check Authentication Schemes
		AppConfig appconfig = Configuration.getConfiguration().getAppConfig();
		// The loop stops at the first scheme that produced a session; keys other than database and
		// ldap match no case in the switch and are skipped.
		for (Map.Entry<String, AuthScheme> item : appconfig.getAuthSchemes().entrySet()) {
			if (session != null) {
				break;
			}
			AuthScheme authScheme = item.getValue();
			int timeout = authScheme.getAsAutoLogoffTimer();
			String dataConnectionName = authScheme.getAsDataConnectionName();
			DBFilter usernameFilter;
			
			switch (item.getKey()) {
			case "database":
				// Filter for a single DB User
				usernameFilter = new DataFilterSingleValue(dataConnectionName, authScheme.getAsUsersTable(), "username", DBCriteria.Criteria.eq, checkUser);
				Map<String, Object> resultUser = DataUtils.getDM().getSingleResult(dataConnectionName, usernameFilter);
				if (resultUser != null) {
					// If no row matches, hashedPassword stays null and the check below fails.
					hashedPassword = resultUser.get("password_hash").toString();
					userID = resultUser.get("id").toString();
				}

				// Check if passwords match
				if (!ConfigurationUtils.isNullOrEmpty(hashedPassword) && checkPwd != null
						&& MessageDigest.isEqual(hashedPassword.getBytes(StandardCharsets.UTF_8), checkPwd.getBytes(StandardCharsets.UTF_8))) {
					logger.info("User {} authenticated, creating session", checkUser);
					// Obtain areas and roles for authenticated user
					// Filter for areas the single DB User has access to
					String[] areaProperty = { "area_short_name" };
					DBFilter userAreaFilter = new DataFilterSingleValue(dataConnectionName, authScheme.getAsUserAreasTable(), "user_id", DBCriteria.Criteria.eq, userID,
							areaProperty);
					// Only unique values of area_short_name are returned for this user id, so
					// duplicate rows yield one area.
					List<Map<String, Object>> resultAreas = DataUtils.getDM().getUniqueResults(dataConnectionName, userAreaFilter, "area_short_name");
					for (Map<String, Object> row : resultAreas) {
						areas.add(row.get("area_short_name").toString());
					}
					// Filter for roles the single DB User has access to
					String[] roleProperty = { "role_name" };
					DBFilter userRoleFilter = new DataFilterSingleValue(dataConnectionName, authScheme.getAsUserRolesTable(), "user_id", DBCriteria.Criteria.eq, userID, roleProperty);
					List<Map<String, Object>> resultRoles = DataUtils.getDM().getUniqueResults(dataConnectionName, userRoleFilter, "role_name");
					for (Map<String, Object> row : resultRoles) {
						roles.add(row.get("role_name").toString());
					}
					// The same areas and roles lists filled above are stored in the session, so
					// the access check after the loop sees them.
					session = setSession(request, checkUser, userID, areas, roles, timeout);
				} else {
					logger.debug("Database authentication failed for user {}: username or password is incorrect", checkUser);
				}
				break;
			case "ldap":
				// ldapAuthenticate fills areas and roles in place and returns null on any failure,
				// which lets a later scheme be tried.
				session = ldapAuthenticate(request, authScheme, areas, roles);
				break;
			}
			
		}
		
		// Check if any authentication was successful
		if (session != null) {
			// LOGIN is written before the access check, so a user rejected below gets both a LOGIN
			// and a LOGIN_ERR line.
			if (authAuditLogging) auditLogger.info("LOGIN\t{}", checkUser);
			
			// Example: roles [admin] with no areas passes, while roles [viewer] with no areas
			// fails. contains is case-sensitive, unlike the role checks in AuthUtils.
			if((areas.size()==0 || roles.size()==0) && !roles.contains(AuthUtils.ADMIN_ROLE)) {
				if (authAuditLogging) auditLogger.info("LOGIN_ERR\t{}\t{}", checkUser, USER_NO_ACCESS_MSG);
				// If user does not have rights remove it from session
				session.invalidate();
				failRequest(USER_NO_ACCESS_MSG, checkUser, response);
			}else{
				ClientConfig clientConfig = Configuration.getConfiguration().getClientConfig();
				String landingPage = clientConfig.getLandingPage();
				if(landingPage==null) {
					landingPage="/menu";
				}
				// The requested loc wins unless it is empty or /login. Otherwise the configured
				// landing page is used, or /menu when none is set.
				if(location != null && !location.isEmpty() && !location.equals("/login")) {
					sendSuccess(location, response);
				}else{
					sendSuccess(landingPage, response);
				}
			}
		} else {
			if (authAuditLogging) auditLogger.info("LOGIN_ERR\t{}", checkUser);
			failRequest(USER_ACCESS_ERROR_MSG, checkUser, response);
		}
	}
	
	private HttpSession ldapAuthenticate(HttpServletRequest request, AuthScheme authScheme, List<String> areas, List<String> roles) {
		HttpSession session = null;
		String checkUser = request.getParameter("user");
		String checkLDAPPwd = request.getParameter("pwd");
		// Without a password the bind would be unauthenticated
		if (ConfigurationUtils.isNullOrEmpty(checkLDAPPwd)) {
			return null;
		}
		List<String> groupList = new ArrayList<String>();
		//Get LDAP configurations
		String searchBase = authScheme.getAsSearchBase();
		// Appended to the user name for the bind principal and, when userField is
		// userPrincipalName, for the search value as well.
		String ldapDomainKey = "@" + authScheme.getAsDomain();
		String ldapUrl = authScheme.getAsConnectionString();
		String userField = authScheme.getAsUserField();
		Hashtable<String, String> env = configureADEnv(checkUser, checkLDAPPwd, ldapDomainKey, ldapUrl);
		SearchControls sCtrl = configureSearchControls();
		// With userField sAMAccountName and user u1 the filter is
		// (&(objectClass=person)(sAMAccountName=u1)); with userPrincipalName the value becomes u1
		// followed by the domain key.
		String user = userField.equals("userPrincipalName") ? checkUser + ldapDomainKey : checkUser;
		String searchFilterUser = String.format(LDAP_SEARCH_FILTER_PREFIX, userField, escapeFilterValue(user));
		
		// Print filter pattern
		logger.debug("Search filter - {}", searchFilterUser);

		// Get user attributes
				
		DirContext ctx = null;
		try {
			// Creating the context performs the simple bind with the user's credentials, so a
			// wrong password raises NamingException here.
			ctx = new InitialDirContext(env); 
			NamingEnumeration<SearchResult> userResult = ctx.search(searchBase, searchFilterUser, sCtrl);
			//Extract groups
			if (userResult.hasMoreElements()) {
				SearchResult sr = userResult.next();
				Attributes attributes = sr.getAttributes();
				String distinguishedName = attributes.get(LDAP_DN).get().toString();
				logger.debug("DistinguishedName - {}", distinguishedName);
				groupList.add("");
				Attribute memberOf = attributes.get(LDAP_MEMBEROF);
				if (memberOf != null) {
					NamingEnumeration<?> entries = memberOf.getAll();
					while (entries.hasMore()) {
						String entry = entries.next()
								.toString();
						groupList.add(entry);
					}
					entries.close();
				}
			}
			userResult.close();
		} catch (NamingException e) {
			logger.debug("LDAP authentication failed for user {}. {}", checkUser, e);
			return null;
		} finally {
			// ctx stays null when the bind failed, so only an opened context is closed.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					logger.debug("Error closing LDAP context. {}", e);
				}
			}
		}	
		
		//Get roles and areas
		for (String group : groupList) {
			logger.trace("Checking roles and areas for group \"{}\"", group);
			for (AuthScheme.RoleMapping role : authScheme.getRoleMappings()) {
				// Groups are compared with exact, case-sensitive equality, so a mapping's group
				// must be written exactly as the directory returns it; a group matching several
				// mappings adds each of them.
				if (group.equals(role.getAuthGroup())) {
					roles.add(role.getShortName());
					logger.debug("Matched role {}" ,role.getShortName());
				}
			}
			
			for (AuthScheme.AreaMapping area : authScheme.getAreaMappings()) {
				if (group.equals(area.getAuthGroup())) {
					areas.add(area.getShortName());
					logger.debug("Matched area {}",area.getShortName());
				}
			}
		}

		// userID is null for directory logins, and the timeout comes from this scheme.
		session = setSession(request, checkUser, null, areas, roles, authScheme.getAsAutoLogoffTimer());
		return session;
	}
	
	// Escapes the LDAP filter special characters of a value
	private static String escapeFilterValue(String value) {
		// Example: a*(b) becomes a\2a\28b\29, with each special character replaced by a backslash
		// and its two-digit hex code, so these characters are matched literally instead of acting
		// as filter syntax.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private HttpSession setSession(HttpServletRequest request, String username, String userID, List<String> areas, List<String> roles, int timeout) {
		HttpSession session = null;
		// A session from before the login gets a new id, so an id known before the login is of no use after it
		if (request.getSession(false) != null) {
			request.changeSessionId();
		}
		session = request.getSession(true);
		// A timer of 30 gives 1800 seconds; a value of zero or less leaves the session without an
		// inactivity timeout.
		session.setMaxInactiveInterval(timeout * 60); //Convert minutes to seconds.
		session.setAttribute("user", username);
		session.setAttribute("userID", userID);
		session.setAttribute("areas", areas);
		session.setAttribute("roles", roles);
		return session;
	}
	
	private Hashtable<String, String> configureADEnv(String checkUser, String checkPwd, String ldapDomainKey, String ldapURL) {
		
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
		env.put(Context.SECURITY_AUTHENTICATION, LDAP_SECURITY);
		env.put(Context.PROVIDER_URL, ldapURL);
		// The bind principal is the user name plus the domain key, whatever attribute userField
		// names for the search.
		env.put(Context.SECURITY_PRINCIPAL, checkUser + ldapDomainKey);
		env.put(Context.SECURITY_CREDENTIALS, checkPwd);
		// objectSID is binary, so it is requested as a byte array.
		env.put(LDAP_NAMING_BINARY_ATTR, LDAP_USERID);
		// Referrals returned by the server are followed.
		env.put(Context.REFERRAL,"follow");
		return env;
	}
	
	private SearchControls configureSearchControls() {
		SearchControls sCtrl = new SearchControls();
		// Subtree scope searches everything below searchBase and returns only the five listed
		// attributes.
		sCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sCtrl.setReturningAttributes(LDAP_RETURN_ATTRS);
		return sCtrl;
	}
	
	private void failRequest(String outMsg, String checkUser, HttpServletResponse response) throws IOException, ServletException {
		logger.warn("Authentication failed for user {}!", checkUser);
		// Sends 401 with the message passed through ServiceUtils.toJSON; no content type is set
		// here.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.getWriter().write(ServiceUtils.toJSON(outMsg));	
	}
	
	private void sendSuccess(String loc, HttpServletResponse resp) throws IOException,	ServletException {
		resp.setStatus(HttpServletResponse.SC_OK);
		// The success body is the plain path for the client to go to next, not JSON.
		resp.getWriter().write(loc);
	}
	
	private boolean fetchAuthenticationLoggingConfiguration() {
		// Lookup auditLoggingType
		Set<AppLogger.AuditLoggingType> enabledAuditLoggingTypes = LoggingConfig.getInstance().getEnabledAuditLoggingTypes();
		if (enabledAuditLoggingTypes.contains(AppLogger.AuditLoggingType.AUTHENTICATION))
			return true;
		else
			return false;
	}
	
	
}
