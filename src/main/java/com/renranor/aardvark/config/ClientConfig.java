package com.renranor.aardvark.config;

import com.renranor.aardvark.DataUtils;
import com.typesafe.config.Config;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains the configuration for the client
 */
public class ClientConfig{
    private String shortName;

    private String longName;

    private String supportEmail;

    private String cssPath;

    private String landingPage;

    private String navigationLink = "menu";

    private boolean collapsible = true;
    
    private String footerText;

    private String footerVisualization;

    private String cachedFooterText;

    /**
     * getString throws for a missing shortName, longName, supportEmail, cssPath or footerText; the
     * keys checked with hasPath below are optional and keep their field defaults.
     */
    public ClientConfig(Config conf){
        shortName = conf.getString("shortName");
        longName = conf.getString("longName");
        supportEmail = conf.getString("supportEmail");
        cssPath = conf.getString("cssPath");
        footerText = conf.getString("footerText");
        if (conf.hasPath("footerVisualization")) footerVisualization = conf.getString("footerVisualization");
        if (conf.hasPath("navigationLink")) navigationLink = conf.getString("navigationLink");
        if (conf.hasPath("collapsible")) collapsible = conf.getBoolean("collapsible");
        if (conf.hasPath("landingPage")) landingPage = conf.getString("landingPage");
    }

    /**
    * Performs substitution of visualization column values into footerText field
    *
    * Substitution convention: for the pattern [[colName]], colName belonging to
    * the visualization specified by the footerVisualization field, substitute the value
    * of colName.
    *
    * Nested substitution is not supported.
    *
    * Example: Client XYZ wants a footer of the form
    * 
    * Thank you for using Aardvark on behalf on XXX Company.
    * Please direct all support requests to [[SUPPORT_EMAIL]].
    *
    * In the conf file, that would look like:
    *
    * footerText="Thank you for using Aardvark on behalf on XXX Company. Please direct all support requests to [[SUPPORT_EMAIL]]."
    * footerVisualization="LANDING/Status"
    *
    * where the value of column SUPPORT_EMAIL is xxx@xxx.xxx.
    *
    * If the visualization does not exist, the footerText is left unsubstituted;
    * if a column name does not exist, its pattern is replaced by an empty string.
    */
    private void buildFooterText(){
        // Starts from the raw text so every early return below leaves the footer unsubstituted.
        cachedFooterText = footerText;

        // -------------------------------------------------
        // Check base cases
        // -------------------------------------------------
        if (footerVisualization == null) return;

        // Expected form "AREA/Visualization"; extra segments after the second are ignored, and
        // fewer than two skip substitution.
        String[] tokens = footerVisualization.split("/");
        if (tokens.length < 2) return;
        String areaShortName = tokens[0];
        String visShortName = tokens[1];
        // Needs the global configuration to be loaded already, so the footer cannot be built
        // during config construction.
        WebArea area = Configuration.getConfiguration().getAreaByShortName(areaShortName);
        if (area == null) return;
        Visualization vis = area.getVisualizationByName(visShortName);
        if (vis == null) return;
        Map<String, Object> row = DataUtils.getEntity(vis, null);
        if (row == null) return;

        // -------------------------------------------------
        // Build regexp OBJ; execute regexp pattern matching
        // -------------------------------------------------
        Pattern pattern = Pattern.compile("\\[\\[(\\S+)\\]\\]");
        boolean done = false;
        while (!done) {
            // -------------------------------------------------
            // Build matcher; execute regexp pattern matching
            // -------------------------------------------------
            Matcher matcher = pattern.matcher(cachedFooterText);
            // The loop ends only when no placeholder remains; each pass removes the first one, so
            // it ends after as many passes as there are placeholders.
            if (!matcher.find()) break; 

            // -------------------------------------------------
            // Substitute column value, replacing matched pattern
            // -------------------------------------------------
            Column column = vis.getColumnByName(matcher.group(1));
            // An unknown column yields an empty string, which still removes the placeholder and
            // lets the loop progress.
            String replacement = "";
            if (column != null) replacement = vis.getTransformedColumnValueByName(column, row);
            Matcher recursionCheck = pattern.matcher(replacement);
            // if same pattern found recursively in replacement, don't replace
            if (recursionCheck.find()) replacement = "";
            // quoteReplacement keeps '$' and '\' in column values from being read as group
            // references.
            cachedFooterText = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
        }
    }

    public String getShortName(){
        return shortName;
    }

    public String getLongName(){
        return longName;
    }

    public String getSupportEmail(){
        return supportEmail;
    }

    public String getCssPath(){
        return cssPath;
    }

    /**
     * A non-empty cssPath is what marks the client as customized.
     */
    public boolean isCustomized(){
        return (cssPath != null && cssPath.length() > 0);
    }

    public String getFooterText(){
        // Built lazily and cached; if footerText is null it stays null and the build runs again on
        // every call.
        if (cachedFooterText == null) buildFooterText();
        return cachedFooterText;
    }
    
    public String getNavigationLink(){
        return navigationLink;
    }

    public boolean isCollapsible(){
        return collapsible;
    }

    public String getLandingPage(){
        return landingPage;
    }
}
