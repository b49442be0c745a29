/*
 * Serves read-only JSON views of the shared Configuration under /conf/: app and client settings,
 * color and size ranges, user roles, and web areas with their visualizations, pages and filters.
 * Each handler reads from the configuration, serializes the result with ServiceUtils.toJSON, and
 * returns 200, or 404 with a plain-text message when a named item is absent. When the app config
 * enables authentication, area-based endpoints pass through getPermittedArea or getAreasToExpose,
 * which match area short names against the "areas" list held in the HTTP session and also admit
 * areas flagged bypassAuthentication. Color, size, role and app/client config endpoints apply no
 * such check.
 */
package com.renranor.aardvark.services;

import com.renranor.aardvark.config.AppConfig;
import com.renranor.aardvark.config.ClientConfig;
import com.renranor.aardvark.config.ColorRange;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.Filter;
import com.renranor.aardvark.config.Page;
import com.renranor.aardvark.config.SizeRange;
import com.renranor.aardvark.config.UserRole;
import com.renranor.aardvark.config.Visualization;
import com.renranor.aardvark.config.WebArea;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/conf/")
public class ConfigurationService {
	public static final String PATH = "/conf/";
	private Configuration config;  //singleton
	
	/**
	 * Injected per request by the JAX-RS runtime; it is read only when authentication is enabled,
	 * to reach the session's "areas" attribute.
	 */
	@Context
	private HttpServletRequest request;

	public ConfigurationService() {
		// The configuration is captured once per resource instance, and every handler below reads
		// through this reference rather than calling getConfiguration again.
		config = Configuration.getConfiguration();
	}

	@GET
	@Produces("application/json")
	@Path("aconf")
	public Response getAppConfig() throws IOException, JsonProcessingException {
		AppConfig conf = config.getAppConfig();
		return Response.ok(ServiceUtils.toJSON(conf)).build();
	}

	@GET
	@Produces("application/json")
	@Path("cconf")
	public Response getClientConfig() throws IOException, JsonProcessingException {
		ClientConfig conf = config.getClientConfig();
		return Response.ok(ServiceUtils.toJSON(conf)).build();
	}

	@GET
	@Produces("application/json")
	@Path("areas")
	public Response getNavigableAreas() throws IOException, JsonProcessingException {
		List<WebArea> allAreas = config.getNavigableAreas();
		List<WebArea> areasToExpose;
		
		if(config.getAppConfig().getEnableAuthentication()) {
			//Only expose the areas to which the user has permission from the session variable.
			HttpSession session = request.getSession();
			// request.getSession() creates a session if none exists, so an anonymous caller gets
			// an empty session and a null attribute; getAreasToExpose then treats that as no
			// permitted areas, leaving only bypass areas.
			List<String> areaListFromSession = (ArrayList<String>) session.getAttribute("areas");
			areasToExpose = getAreasToExpose(allAreas, areaListFromSession);
		} else {
			// With authentication off, the full configured list is serialized unchanged.
			areasToExpose = allAreas;
		}
		
		return Response.ok(ServiceUtils.toJSON(areasToExpose)).build();
	}
	
	@GET
	@Produces("application/json")
	@Path("colors")
	public Response getColorRanges() throws IOException, JsonProcessingException {
		List<ColorRange> allColorRanges = config.getColorRanges();
		return Response.ok(ServiceUtils.toJSON(allColorRanges)).build();
	}

	@GET
	@Produces("application/json")
	@Path("sizes")
	public Response getSizeRanges() throws IOException, JsonProcessingException {
		List<SizeRange> allSizeRanges = config.getSizeRanges();
		return Response.ok(ServiceUtils.toJSON(allSizeRanges)).build();
	}

	@GET
	@Produces("application/json")
	@Path("roles")
	public Response getUserRoles() throws IOException, JsonProcessingException {
		List<UserRole> allRoles = config.getUserRoles();
		return Response.ok(ServiceUtils.toJSON(allRoles)).build();
	}
	
	/**
	 * Keeps the order of allAreas. Example: allAreas [a, b(bypass), c] with session ["c", "c"]
	 * gives the set {c} and returns [b, c]; a is dropped because it is neither listed nor
	 * bypassed.
	 */
	public List<WebArea> getAreasToExpose(List<WebArea> allAreas, List<String> areaListFromSession) {
		//Filter out any areas which are not in the areaListFromSession and which DO NOT have the "bypassAuthentication" value set to true, 
		//to ensure that only permitted areas are returned.
		Set<String> permittedAreasFromSession = null;
		if(areaListFromSession != null) {
			permittedAreasFromSession = new HashSet<String>(areaListFromSession);
		} else {
			permittedAreasFromSession = new HashSet<String>(); //to prevent an NPE
		}
		
		List<WebArea> areasToExpose = new ArrayList<WebArea>();				
		for(WebArea wa : allAreas) {
			if(permittedAreasFromSession.contains(wa.getShortName()) || wa.isBypassAuthentication() == true) {
				areasToExpose.add(wa);
			}
		}
		
		return areasToExpose;
	}

	/**
	 * The area of that name, or null when authentication is enabled and the session may not see it.
	 */
	private WebArea getPermittedArea(String areaName) {
		// An unknown short name yields null here, which callers report as a 404 for the area.
		WebArea area = config.getAreaByShortName(areaName);
		if(area != null && config.getAppConfig().getEnableAuthentication()) {
			List<String> areaListFromSession = (ArrayList<String>) request.getSession().getAttribute("areas");
			// Running the single area through the same list filter applies one rule (session
			// membership or bypass flag) to both the list and single-area endpoints; a forbidden
			// area returns null and so looks exactly like a missing one to the caller.
			if(getAreasToExpose(Collections.singletonList(area), areaListFromSession).isEmpty()) {
				return null;
			}
		}
		return area;
	}

