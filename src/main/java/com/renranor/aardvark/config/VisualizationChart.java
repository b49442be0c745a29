/*
 * Extends Visualization with chart settings. The base constructor validates and reads the shared
 * fields first, then chart-specific keys are read from the same map, including axes, series and
 * the number of results to request. The legend flag is derived from the legend type, and the
 * result-set size falls back to the application's configured default when absent.
 */
package com.renranor.aardvark.config;

import com.renranor.aardvark.web.ChartDataType;
import com.renranor.aardvark.web.ChartLegendType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VisualizationChart extends Visualization {
    private String subType;
    private String donutRatio;
    ChartDataType chartDataType;
    private Boolean showLegend;
    private Boolean donut;
    private ChartLegendType legendType;
    private List<Axis> axes = new ArrayList<Axis>();
    /**
     * Keyed by series id in insertion order; a later series with a repeated id replaces the
     * earlier value but keeps the first one's position.
     */
    private Map<Integer, Series> seriesez = new LinkedHashMap<Integer, Series>();
    private int resultSetSize;


    public VisualizationChart(Map<String, Object> viz) throws ConfigurationException {
        super(viz);
        if (viz != null) {
            this.subType = ConfigurationUtils.getString(viz, "subType");
            this.chartDataType = ChartDataType.fromString(ConfigurationUtils.getString(viz,
                                                                                       "chartDataType"));
            this.legendType = ChartLegendType.fromString(ConfigurationUtils.getString(viz,
                                                                                      "chartLegendType"));
            // The legend is shown for every legend type except NONE.
            if (this.legendType == ChartLegendType.NONE) {
                this.showLegend = false;
            } else {
                this.showLegend = true;
            }
            this.donut = ConfigurationUtils.getBool(viz, "donut");
            this.donutRatio = ConfigurationUtils.getString(viz, "donutRatio");
            // Axes section is optional in the JSON
            List<Map<String, Object>> az = (List<Map<String, Object>>) viz.get("axes");
            // Each map becomes an Axis in configuration order; a missing or empty axes list leaves
            // axes empty.
            if (az != null) {
                if (az.size() > 0) {
                    for (Map<String, Object> a : az) {
                        Axis newAxis = new Axis(a);
                        if (newAxis != null) {
                            this.axes.add(newAxis);
                        }
                    }
                }
            }
            // Series are read the same way as axes, with each one stored under its own id.
            List<Map<String, Object>> series = (List<Map<String, Object>>) viz.get("series");
            if (series != null) {
                if (series.size() > 0) {
                    for (Map<String, Object> s : series) {
                        Series newSeries = new Series(s);
                        if (newSeries != null) {
                            seriesez.put(newSeries.getId(), newSeries);
                        }
                    }
                }
            }
            // A value such as "500" is parsed with Integer.parseInt, so non-numeric text throws
            // NumberFormatException; an empty or missing value takes the application-wide default
            // from the global Configuration.
            String resultSetString = ConfigurationUtils.getString(viz, "resultSetSize");
            if (!ConfigurationUtils.isNullOrEmpty(resultSetString)) {
                this.resultSetSize = Integer.parseInt(resultSetString);
            } else {
                this.resultSetSize =
                                     Configuration.getConfiguration().getAppConfig()
                                             .getDefaultSeriesServiceResultSetSize();
            }
        }
    }

    public String getSubType() {
        return this.subType;
    }

    public ChartDataType getChartDataType() {
        return this.chartDataType;
    }

    public ChartLegendType getChartLegendType() {
        return this.legendType;
    }

    public boolean getShowLegend() {
        return this.showLegend;
    }

    public boolean getDonut() {
        return this.donut;
    }

    public String getDonutRatio() {
        return this.donutRatio;
    }

    public List<Axis> getAxes() {
        return this.axes;
    }

    public Map<Integer, Series> getSeriesez() {
        return this.seriesez;
    }

    public int getResultSetSize() {
        return this.resultSetSize;
    }


}
