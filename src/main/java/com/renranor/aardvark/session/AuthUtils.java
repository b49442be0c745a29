/*
 * Static checks shared by both filters: whether a session's role or area list contains a name,
 * ignoring case, and whether a URI is open without login.
 */
package com.renranor.aardvark.session;

import com.renranor.aardvark.config.Configuration;

import java.util.List;

import javax.servlet.http.HttpSession;

public class AuthUtils {
	
	public static String ADMIN_ROLE = "admin";
	public static String LOGIN_AREA = "login";
	/**
	 * Area name that AuthFilter grants to any logged-in user.
	 */
	public static String DEFAULT_AREA = "itsokreally";
	
	/**
	 * A missing or empty roles attribute gives false; the list is read as setSession stored it.
	 */
	public static boolean isAuthorizedForRole(HttpSession session, String reqRole) {
		List<String> roles = (List<String>) session.getAttribute("roles");
		if (roles != null && roles.size() > 0) {
			for (String r : roles) {
				if (r.equalsIgnoreCase(reqRole)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isAuthorizedForArea(HttpSession session, String reqArea) {
		List<String> areas = (List<String>) session.getAttribute("areas");
		if (areas != null && areas.size() > 0) {
			for (String a : areas) {
				if (a.equalsIgnoreCase(reqArea)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isWhiteListed(String uri, Configuration config) {
		// Exact paths are matched ignoring case, but prefixes are case-sensitive. The configured
		// CSS path counts only when the client is customized, and any URI ending in .js or .css
		// passes.
		if (uri.equalsIgnoreCase("/index.html") 
				|| uri.equalsIgnoreCase("/")
				|| uri.equalsIgnoreCase("/login")
				|| uri.equalsIgnoreCase("/logout")
				|| uri.startsWith("/ws/conf/")
				|| (config.getClientConfig().isCustomized() && uri.startsWith("/"+config.getClientConfig().getCssPath())) || uri.startsWith("/images/")
				|| uri.startsWith("/js/") || uri.startsWith("/css/") 
				|| uri.startsWith("/core/")
				|| uri.startsWith("/services/")
				|| uri.equalsIgnoreCase("/favicon.ico") || uri.endsWith(".js") || uri.endsWith(".css")) {
			return true;
		} else {
			return false;
		}

	}
}
