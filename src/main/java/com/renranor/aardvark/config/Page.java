package com.renranor.aardvark.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.Tuple2;

/**
 * A Page contains Visualizations in the style required by each. */
public class Page {

	private String shortName;
	private String displayName;
	private String dashboardId;
	private boolean navigable;
	/**
	 * A LinkedHashMap keeps visualizations in configuration order. A later visualization with the
	 * same name replaces an earlier one in this map.
	 */
	private Map<String, Visualization> visualizations = new LinkedHashMap<String, Visualization>();
	private boolean gridLayoutEnabled = true;
	/**
	 * Filled only by the config constructor, and only while grid layout is enabled. It is passed
	 * to FlexGridLayout in configuration order.
	 */
	private List<Tuple2<String, String>> vizNamesAndBehaviorsList = new ArrayList<Tuple2<String, String>>();

	/**
	* This constructor can be used to create a static page in code.
	* @param name Short name for page that can be used in URLs, etc.
	* @param title Title to display on navigation menus, page headers, etc.
	* @param navigable Whether there are active links in the page (e.g. plot drilldown)
	* @param dashboardId ID of the dashboard where this page lives
	* @param visualizations Map of names to Visualizations that will be displayed on the page
	*/
	public Page(String name, String title, boolean navigable, String dashboardId, Map<String, Visualization> visualizations) {
		this.shortName = name;
		this.displayName = title;
		this.navigable = navigable;
		this.dashboardId = dashboardId;
		// The map is stored as given. gridLayoutEnabled stays true, but no grid classes are
		// computed on this path.
		this.visualizations = visualizations;
	}
  
	/**
	* If the page configuration is structured properly, this constructor will
	* create a Page with the appropriate Visualizations.
	* @param pageConfig Loaded configuration containing page configuration details.
	*/
	@SuppressWarnings("unchecked")
	public Page(Map<String, Object> pageConfig) throws ConfigurationException{
		if (pageConfig != null) {
			this.shortName = ConfigurationUtils.getString(pageConfig, "shortName");
			this.displayName = ConfigurationUtils.getString(pageConfig, "displayName");
			// Uses no default, unlike gridLayoutEnabled, which keeps true when the key is absent.
			this.navigable = ConfigurationUtils.getBool(pageConfig, "navigable");
			this.dashboardId = ConfigurationUtils.getString(pageConfig, "dashboardId");
			// Must be read before the visualization loop, which checks it for each visualization
			// it adds.
			this.gridLayoutEnabled = ConfigurationUtils.getBoolWithDefault(pageConfig, "gridLayoutEnabled", gridLayoutEnabled);

			List<Map<String, Object>> visualizationConfigs = (List<Map<String, Object>>) pageConfig.get("visualizations");
			if ((visualizationConfigs != null) && (visualizationConfigs.size() > 0)) {
				for (Map<String, Object> vizConfig : visualizationConfigs) {
					// A null result from the factory is skipped, so that visualization is neither
					// shown nor laid out.
					Visualization newViz = VisualizationFactory.getVisualization(vizConfig);
					if (newViz != null) {
						visualizations.put(newViz.getName(), newViz);

						if (this.gridLayoutEnabled) {
							vizNamesAndBehaviorsList.add(new Tuple2<String,String>(newViz.getName(), newViz.getLayoutBehavior()));
						}
					}
				}
			}

			if (this.gridLayoutEnabled) {
				Map<String, List<String>> mapOfGridHTMLClasses = FlexGridLayout.parseGridLayout(vizNamesAndBehaviorsList);
				for (Visualization viz: visualizations.values()) {
					// The result must hold an entry for every visualization name. If one is
					// missing, get returns null and the loop throws a NullPointerException.
					for (String htmlClass: mapOfGridHTMLClasses.get(viz.getName())) {
						viz.appendDetailItemHTMLClass(htmlClass);
					}
				}
			}
		}
	}

	/**
	* Return the shortName of this page (used in URLs, page IDs, etc.)
	* @return The short-form (string) name for this page.
	*/
	public String getName() {
		return shortName;
	}

	/**
	* Gets the title of this page (used in menus, etc.)
	* @return The (string) title for this page.
	*/
	public String getTitle() {
		return displayName;
	}
  
	/**
	 * Gets the dashboard that this page belongs to.
	 * @return The dashboard ID related to the page.
	 */
	public String getDashboardId() {
		return dashboardId;
	}

  	/**
  	* Gets whether any items on this page contain hyperlinks to other areas of the application.
  	* @return True if the page itself or any of its member visualizations contain hyperlinks.
  	*/
  	public boolean isNavigable() {
  		return navigable;
  	}

  	public boolean getGridLayoutEnabled() {
  		return gridLayoutEnabled;
  	}

	/**
	* Gets all of the Visualizations for this page.
	*/
	public Map<String, Visualization> getVisualizations() {
	     return visualizations;
	}

	/**
	* Retrieve an individual Visualization by name in an easier way.
	* @param name A string containing the name of the Visualization to be retrieved.
	* @return The Visualization asked for or null if not found.
	*/
	@JsonIgnore
	public Visualization getVisualizationByName(String name){
		return visualizations.get(name);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal pages share a hash. 1231 and 1237 are the
		// values Boolean.hashCode gives for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((shortName == null) ? 0 : shortName.hashCode());
		result = prime * result + (navigable ? 1231 : 1237);
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		return result;
	};

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Page other = (Page) obj;
		if (this.shortName == null) {
			if (other.shortName != null)
				return false;
		} else if (!this.shortName.equals(other.shortName))
			return false;
		if (this.navigable != other.navigable)
			return false;
		if (this.displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!this.displayName.equals(other.displayName))
			return false;
		return true;
	}
}
