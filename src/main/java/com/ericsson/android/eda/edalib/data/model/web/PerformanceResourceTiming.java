/*
 * Holds one resource timing entry as nullable public fields with no behaviour of its own. Avro
 * reflection turns it into a record, and each @AvroName gives the schema a snake_case field name
 * in place of the capitalized Java name.
 */
package com.ericsson.android.eda.edalib.data.model.web;

import androidx.annotation.Keep;

import org.apache.avro.reflect.AvroName;
import org.apache.avro.reflect.Nullable;

@Keep
public class PerformanceResourceTiming {
    @AvroName("name")
    @Nullable
    public String Name;
    @AvroName("entry_type")
    @Nullable
    public String EntryType;
    @AvroName("fetch_start")
    @Nullable
    public Double FetchStart;
    @AvroName("domain_lookup_start")
    @Nullable
    public Double DomainLookupStart;
    @AvroName("domain_lookup_end")
    @Nullable
    public Double DomainLookupEnd;
    @AvroName("connect_start")
    @Nullable
    public Double ConnectStart;
    @AvroName("connect_end")
    @Nullable
    public Double ConnectEnd;
    @AvroName("secure_connection_start")
    @Nullable
    public Double SecureConnectionStart;
    @AvroName("request_start")
    @Nullable
    public Double RequestStart;
    @AvroName("response_start")
    @Nullable
    public Double ResponseStart;
    @AvroName("response_end")
    @Nullable
    public Double ResponseEnd;
    /**
     * Duration and StartTime are Long, while the other time points are Double, so these two carry
     * whole numbers only in the schema.
     */
    @AvroName("duration")
    @Nullable
    public Long Duration;
    @AvroName("next_hop_protocol")
    @Nullable
    public String NextHopProtocol;
    @AvroName("worker_start")
    @Nullable
    public Double WorkerStart;
    @AvroName("redirect_start")
    @Nullable
    public Double RedirectStart;
    @AvroName("redirect_end")
    @Nullable
    public Double RedirectEnd;
    @AvroName("start_time")
    @Nullable
    public Long StartTime;
    @AvroName("initiator_type")
    @Nullable
    public String InitiatorType;
    /**
     * The three size fields are Integer, so each becomes an int union with null.
     */
    @AvroName("transfer_size")
    @Nullable
    public Integer TransferSize;
    @AvroName("encoded_body_size")
    @Nullable
    public Integer EncodedBodySize;
    @AvroName("decoded_body_size")
    @Nullable
    public Integer DecodedBodySize;
}
