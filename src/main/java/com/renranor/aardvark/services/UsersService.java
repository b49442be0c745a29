/*
 * REST endpoints for user administration over three database tables, for users, user-role links
 * and user-area links, named by the "database" auth scheme. The constructor reads those table
 * names and the data connection name for each new instance, and every query and write below uses
 * them. The GET endpoints report whether the session holds the admin role and list all users, with
 * an authorization flag for each navigable area and configured role. A single POST endpoint
 * dispatches on the JSON "action" field to create users, edit them, delete them or reset
 * passwords. It maps JSON, IO and SQL failures to 400, 500 and 503.
 */
package com.renranor.aardvark.services;

import com.renranor.aardvark.DataUtils;
import com.renranor.aardvark.config.AppConfig;
import com.renranor.aardvark.config.AuthScheme;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.UserRole;
import com.renranor.aardvark.config.WebArea;
import com.renranor.aardvark.session.AuthUtils;
import com.renranor.aardvark.web.User;
import com.renranor.data.DBCriteria;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterSingleValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service endpoint for Users.
 *
 */
@Path(UsersService.PATH)
public class UsersService {
	public static final String PATH = "/users/";
	private static final Logger logger = LoggerFactory.getLogger(UsersService.class);
	
	private String asUsersTable;
    private String asUserRolesTable;
    private String asUserAreasTable;
    private String dataConnectionName;
    
    /**
     * Loads application user management tables from configuration.
     */
    public UsersService() {
		// Without a "database" scheme, the four fields stay null and only an error is logged. The
		// instance is still created, and later queries receive null table names.
		AppConfig appconfig = Configuration.getConfiguration().getAppConfig();
		
		AuthScheme dbAuth = appconfig.getAuthSchemes().get("database");
		
		if(dbAuth != null) {
			this.asUsersTable 			= dbAuth.getAsUsersTable();
			this.asUserRolesTable  		= dbAuth.getAsUserRolesTable();
			this.asUserAreasTable 		= dbAuth.getAsUserAreasTable();
			this.dataConnectionName 	= dbAuth.getAsDataConnectionName();
		} else {
			logger.error("No valid database authentication schema was found in the configuration.");
		}
	}

	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("isAdmin")
	public Response getAdminStatus(@Context HttpServletRequest request) throws SQLException, IOException {
		// getSession() creates a session when none exists, so a first-time caller is checked
		// against an empty session. The boolean is serialized as the bare JSON value true or
		// false.
		return Response.ok(ServiceUtils.toJSON(isAdmin(request.getSession()))).build();
	}
	
	
	// Service to provide a list of all Users currently in the database
	// JSON args: none
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("all")
	public Response getAllUsers(@Context HttpServletRequest request, 
			                    @Context HttpServletResponse response) throws SQLException, IOException {
		
		// Non-admins receive 401 with an empty body.
		if(isAdmin(request.getSession())) { 
			List<User> allUsers = new ArrayList<User>();
			String ordering = "username";
		
			DBFilter filt = new DBFilter(this.dataConnectionName, this.asUsersTable); 
			// Each user row triggers two further queries, one for areas and one for roles. Listing
			// 50 users therefore runs 101 queries.
			List<Map<String, Object>> results = DataUtils.getDM().getResults(this.dataConnectionName , filt, ordering, 1, 10000);
			
			for(Map<String, Object> result:results) {
				User myUser = new User();
				myUser.setUserData(result);
				buildAreaData(result, myUser);
				buildRoleData(result, myUser);
				allUsers.add(myUser);
			}
			return Response.ok(ServiceUtils.toJSON(allUsers)).build();
		}
		else {
			return Response.status(Status.UNAUTHORIZED).build();
		}
	}
	
	private boolean isAdmin(HttpSession session) {
		return AuthUtils.isAuthorizedForRole(session, AuthUtils.ADMIN_ROLE);
	}

	
	/**
	 * Fetches the distinct area short names linked to the user's id. It then emits one entry per
	 * navigable area, marked "true" or "false" as strings. For example, a user linked only to
	 * "sales" gets "true" for sales and "false" for every other area, and links to areas that are
	 * not navigable are not shown. The shortName and authorized keys match what the manageUsers
	 * action reads back.
	 */
	private void buildAreaData(Map<String, Object> result, User myUser) throws SQLException {
		String[] columns = {"area_short_name"};
		DBFilter areaFilt = new DataFilterSingleValue(dataConnectionName, asUserAreasTable, "user_id", 
                DBCriteria.Criteria.eq, String.valueOf(result.get("id")), columns);
		List<Map<String,Object>> userAreas = DataUtils.getDM().getUniqueResults(this.dataConnectionName, areaFilt, "area_short_name");
		List<WebArea> allAreas = Configuration.getConfiguration().getNavigableAreas();
		List<Map<String, String>> areaMap = new ArrayList<Map<String, String>>();
		for (WebArea area : allAreas) {
			Map<String, String> newArea = new HashMap<String, String>();
			newArea.put("shortName", area.getShortName());
			newArea.put("displayName", area.getDisplayName());
			newArea.put("authorized", "false");
			for (Map<String, Object> ua : userAreas) {
				// Each row holds only area_short_name, so containsValue amounts to a comparison
				// with that one column.
				if (ua.containsValue(area.getShortName())) {
					newArea.put("authorized", "true");
				}
			}
			areaMap.add(newArea);
		}
		myUser.setAreaData(areaMap);	
	}

