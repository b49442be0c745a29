/*
 * Describes one web area: its names, dashboard page, navigation and authentication flags, and its
 * visualizations and pages keyed by name. An area can be built from values directly or from a
 * configuration value whose unwrapped map is parsed. In that case each visualization is created
 * through VisualizationFactory and each page through Page. getVisualizationByName searches the
 * area's own visualizations first and then each page in order. Equality and hashing use only
 * shortName, displayName and navigable.
 */
package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.ConfigValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebArea {
    private String shortName;
    private String displayName;
    private String dashboardPage;
    private boolean navigable;
    private boolean bypassAuthentication;
    /**
     * Insertion order follows configuration order. A later entry with the same name replaces the
     * earlier one.
     */
    private Map<String,Visualization> visualizations = new LinkedHashMap<>();
    private Map<String,Page> pages = new LinkedHashMap<>();

    /**
     * Stores the given maps themselves in place of the empty defaults, so a null map argument
     * stays null.
     */
    public WebArea(String name, String title, String dashboardPage, boolean navigable, boolean bypassAuthentication, Map<String,Visualization> visualizations, Map<String,Page> pages){
        shortName = name;
        displayName = title;
        this.dashboardPage = dashboardPage;
        this.navigable = navigable;
        this.bypassAuthentication = bypassAuthentication;
        this.visualizations = visualizations;
        this.pages = pages;
    }

    public WebArea(ConfigValue area) throws ConfigurationException {
        
        @SuppressWarnings("unchecked")
        Map<String, Object> val = (Map<String, Object>)area.unwrapped();
        
        // If unwrapping yields null, every field keeps its default and both maps stay empty.
        if (val != null) {
            shortName = ConfigurationUtils.getString(val, "shortName");
            displayName = ConfigurationUtils.getString(val, "displayName");
            dashboardPage = ConfigurationUtils.getString(val, "dashboardPage");
            // getBool gives false for a missing key.
            navigable = ConfigurationUtils.getBool(val, "navigable");
            bypassAuthentication = ConfigurationUtils.getBool(val, "bypassAuthentication");

            
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> viz=(List<Map<String, Object>>)val.get("visualizations");
            if (viz != null && viz.size() > 0) {
                for (Map<String, Object> v: viz) {
                    Visualization newViz = VisualizationFactory.getVisualization(v);
                    // A null result from the factory is skipped, so that entry adds nothing.
                    if (newViz != null){
                        visualizations.put(newViz.getName(), newViz);
                    }
                }
            }

            
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> pag=(List<Map<String, Object>>)val.get("pages");
            if (pag != null && pag.size() > 0) {
                for (Map<String, Object> p: pag) {
                    Page newPag = new Page(p);
                    if (newPag != null){
                        pages.put(newPag.getName(), newPag);
                    }
                }
            }
        }
    }
    
    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDashboardPage() {
        return dashboardPage;
    }

    public boolean isNavigable() {
        return navigable;
    }

    @JsonIgnore
    public boolean isBypassAuthentication(){
        return bypassAuthentication;
    }
    
    @JsonIgnore
    public Visualization getVisualizationByName(String name){
        // Example: a name missing here but present in the second page makes the first page return
        // null and the second return the match. If no page has it, null is returned.
        Visualization retval = visualizations.get(name);
        if (retval == null){
            for (Map.Entry<String,Page> pag: this.pages.entrySet()) {
                retval = pag.getValue().getVisualizationByName(name);
                if (retval != null){
                    return retval;
                }
            }
        }
        return retval;
    }
    
    @JsonIgnore
    public Page getPageByName(String name){
        return pages.get(name);
    }
    
    @JsonIgnore
    public Map<String,Visualization> getVisualizations() {
        return visualizations;
    }

    @JsonIgnore
    public Map<String,Page> getPages() {
        return pages;
    }

    @Override
    public int hashCode() {
        // Uses only the fields that equals compares, so equal areas hash alike. 1231 and 1237 are
        // the standard Boolean hash values for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((shortName == null) ? 0 : shortName.hashCode());
        result = prime * result + (navigable ? 1231 : 1237);
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WebArea other = (WebArea) obj;
        if (shortName == null) {
            if (other.shortName != null)
                return false;
        } else if (!shortName.equals(other.shortName))
            return false;
        if (navigable != other.navigable)
            return false;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        return true;
    }
}
