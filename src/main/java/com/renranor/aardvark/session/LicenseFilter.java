/*
 * Blocks requests when the application's license has expired and no grace period applies, letting
 * through only the URIs that AuthUtils whitelists; otherwise every request passes unchanged.
 * Blocked requests get a 403 with a JSON message, and the chain is not called for them.
 */
package com.renranor.aardvark.session;

import com.renranor.aardvark.config.AppConfig;
import com.renranor.aardvark.config.Configuration;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(LicenseFilter.class);
	/**
	 * Taken once at construction, while the expiry flags are read from it on each request.
	 */
	private Configuration config = Configuration.getConfiguration();

	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		AppConfig appConf = config.getAppConfig();
		// Example: an expired license still in its grace period passes everything, while an
		// expired license outside it blocks non-whitelisted URIs.
		if (appConf.getIsExpired() && !appConf.getIsGracePeriod()) {
			HttpServletRequest req = (HttpServletRequest)request;
			String uri = req.getRequestURI();
			if (AuthUtils.isWhiteListed(uri, config)) {
				chain.doFilter(request, response);
			} else {
				notLicensed(response, 403);
			}
		} else {
			chain.doFilter(request,response);
		}
		
	}
	
	private void notLicensed(ServletResponse sr, int statusCode) throws IOException {
		HttpServletResponse hsr = (HttpServletResponse) sr;
		hsr.setContentType("application/json");
		hsr.setStatus(statusCode);
		hsr.getWriter().write("{ \"message\": \"This resource is outside its configured license period.\"}");
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		logger.info("Initialized License Filter.");
	}

}
