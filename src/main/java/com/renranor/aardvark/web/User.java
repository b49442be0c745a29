/*
 * Holds a user's identity fields, a selection flag, and lists of area and role attribute maps. The
 * identity fields are filled from a column-name map and read back through getters.
 */
package com.renranor.aardvark.web;

import java.util.List;
import java.util.Map;

public class User {
    private int id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private String clientIdentifier;

    private List<Map<String,String>> areaData;
    private List<Map<String,String>> roleData;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected = false;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setUserData(Map<String, Object> data){
        // Keys are snake_case column names such as "first_name". "id" must be a non-null Integer:
        // unboxing null throws NullPointerException, and any other type throws ClassCastException.
        // A missing string key leaves its field null.
        this.id = (Integer)data.get("id");
        this.username =  (String)data.get("username");
        this.firstName  = (String)data.get("first_name");
        this.lastName  = (String)data.get("last_name");
        this.email  = (String)data.get("email");
        this.clientIdentifier  = (String)data.get("client_identifier");
    }

    public void setSelected(boolean val){
        selected = val;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes to that list show
     * through getAreaData; setRoleData works the same way.
     */
    public void setAreaData(List<Map<String,String>> data){
        this.areaData = data;
    }

    public void setRoleData(List<Map<String,String>> data){
        this.roleData = data;
    }

    public List<Map<String,String>> getAreaData(){
        return this.areaData;
    }

    public List<Map<String,String>> getRoleData(){
        return this.roleData;
    }
}
