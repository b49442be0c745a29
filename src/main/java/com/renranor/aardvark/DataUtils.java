package com.renranor.aardvark;

import com.renranor.aardvark.config.AppConfig;
import com.renranor.aardvark.config.Configuration;
import com.renranor.aardvark.config.ConfigurationUtils;
import com.renranor.aardvark.config.DataSource;
import com.renranor.aardvark.config.LinkGraphNode;
import com.renranor.aardvark.config.Visualization;
import com.renranor.data.DBCriteria;
import com.renranor.data.DataManager;
import com.renranor.data.filter.DBFilter;
import com.renranor.data.filter.DataFilterSingleValue;

import java.util.List;
import java.util.Map;

/**
 * Static helpers for reaching configured data through one shared DataManager, built on first use.
 */
public class DataUtils {

	private static DataManager dm;
	
	// Note: It's a design choice to never instantiate this, only static method calls.
	// It is not a readability or intrinsic limitation of the Java language.
	private DataUtils() {		
	}

	/**
	 * Lazily builds the DataManager from the app config on first call. Synchronized, so no thread
	 * sees it before all its connections are added, and only one is built.
	 */
	public static synchronized DataManager getDM() {
		if (dm == null) {
			AppConfig appConf = Configuration.getConfiguration().getAppConfig();
			// Setup Data Manager
            dm = new DataManager();
                        
            //cycle through the datasources setup in the configuration information and populate the data manager with 
            //all data connections
            for (DataSource ds : appConf.getDataSources().values()) {
            	//only one connection is configured, set the default property to true
            	if(appConf.getDataSources().size() == 1) {
            		// With exactly one data source it is forced to be the default, whatever its
            		// own default flag says.
            		dm.addDataConnection(ds.getDcName(), ds.getDcType(), ds.getDcConnectionString(),
							 ds.getDcUser(), ds.getDcPassword(), true);
            	} else { //more than one connection is configured, respect the data source's default property
            		// With several sources each keeps its own default flag, so zero or several may
            		// end up marked default.
            		dm.addDataConnection(ds.getDcName(), ds.getDcType(), ds.getDcConnectionString(),
           				 ds.getDcUser(), ds.getDcPassword(), ds.isDefault());
            	}
            }
		}
		return dm;		
	}
	
	/**
	 * Returns one row for the visualization, matched on its filter column, or the first row when
	 * no id is given.
	 */
	public static Map<String, Object> getEntity(Visualization viz, Object entityId) {
		
		Map<String, Object> entity = null;
		
		String dataConnectionName = ConfigurationUtils.getDataConnectionName(viz);
		String collection = viz.getDataSource();
		String[] columnProperties = viz.getColumnNames();
		String idProperty = viz.getFilterColumn();
		if(idProperty == null || idProperty.isEmpty()){
			// Falls back to a column named "id" when the visualization has no filter column.
			idProperty = "id";
		}
		
		
		// If an entityId is supplied, get matching results
		if (entityId != null  && !entityId.toString().isEmpty()) {
			DBFilter filt = new DataFilterSingleValue(dataConnectionName, collection, idProperty, DBCriteria.Criteria.eq, entityId, columnProperties);
			// An id whose string form is empty is treated like no id, so the first row comes back.
			entity = getDM().getSingleResult(dataConnectionName, filt);
		} else {
			// else get first result
			entity = getDM().getSingleResult(dataConnectionName, collection, columnProperties, null);
		}
		return entity;
	}
	
	/**
	 * Looks up one graph node by its id column. The call asks for at most one result, sorted on
	 * that same column.
	 */
	public static List<Map<String, Object>> getGraphNode(String dataConnectionName, LinkGraphNode src, String elementId) {
		String idProperty = src.getIdCol();
		DBFilter filter = new DataFilterSingleValue(dataConnectionName, src.getCollection(), idProperty, DBCriteria.Criteria.eq, elementId);
		return getDM().getResults(dataConnectionName, filter, idProperty, 1, 1);
	}

}
