package com.renranor.aardvark.services;

import com.renranor.aardvark.config.AppLogger;
import com.renranor.aardvark.config.LoggingConfig;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one tab-separated audit line per data request, then always continues the chain. Logging
 * happens before the request is handled, so requests that later fail are still logged.
 */
public class DataRequestLoggingFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(DataRequestLoggingFilter.class);
	private static final Logger auditLogger = LoggerFactory.getLogger("com.renranor.aardvark.AuditLogger");
			
	/**
	 * Read once when the filter is constructed; later changes to the exclusions are not picked up.
	 */
	private final Set<String> excludedServices = DataRequestLoggingFilterExclusions.exclusions();
	private final String NULL_USER_PLACEHOLDER = "-";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("Initialized Data Request Logging Filter.");
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		//if it's not an HttpServletRequest, we can't work with it here.
		if (!(request instanceof HttpServletRequest)) {
			chain.doFilter(request, response);
			return;
		}
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		
		if(requestURLIsExcluded(httpRequest)) {
			chain.doFilter(request, response);
			return;
		}
		
		//if data request logging isn't enabled, we shouldn't log any data requests.
		Set<AppLogger.AuditLoggingType> enabledAuditLoggingTypes = LoggingConfig.getInstance().getEnabledAuditLoggingTypes();
		// Read on every request, after the URL exclusion check.
		if(!enabledAuditLoggingTypes.contains(AppLogger.AuditLoggingType.DATA_REQUEST)) {
			chain.doFilter(request, response);
			return;
		}
		
		//get the user (if the user has logged in).
		String user = retrieveUser(httpRequest);
		
		// This is the direct peer address, which is the proxy when one sits in front.
		String ip = request.getRemoteAddr();
		String urlAndQueryString = createUrlAndQueryString(httpRequest);
		
		//assemble the log string and write it to the log.
		auditLogger.info("DATA_REQUEST\t{}\t{}\t{}", user, ip, urlAndQueryString);
		
		// Every path through doFilter continues the chain exactly once.
		chain.doFilter(request, response);
	}
	
	private boolean requestURLIsExcluded(HttpServletRequest httpRequest) {
		//retrieve the portion of the URL from which we'll retrieve the excluded service name to check.
		String[] splitUrl = httpRequest.getRequestURL().toString().split("/"); //return in an array of segments
		if (splitUrl.length < 5) {
			return true; //no service name after the context path, so no data request
		}
		String portionToCheck = splitUrl[4]; //this is the service name (scheme, (empty), [host], [context path], [service name])
		
		//if that request URL can be found in the list of exclusions, we should not log it.
		return excludedServices.contains(portionToCheck);
	}
	
	/**
	 * getSession(false) never creates a session, so logging does not start one for anonymous
	 * requests.
	 */
	private String retrieveUser(HttpServletRequest httpRequest) {
		//Retrieve user from session
		HttpSession session = httpRequest.getSession(false); 
		//session will be null when no one has logged in; in that case, use the placeholder 
		//for the user part of the string.
		String user = NULL_USER_PLACEHOLDER;
		if(session != null && session.getAttribute("user") != null) {
			// The "user" attribute must be a String, or this cast throws ClassCastException.
			user = (String) session.getAttribute("user");
		}
		return user;
	}
	
	private String createUrlAndQueryString(HttpServletRequest httpRequest) {
		String url = httpRequest.getRequestURL().toString();
		String queryString = httpRequest.getQueryString();
		String urlAndQueryString = ""; //if both the url and the query string are present, we create this string by appending them.
		// An empty query string is treated as absent, so no bare "?" is appended.
		if(queryString != null && !queryString.isEmpty()) {
			urlAndQueryString = url + "?" + queryString;
		} else {
			//if no query string, use the base URL without appending any query parameters to it.
			urlAndQueryString = url;
		}
		return urlAndQueryString;
	}

	@Override
	public void destroy() {
	}
}