	@GET
	@Produces("application/json")
	@Path("area/{areaName}")
	public Response getAreaByName(@PathParam("areaName") String areaName) throws IOException, JsonProcessingException {
		WebArea area = getPermittedArea(areaName);
		if (area != null) {
			return Response.ok(ServiceUtils.toJSON(area)).build();
		} else {
			return Response.status(Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
		}
	}
	
	@GET
	@Produces("application/json")
	@Path("area/children/{areaName}")
	public Response getNavigableChildren(@PathParam("areaName") String areaName) throws IOException, JsonProcessingException {
		// Each navigable child becomes a map of name, title and type; visualizations are added
		// before pages, and order within each group follows the iteration order of the area's
		// maps.
		List<Map<String, String>> children = new ArrayList<>();
		WebArea area = getPermittedArea(areaName);
		if (area != null) {
			for(Entry<String, Visualization> e : area.getVisualizations().entrySet()) {
				if(e.getValue().isNavigable()) {
					Map<String, String> mapEntry = new HashMap<>();
					mapEntry.put("name", e.getValue().getName());
					mapEntry.put("title", e.getValue().getTitle());
					mapEntry.put("type", e.getValue().getType().toString());
					children.add(mapEntry);
				}
			}
			
			for(Entry<String, Page> e : area.getPages().entrySet()) {
				if(e.getValue().isNavigable()) {
					Map<String, String> mapEntry = new HashMap<>();
					mapEntry.put("name", e.getValue().getName());
					mapEntry.put("title", e.getValue().getTitle());
					// Pages get the literal type "PAGE", while visualizations carry their own type
					// value, which lets the client tell the two kinds apart.
					mapEntry.put("type", "PAGE");
					children.add(mapEntry);
				}
			}
					
			// An area with no navigable children still returns 200 with an empty JSON array.
			return Response.ok(ServiceUtils.toJSON(children)).build();
		} else {
			return Response.status(Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
		}
	}

	@GET
	@Produces("application/json")
	@Path("viz/{areaName}/{vizName}")
	public Response getVisualizationByName(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName) throws IOException, JsonProcessingException {
		WebArea area = getPermittedArea(areaName);
		if (area != null) {
			// The visualization is looked up only inside an area the session may see, and a
			// missing visualization gets its own 404 message, distinct from the area one.
			Visualization viz = area.getVisualizationByName(vizName);
			if(viz != null) {
				return Response.ok(ServiceUtils.toJSON(viz)).build();
			} else {
				return Response.status(Status.NOT_FOUND).entity("Visualization " + vizName + " not found.").build();
			}
		} else {
			return Response.status(Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
		}
	}

	@GET
	@Produces("application/json")
	@Path("page/{areaName}/{pageName}")
	public Response getPageByName(@PathParam("areaName") String areaName, @PathParam("pageName") String pageName) throws IOException, JsonProcessingException {
		WebArea area = getPermittedArea(areaName);
		if (area != null) {
			// Mirrors the visualization lookup: a permitted area is required first, then the page
			// name is resolved within it.
			Page page = area.getPageByName(pageName);
			if(page != null) {
				return Response.ok(ServiceUtils.toJSON(page)).build();
			} else {
				return Response.status(Status.NOT_FOUND).entity("Page " + pageName + " not found.").build();
			}
		} else {
			return Response.status(Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
		}
	}

	@GET
	@Produces("application/json")
	@Path("colors/{rangeName}")
	public Response getColorRangeByName(@PathParam("rangeName") String rangeName) throws IOException, JsonProcessingException {
		// Range lookups go straight to the configuration with no session check, unlike the area
		// endpoints.
		ColorRange range = config.getColorRangeByName(rangeName);
		if (range != null) {
			return Response.ok(ServiceUtils.toJSON(range)).build();
		} else {
			return Response.status(Status.NOT_FOUND).entity("ColorRange " + rangeName + " not found.").build();
		}
	}

	@GET
	@Produces("application/json")
	@Path("sizes/{rangeName}")
	public Response getSizeRangeByName(@PathParam("rangeName") String rangeName) throws IOException, JsonProcessingException {
		SizeRange range = config.getSizeRangeByName(rangeName);
		if (range != null) {
			return Response.ok(ServiceUtils.toJSON(range)).build();
		} else {
			return Response.status(Status.NOT_FOUND).entity("SizeRange " + rangeName + " not found.").build();
		}
	}
	
	@GET
	@Produces("application/json")
	@Path("filters/{areaName}/{vizName}")
	public Response getFiltersForVisualization(@PathParam("areaName") String areaName, @PathParam("vizName") String vizName) throws IOException, JsonProcessingException {
		WebArea area = getPermittedArea(areaName);
		if (area != null) {
			Visualization viz = area.getVisualizationByName(vizName);
			if(viz != null) {
				// Only a null filter map produces the 404 below; an empty map is serialized and
				// returned as 200 with {}.
				Map<String, List<Filter>> filt = viz.getFilters();
				if(filt != null) {
					return Response.ok(ServiceUtils.toJSON(filt)).build();
				} else {
					return Response.status(Status.NOT_FOUND).entity("No filters found for " + vizName + ".").build();
				}				
			} else {
				return Response.status(Status.NOT_FOUND).entity("Visualization " + vizName + " not found.").build();
			}
		} else {
			return Response.status(Status.NOT_FOUND).entity("Area " + areaName + " not found.").build();
		}
	}
}
