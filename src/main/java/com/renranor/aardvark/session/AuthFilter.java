/*
 * Decides for each request whether it may continue down the filter chain, using the session that
 * the login servlet fills with a user name and lists of areas and roles. For a logged-in user,
 * doFilter maps the URI to an area name with getRequestedArea and checks it against the session
 * lists or the area's bypass flag, answering 401 when the check fails. Without a logged-in user,
 * only whitelisted URIs and /ws/ URIs whose area bypasses authentication pass, and everything else
 * gets 403.
 */
package com.renranor.aardvark.session;

import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.WebArea;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(AuthFilter.class);
	/**
	 * Fetched once when the filter instance is created, then used for the area bypass lookups on
	 * every request.
	 */
	private Configuration config = Configuration.getConfiguration();
	
	
	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		String uri = req.getRequestURI();
		logger.debug("Requested resource: {}",uri);
		
		// Passing false keeps the filter from creating a session for anonymous requests; only a
		// session holding a user attribute counts as logged in.
		HttpSession session = req.getSession(false);
		
		if (session!=null && session.getAttribute("user") != null) {
			boolean isAuthorized = false;
			String reqArea = getRequestedArea(uri);
			if(reqArea.equalsIgnoreCase(AuthUtils.LOGIN_AREA)){
				isAuthorized = true;
			}else if(reqArea.equalsIgnoreCase(AuthUtils.DEFAULT_AREA)){
				isAuthorized = true;
			}else if(reqArea.equalsIgnoreCase(AuthUtils.ADMIN_ROLE)){
				isAuthorized = AuthUtils.isAuthorizedForRole(session, reqArea);
			}else{
				// An area marked to bypass authentication is granted even when it is absent from
				// the user's area list.
				isAuthorized = AuthUtils.isAuthorizedForArea(session, reqArea) || isBypassArea(reqArea);
			}
			
			if (isAuthorized) {
				// The user name is put in a response header before the chain runs, so it is set
				// before any downstream output.
				String authUser = (String)session.getAttribute("user");
				if(!ConfigurationUtils.isNullOrEmpty(authUser)){
					((HttpServletResponse)response).setHeader("user", authUser);
				}
				chain.doFilter(request, response);
			} else {
				notAuthorized(response, HttpServletResponse.SC_UNAUTHORIZED);
			}
		} else if (AuthUtils.isWhiteListed(uri, config) || (uri.startsWith("/ws/") && isBypassArea(getRequestedArea(uri)))) {
			chain.doFilter(request, response);
		} else {
			notAuthorized(response, HttpServletResponse.SC_FORBIDDEN);
		}
	}
	
	/**
	 * Get the requested area based on the requested URI
	 * Returned area maps to the request path
	 * **NOTE** Expected URI structure
	 *  Data Services: /ws/aAA/bBB/dDD, where bBB is the requested area
	 *  Other Services: /ws/cCC/eEE/fFF, where cCC = (conf | users)
	 * 
	 * @param uri Requested URI
	 * @return Area String
	 */
	private String getRequestedArea(String uri){
		String retval = "";
		String sWork = "";
		
		// Login URIs are matched first, so they never reach the /ws/ parsing below.
		if(uri.startsWith("/core/login")){
			retval = AuthUtils.LOGIN_AREA;
		}else if(uri.startsWith("/ws/")){
			sWork = uri.substring(4);
			if(sWork.startsWith("conf/")){
				retval = AuthUtils.DEFAULT_AREA;
			}else if(sWork.startsWith("users/")){
				// This is a prefix match, so any path starting with users/all is treated as the
				// admin role.
				if(sWork.startsWith("users/all")){
					retval = AuthUtils.ADMIN_ROLE;
				}else{
					retval = AuthUtils.DEFAULT_AREA;
				}
			}else{
				// For /ws/data/sales/list, sWork is data/sales/list, this step gives sales/list
				// and the next gives sales; with no slash, as in /ws/foo, indexOf returns -1, so
				// the whole of foo is kept and returned.
				sWork = sWork.substring(sWork.indexOf("/") + 1); // this gets uri path = bBB/dDD
				retval = StringUtils.substringBefore(sWork, "/"); // this gets bBB
			}
		}else{
			retval = AuthUtils.DEFAULT_AREA;
		}
		
		
		return retval;
		
	}
	/**
	 * An area with bypassAuthentication set is open to every request.
	 */
	private boolean isBypassArea(String areaName) {
		WebArea area = config.getAreaByShortName(areaName);
		return area != null && area.isBypassAuthentication();
	}

	private void notAuthorized(ServletResponse sr, int statusCode) throws IOException {
		HttpServletResponse hsr = (HttpServletResponse) sr;
		hsr.setContentType("application/json");
		// The chain is not called after this, so the request ends with this JSON body.
		hsr.setStatus(statusCode);
		hsr.getWriter().write("{ \"message\": \"You are not authorized to access this resource.\"}");
	}
	
	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		logger.info("Initialized Auth Filter");
	}

}
