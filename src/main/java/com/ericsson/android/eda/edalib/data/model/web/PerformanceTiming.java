/*
 * Holds one page-load timing snapshot as nullable Long fields, which Avro reflection serializes
 * under the snake_case names given by @AvroName. The class carries no logic, so its schema is
 * fixed entirely by these field types, names and their declaration order.
 */
package com.ericsson.android.eda.edalib.data.model.web;

import androidx.annotation.Keep;

import org.apache.avro.reflect.AvroName;
import org.apache.avro.reflect.Nullable;

@Keep
public class PerformanceTiming {
    /**
     * Every field here is Long, unlike the Double time points of PerformanceResourceTiming, so all
     * values are whole numbers in the schema.
     */
    @AvroName("navigation_start")
    @Nullable
    public Long NavigationStart;

    @AvroName("unload_event_start")
    @Nullable
    public Long UnloadEventStart;

    @AvroName("unload_event_end")
    @Nullable
    public Long UnloadEventEnd;

    @AvroName("redirect_start")
    @Nullable
    public Long RedirectStart;

    @AvroName("redirect_end")
    @Nullable
    public Long RedirectEnd;

    @AvroName("fetch_start")
    @Nullable
    public Long FetchStart;

    @AvroName("domain_lookup_start")
    @Nullable
    public Long DomainLookupStart;

    @AvroName("domain_lookup_end")
    @Nullable
    public Long DomainLookupEnd;

    @AvroName("connect_start")
    @Nullable
    public Long ConnectStart;

    @AvroName("connect_end")
    @Nullable
    public Long ConnectEnd;

    @AvroName("secure_connection_start")
    @Nullable
    public Long SecureConnectionStart;

    @AvroName("request_start")
    @Nullable
    public Long RequestStart;

    @AvroName("response_start")
    @Nullable
    public Long ResponseStart;

    @AvroName("response_end")
    @Nullable
    public Long ResponseEnd;

    /**
     * The dom_ and load_event_ names are schema field names; changing one alters what readers of
     * the Avro data must expect.
     */
    @AvroName("dom_loading")
    @Nullable
    public Long DomLoading;

    @AvroName("dom_interactive")
    @Nullable
    public Long DomInteractive;

    @AvroName("dom_content_loaded_event_start")
    @Nullable
    public Long DomContentLoadedEventStart;

    @AvroName("dom_content_loaded_event_end")
    @Nullable
    public Long DomContentLoadedEventEnd;

    @AvroName("dom_complete")
    @Nullable
    public Long DomComplete;

    @AvroName("load_event_start")
    @Nullable
    public Long LoadEventStart;

    @AvroName("load_event_end")
    @Nullable
    public Long LoadEventEnd;
}