	/**
	 * Same construction as the area data, but against the configured roles and the role_name
	 * column of the user-role table.
	 */
	private void buildRoleData(Map<String, Object> result, User myUser) throws SQLException {
		String[] columns = {"role_name"};
		DBFilter roleFilt = new DataFilterSingleValue(dataConnectionName, asUserRolesTable, "user_id", 
                DBCriteria.Criteria.eq, String.valueOf(result.get("id")), columns);
		List<Map<String,Object>> userRoles = DataUtils.getDM().getUniqueResults(this.dataConnectionName, roleFilt, "role_name");
		List<UserRole> allRoles = Configuration.getConfiguration().getUserRoles();
		List<Map<String, String>> roleMap = new ArrayList<Map<String, String>>();
		for (UserRole role : allRoles) {
			Map<String, String> newRole = new HashMap<String, String>();
			newRole.put("shortName", role.getShortName());
			newRole.put("displayName", role.getDisplayName());
			newRole.put("authorized", "false");
			for (Map<String, Object> ua : userRoles) {
				if (ua.containsValue(role.getShortName())) {
					newRole.put("authorized", "true");
				}
			}
			roleMap.add(newRole);
		}
		myUser.setRoleData(roleMap);
	}
	

	// Service for adding new Users and updating existing Users in the database
	// JSON args for newUser: action, userName, firstName, lastName, email, pwdHash, roles, areas
	
	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("post")
	public Response procUserData(String data, @Context HttpServletRequest request) {
		
		ObjectMapper mapper = new ObjectMapper();
		// Column orders for the link-table inserts in the newUser and manageUsers actions. The
		// value arrays are built in this same order, user id first.
		String[] areaFields = {"user_id", "area_short_name"}; // the database column names for user/area
		String[] roleFields = {"user_id", "role_name"};		  // the database column names for user/role
		
		try {
			JsonNode rootNode = mapper.readTree(data);
			String action = rootNode.path("action").textValue();

			// Admins may run any action, while non-admins may only reach resetPass, which is
			// narrowed further below. Any other action from a non-admin does nothing and still
			// gets the plain 200 at the end.
			if (isAdmin(request.getSession()) ||                // admins can do all actions
					action.equals("resetPass")                  // but operators can reset their own password
					) { 			
						
				// Steps run in order: check for a duplicate, insert the user, read back the new
				// id, then insert the area and role links under that id. pwdHash is stored in
				// password_hash exactly as sent.
				if (action.equals("newUser")) {
					String userName = rootNode.path("userName").textValue();
					String[] fields = {"username", "password_hash", "first_name", "last_name", "email"};
					Object[] values = {userName, rootNode.path("pwdHash").textValue(), rootNode.path("firstName").textValue(), 
							rootNode.path("lastName").textValue(), rootNode.path("email").textValue()};
					// A duplicate username returns 200 with an explanatory text body rather than
					// an error status, so the client must read the message.
					if(userExists(userName)) {
						logger.warn("Operator attempted to overwrite existing username {}", userName);
						return Response.ok("This username already exists. The database has not been updated.").build();
					}
					DataUtils.getDM().insert(dataConnectionName, asUsersTable,fields,values);
					
					// get the new record so we can do area/role inserts
					String[] columns = {"id"};
					DBFilter filter = new DataFilterSingleValue(dataConnectionName, asUsersTable, "userName", 
							DBCriteria.Criteria.eq, rootNode.path("userName").textValue(), columns);
					Map<String, Object> result = DataUtils.getDM().getSingleResult(dataConnectionName, filter);
					int userId = (int) result.get("id");
									
					// path() yields a missing node of size 0 when "areas" or "roles" is absent, so
					// the loops simply insert no links.
					JsonNode areasNode = rootNode.path("areas");
					for(int i = 0; i < areasNode.size(); i++) {
						Object[] areaVals = {userId, areasNode.get(i).asText()};
						DataUtils.getDM().insert(dataConnectionName, asUserAreasTable, areaFields, areaVals);
					}

					JsonNode rolesNode = rootNode.path("roles");
					for(int i = 0; i < rolesNode.size(); i++) {
						Object[] roleVals = {userId, rolesNode.get(i).asText()};
						DataUtils.getDM().insert(dataConnectionName, asUserRolesTable, roleFields, roleVals);
					}
				}
					
				else if (action.equals("manageUsers")) {
					// Only users whose id also appears in "ids" are written. For example, records
					// for users 3 and 7 with ids ["7"] update only user 7.
					List<String> ids = Arrays.asList(mapper.readValue(rootNode.path("ids").toString(), String[].class)); // ids of the users to update
					List<User> users = Arrays.asList(mapper.readValue(rootNode.path("users").toString(), User[].class)); // submitted user records

					String[] fields = {"first_name", "last_name", "email"}; // the database column names for editable user data
					
					for (User usr : users) {
						int id = usr.getId();

						if (ids.contains(String.valueOf(id))) {
							String[] values = {usr.getFirstName(), usr.getLastName(), usr.getEmail()};
							String[] idArray = {String.valueOf(id)};

							// Profile fields are updated first. The area links are then replaced:
							// all links are deleted and only the entries flagged "true" are
							// reinserted, so any area left out of the submission ends up unlinked.
							DataUtils.getDM().update(dataConnectionName, asUsersTable, "id", idArray, fields, values);
							DataUtils.getDM().delete(dataConnectionName, asUserAreasTable, "user_id", idArray);
							
							for (int i = 0; i < usr.getAreaData().size(); i++) {
								Map<String, String> areaMap = usr.getAreaData().get(i);
								String auth = areaMap.get("authorized");
								if (auth!= null && auth.equals("true")) {
									Object[] areaVals = {id, areaMap.get("shortName")}; 
									DataUtils.getDM().insert(dataConnectionName, asUserAreasTable, areaFields, areaVals);
								}
							}

							// Roles are replaced the same way: delete everything for the user,
							// then reinsert only the entries flagged "true".
							DataUtils.getDM().delete(dataConnectionName, asUserRolesTable, "user_id", idArray);
							for (int i = 0; i < usr.getRoleData().size(); i++) {
								Map<String, String> roleMap = usr.getRoleData().get(i);
								String auth = roleMap.get("authorized");
								if (auth!= null && auth.equals("true")) {
									Object[] roleVals = {id, roleMap.get("shortName")}; 
									DataUtils.getDM().insert(dataConnectionName, asUserRolesTable, roleFields, roleVals);
								}
							}
						}
					}
				}
			
				// Deleting existing Users from the database
				// JSON args: action, users
				else if (action.equals("delete")){
					String[] userIds = mapper.readValue(rootNode.path("users").toString(), String[].class);
					// If the session has no userID attribute this is null, no submitted id matches
					// it, and the self-delete check passes.
					String currentUser = (String) request.getSession().getAttribute("userID");
					// validate that we're not deleting the current user
					for (String id:userIds) {
						if (id.equals(currentUser)) {
							logger.warn("Operator attempted to delete their own user");
							return Response.ok("You cannot delete your own user. The database has not been updated.").build();
						}
					}
					// Area and role links are removed before the user rows, so no link row is left
					// pointing at a deleted id.
					DataUtils.getDM().delete(dataConnectionName, asUserAreasTable, "user_id", userIds);
					DataUtils.getDM().delete(dataConnectionName, asUserRolesTable, "user_id", userIds);
					DataUtils.getDM().delete(dataConnectionName, asUsersTable, "id", userIds);
				}
				else if (action.equals("resetPass")) {
					// Non-admins have any submitted ids replaced by their own session id. An admin
					// may send "current" as the first id to mean their own account, and only the
					// first element is checked for it. newPass is stored in password_hash as sent.
					String[] userIds = mapper.readValue(rootNode.path("users").toString(), String[].class);
					String[] values = {rootNode.path("newPass").textValue()};
					String[] fields = {"password_hash"};
					if (!isAdmin(request.getSession())) {
						// non-admins may only change their own password
						userIds = new String[] {(String) request.getSession().getAttribute("userID")};
					} else if(userIds[0].equals("current")) {
						userIds[0] = (String) request.getSession().getAttribute("userID");
					}
					DataUtils.getDM().update(dataConnectionName, asUsersTable, "id", userIds, fields, values);
				}
			}		
		} catch (JsonProcessingException e) {
			// JSON parse errors return 400, other IO errors return 500 and SQL errors return 503,
			// each with an empty body.
			logger.warn("UserService JSON Error", e);
			return Response.status(Status.BAD_REQUEST).build();
		} catch (IOException e) {
			logger.warn("UserService IO Error", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		} catch(SQLException e) {
			logger.warn("UserService SQL Error", e);
			return Response.status(Status.SERVICE_UNAVAILABLE).build();
		}
		
		// Every completed action, including unrecognized ones, ends with 200 and an empty body.
		// Only a duplicate username and a self-delete return a text message.
		return Response.status(Status.OK).build();
	}

	/**
	 * Counts users with an equal username and reads the "totalcount" key from the first count row.
	 * Any count above zero means the name is taken.
	 */
	private boolean userExists(String userName) {
		
		DBFilter filter = new DataFilterSingleValue(dataConnectionName, asUsersTable, "username", 
				DBCriteria.Criteria.eq, userName);
		List<Map<String,Object>> results = DataUtils.getDM().getResultCounts(filter);
		Number total = (Number) results.get(0).get("totalcount");
		if (total.intValue() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

}
