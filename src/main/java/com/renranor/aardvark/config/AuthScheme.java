package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the authentication settings read from one config value; which group of fields is filled
 * depends on asType, and the other group stays null.
 */
public class AuthScheme extends ValidationBase {
    
    /**
     * Valid asType values, compared case-insensitively against the enum names, so "Database" and
     * "LDAP" are both accepted.
     */
    public enum AsTypeValue {
        DATABASE, LDAP
    }

    /* asType - string
    * determines whether we're using database or ldap to authenticate
    */
    private String asType;

    /* asAutoLogoffTimer - int
    * automatically log off after the given timer value
    * (30 is the default if this is omitted)
    */
    private int asAutoLogoffTimer = 30;

    /* asDataConnectionName - string
    * this is the dataConnectionName value from the list of dataConnections
    * used when asType is database
    */
    private String asDataConnectionName;

    /* asLdapConnectionString - string
    * the LDAP URL used for authentication
    */
    private String asLdapConnectionString;

    /* asUserField - string
    * userPrincipalName is the default
    * this is the field that contains the user name
    */
    private String asUserField;

    /* asSearchBase - string
    * this can be narrowed down as needed
    */
    private String asSearchBase;

    /* asDomain - string
    */
    private String asDomain;

    /* asUsersTable - string
    * database table of users
    * used when asType is database
    */
    private String asUsersTable;

    /* asUserRolesTable - string
    * database table linking the users+roles
    * used when asType is database
    */
    private String asUserRolesTable;

    /* asUserAreasTable - string
    * database table linking the users+areas
    * used  when asType is database
    */
    private String asUserAreasTable;

    /* asSavedFilterSetsTable - string
    * database table of saved filters
    * used when asType is database
    */
    private String asSavedFilterSetsTable;

    /* asSavedFilterSetMappingsTable - string
    * database table linking the saved filters+user
    * used when asType is database
    */
    private String asSavedFilterSetMappingsTable;

    /* Map roles from LDAP groups to application roles
    */
    private List<RoleMapping> roleMappings = new ArrayList<RoleMapping>();

    /* Map areas all arriving from the same group
    * This maps users at the specified LDAP group to 1 or more areas
    */
    private List<AreaMapping> areaMappings = new ArrayList<AreaMapping>();

    private static final Logger logger = LoggerFactory.getLogger(AuthScheme.class);

    @SuppressWarnings("unchecked")
    public AuthScheme(ConfigValue asv)
    throws ConfigurationException
    {        
        // A null unwrapped map leaves every field at its initial value: asType null, timer 30 and
        // both mapping lists empty.
        Map<String, Object> val = (Map<String, Object>) asv.unwrapped();
        if (val == null) return;

        asType = ConfigurationUtils.getString(val, "asType");
        // Must run before the asType.equalsIgnoreCase branch below; a missing asType throws a
        // NullPointerException here rather than a ConfigurationException.
        validateAsType(asType);

        // can be null
        String sTimer = ConfigurationUtils.getString(val, "asAutoLogoffTimer");
        if (!ConfigurationUtils.isNullOrEmpty(sTimer)){
            // Non-numeric text throws NumberFormatException out of the constructor rather than a
            // ConfigurationException.
            asAutoLogoffTimer = Integer.valueOf(sTimer);
            // Negative values are accepted and only logged, so callers must treat any value below
            // 0 as "no expiry".
            if (asAutoLogoffTimer < 0) {
                logger.info("Sessions will never expire because asAutoLogoffTimer is less than 0.");
            } else if (asAutoLogoffTimer == 0) {
                logger.warn("Sessions will expire IMMEDIATELY because asAutoLogoffTimer is set to 0.");
            }
        }

        // this value can be null, in which case we will use the default
        asDataConnectionName = ConfigurationUtils.getString(val, "asDataConnectionName");

        // Any accepted type other than database is treated as LDAP, so database table names stay
        // null for LDAP and LDAP fields stay null for database.
        if (asType.equalsIgnoreCase("database")){
            asUsersTable = ConfigurationUtils.getStringWithDefault(val, "asUsersTable", "users");
            asUserRolesTable = ConfigurationUtils.getStringWithDefault(val, "asUserRolesTable", "user_roles");
            asUserAreasTable = ConfigurationUtils.getStringWithDefault(val, "asUserAreasTable", "user_areas");
            asSavedFilterSetsTable = ConfigurationUtils.getStringWithDefault(val, "asSavedFilterSetsTable", "saved_filter_sets");
            asSavedFilterSetMappingsTable = ConfigurationUtils.getStringWithDefault(val, "asSavedFilterSetMappingsTable", "saved_filter_user_map");
        } else {
            // The config key is "asConnectionString", not the field name asLdapConnectionString.
            asLdapConnectionString = ConfigurationUtils.getString(val, "asConnectionString");
            asSearchBase = ConfigurationUtils.getString(val, "asSearchBase");
            asDomain = ConfigurationUtils.getString(val, "asDomain");
            asUserField = ConfigurationUtils.getStringWithDefault(val, "asUserField", "userPrincipalName");
        }

        // Each list entry must be a map; a non-map entry throws ClassCastException while
        // iterating.
        List<Map<String, Object>> roleMaps = (List<Map<String, Object>>) val.get("asRoleMapping");
        if (roleMaps != null && roleMaps.size() > 0){
            for (Map<String, Object> roleMap : roleMaps){
                RoleMapping roleMapping = new RoleMapping(roleMap);
                // A constructor never returns null, so this check always passes; entries with
                // missing keys are added with null fields.
                if (roleMapping != null){
                    roleMappings.add(roleMapping);
                }
            }
        }

        // Same rules as asRoleMapping: entries must be maps and are kept in config order.
        List<Map<String, Object>> areaMaps = (List<Map<String, Object>>) val.get("asAreaMapping");
        if (areaMaps != null && areaMaps.size() > 0){
            for (Map<String, Object> areaMap : areaMaps){
                AreaMapping areaMapping = new AreaMapping(areaMap);
                if (areaMapping != null){
                    areaMappings.add(areaMapping);
                }
            }
        }
    }

