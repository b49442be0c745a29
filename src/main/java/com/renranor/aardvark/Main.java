package com.renranor.aardvark;

import com.renranor.aardvark.config.AppLogger;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationWatcher;
import com.renranor.aardvark.config.LoggingConfig;
import com.renranor.aardvark.services.DataRequestLoggingFilter;
import com.renranor.aardvark.session.AuthFilter;
import com.renranor.aardvark.session.AuthServlet;
import com.renranor.aardvark.session.LicenseFilter;
import com.renranor.aardvark.web.StaticServlet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletRegistration;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.servlet.WebappContext;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point that builds the servlet context, registers servlets and filters, and runs the
 * Grizzly server.
 */
public class Main {
	/**
	 * Read during class initialization, so the configuration must load before Main is touched. The
	 * service URIs below are built from it.
	 */
	private static String port = Configuration.getConfiguration().getAppConfig().getPort();
	private static final Logger logger = LoggerFactory.getLogger(Main.class);
	private static final Logger auditLogger = LoggerFactory.getLogger("com.renranor.aardvark.AuditLogger");
	private static String servicePath = "/ws/";
	
	// Base URI the Grizzly HTTP server will listen on
	private static String buildServiceURI(String host) {
		return "http://" + host + ":" + port + servicePath;
	}
	
	// Service URIs for normal and test runs
	public static final String BASE_SERVICE_URI = buildServiceURI("0.0.0.0");
	/**
	 * Binds only to localhost for test runs, while BASE_SERVICE_URI binds to every interface.
	 */
	public static final String TEST_SERVICE_URI = buildServiceURI("localhost");
	public static final String CUSTOMIZATION_DIRECTORY = "/customization/";
	
	/**
	 * Builds and deploys the web app on a new server. Filters and servlets must be added before
	 * deploy for the mappings to take effect.
	 */
	public static HttpServer startServer(boolean test) throws URISyntaxException {
		
		Configuration config = Configuration.getConfiguration();
	       
        WebappContext wac = new WebappContext("AARDVARK");
		final URI baseUri;
		if(test == true)	{
			baseUri = URI.create(TEST_SERVICE_URI);
		} else {
			baseUri = URI.create(BASE_SERVICE_URI);
		}
		
        // Initialize Grizzly server
        HttpServer server;       
        server = GrizzlyHttpServerFactory.createHttpServer(baseUri);
        logger.info("Initializing Grizzly Server.");
       		        
        // Create the Jersey Servlet that we will map web services to
		ServletRegistration servReg = wac.addServlet("Jersey", new ServletContainer());
		// Must agree with servicePath so Jersey resources sit under the server's base URI.
		servReg.addMapping("/ws/*");
		servReg.setInitParameter("jersey.config.server.provider.packages", "com.renranor.aardvark.services");
	
	
		 //configure configurable docroots. First search in the default webapp location in the package
		 List<String> docRoots = new ArrayList<String>();
		 // Packaged web content is listed first, and any customization folder is added after it.
		 docRoots.add("/web");
		 //if a custom CSS was specified, include the root folder to load the CSS from
		 String sCustomPath = config.getClientConfig().getCssPath();
		 if (sCustomPath != null && sCustomPath.length() > 0){ 
			 docRoots.add(CUSTOMIZATION_DIRECTORY + sCustomPath);
		 }
		 StaticServlet stat = new StaticServlet(docRoots, config.getAppConfig().getEnableCaching(), wac);
	     ServletRegistration staticReg = wac.addServlet("Static", stat);
	     staticReg.addMapping("/");
	
		// Add a filter to hit the license validation routine on all requests
		FilterRegistration licenseFilter;
		licenseFilter = wac.addFilter("LicenseFilter", new LicenseFilter());
		// Registered before AuthFilter, so the license check is listed first and applies to every
		// path and dispatch type.
		licenseFilter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
		
		// Initialize AuthServlet and AuthFilter
		if (config.getAppConfig().getEnableAuthentication()) {
			ServletRegistration authReg = wac.addServlet("Auth", new AuthServlet());
			authReg.addMapping("/login");
			authReg.addMapping("/logout");
			// Add a filter to hit the authfilter on all requests
			FilterRegistration authFilter;
			authFilter = wac.addFilter("AuthFilter", new AuthFilter());
			// Only added when authentication is enabled; with it off, requests get no auth check.
			authFilter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
		}
		
		// Add DataRequestLoggingFilter on the web service requests
		FilterRegistration dataRequestLoggingFilter = wac.addFilter("DataRequestLoggingFilter", new DataRequestLoggingFilter());
		// Data request logging covers only web service calls, not static files or login.
		dataRequestLoggingFilter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/ws/*");
		
        wac.deploy(server);
        
        
        Set<AppLogger.AuditLoggingType> enabledAuditLoggingTypes = LoggingConfig.getInstance().getEnabledAuditLoggingTypes();
        if(enabledAuditLoggingTypes.contains(AppLogger.AuditLoggingType.APPLICATION)) {
        	// Logged only when APPLICATION audit logging is enabled.
        	auditLogger.info("STARTUP\t ");
        }        
        return server;
        
	}
	
    /**
     * Main method.
     * @param args
     * @throws IOException
     * @throws URISyntaxException
     * @throws SQLException
     */
    public static void main(String[] args) throws IOException, URISyntaxException, SQLException  {
    	
     new Main().doMain(args);

    }
    
    /**
     * Start the HTTP server, add a shutdown hook
     * and block until signalled to terminate.
     * @param args
     * @throws URISyntaxException
     * @throws SQLException
     */
    public void doMain(String[] args) throws URISyntaxException, SQLException {
    	
        // Config reload watching is opt-in through the avk.conf.reload system property, which
        // defaults to off.
        if (Boolean.parseBoolean(System.getProperty("avk.conf.reload", "false"))) {
        	Thread t = new ConfigurationWatcher();
        	t.start();
        }
        
        HttpServer server = startServer(false);
        
        
        //initialize the data manager now, along with all connections so if there is an issue with the database
        //the service will not start
        DataUtils.getDM();

    	Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
    	    @Override
    	    public void run() {
                logger.info("Shutting down Grizzly HTTP server.");
                
                Set<AppLogger.AuditLoggingType> enabledAuditLoggingTypes = LoggingConfig.getInstance().getEnabledAuditLoggingTypes();
                if(enabledAuditLoggingTypes.contains(AppLogger.AuditLoggingType.APPLICATION)) {
                	auditLogger.info("SHUTDOWN\t ");
                }
                
    			// Stops the server immediately without waiting for in-flight requests.
    			server.shutdownNow();
    	    }
    	}, "shutdownHook"));
    	
		try {
			server.start();
	        logger.info("Now listening on port {}. Press CTRL^C to exit...", port);
	        // Joining the current thread never returns, so main blocks until the JVM exits, and
	        // shutdown then runs the hook.
	        Thread.currentThread().join();
		}
		catch(Exception e) {
			logger.error("There was an error while starting the Grizzly HTTP server.", e);
		}


    }
}
