/*
 * Empty type with no members; RadioInfo only declares its data_metrics field with it.
 */
package com.ericsson.android.eda.edalib.data.model.probe;

public class DataMetricInfo {
}