    public String getAsType(){
        return asType;
    }

    @JsonIgnore
    public int getAsAutoLogoffTimer(){
        return asAutoLogoffTimer;
    }

    /**
     * Excluded from JSON, like the other connection and table getters, so only asType is
     * serialized.
     */
    @JsonIgnore
    public String getAsDataConnectionName(){
        // override DC value with default if necessary
        if (ConfigurationUtils.isNullOrEmpty(asDataConnectionName)){
            // Resolved on first call and stored, so later calls return the same default even if
            // the default changes afterwards.
            asDataConnectionName = ConfigurationUtils.getDataConnectionName(null);
        }
        return asDataConnectionName;
    }

    @JsonIgnore
    public String getAsConnectionString(){
        return asLdapConnectionString;
    }

    @JsonIgnore
    public String getAsDomain(){
        return asDomain;
    }

    @JsonIgnore
    public String getAsSearchBase(){
        return asSearchBase;
    }

    @JsonIgnore
    public String getAsUserField(){
        return asUserField;
    }

    @JsonIgnore
    public String getAsUsersTable(){
        return asUsersTable;
    }

    @JsonIgnore
    public String getAsUserRolesTable(){
        return asUserRolesTable;
    }

    @JsonIgnore
    public String getAsUserAreasTable(){
        return asUserAreasTable;
    }

    @JsonIgnore
    public String getAsSavedFilterSetsTable(){
        return asSavedFilterSetsTable;
    }

    @JsonIgnore
    public String getAsSavedFilterSetMappingsTable(){
        return asSavedFilterSetMappingsTable;
    }

    @JsonIgnore
    public List<RoleMapping> getRoleMappings(){
        // Returns the live list; changes made by callers alter this scheme.
        return roleMappings;
    }

    @JsonIgnore
    public List<AreaMapping> getAreaMappings(){
        return areaMappings;
    }

    /**
    * This is used for mapping app roles to LDAP AD groups
    */
    public class RoleMapping{
        /* Abbreviated name of role */
        private String shortName;
        /* Name of LDAP AD group */
        private String authGroup;

        /**
         * Missing keys leave shortName or authGroup null; no validation is done here.
         */
        public RoleMapping(Map<String, Object> rmv){
            shortName = ConfigurationUtils.getString(rmv, "shortName");
            authGroup = ConfigurationUtils.getString(rmv, "authGroup");
        }

        public String getShortName(){
            return shortName;
        }

        public String getAuthGroup(){
            return authGroup;
        }
    }

    /**
    * This is used for mapping app areas to LDAP AD groups
    */
    public class AreaMapping{
        /* Abbreviated name of area */
        private String shortName;
        /* Name of LDAP AD group */
        private String authGroup;

        public AreaMapping(Map<String, Object> amv){
            shortName = ConfigurationUtils.getString(amv, "shortName");
            authGroup = ConfigurationUtils.getString(amv, "authGroup");
        }

        public String getShortName(){
            return shortName;
        }

        public String getAuthGroup(){
            return authGroup;
        }
    }

    /**
     * Returns true on a match; otherwise throwConfigEx is expected to throw, and the false return
     * is reached only if it does not.
     */
    @JsonIgnore
    private boolean validateAsType(String asType)throws ConfigurationException{
        for (AsTypeValue val : AsTypeValue.values()){
            // A null asType throws NullPointerException here.
            if (asType.equalsIgnoreCase(val.name())){
                return true;
            }
        }
        throwConfigEx("asType must be 'database' or 'ldap'.", asType, getClass());
        return false;
    }
}
