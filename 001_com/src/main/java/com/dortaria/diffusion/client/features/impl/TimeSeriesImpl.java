/*
 * Appends and edits time series events. Each call serializes a typed value with the DataType
 * looked up for its class and sends it with the topic path to one of three services, and each
 * service's future yields the event's metadata. An append may carry an explicit timestamp, which
 * selects between the two append services; an edit names the original event by its sequence
 * number. Range queries are served by a single RangeQuery built in the constructor and handed out
 * unchanged.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.timeseries.query.RangeQueryImpl;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the time series feature.
 *
 */
@Immutable
public final class TimeSeriesImpl extends AbstractFeature implements TimeSeries {

    private final DataTypes dataTypes;

    /**
     * Built once from the RANGE_QUERY service with createDefault; rangeQuery() returns this same
     * instance on every call.
     */
    private final RangeQuery<Bytes> rangeQuery;

    private final ServiceReference<TimeSeriesAppendRequest, EventMetadata> appendService;
    private final ServiceReference<TimeSeriesTimestampAppendRequest, EventMetadata> appendTimestampService;
    private final ServiceReference<TimeSeriesEditRequest, EventMetadata> editService;

    /**
     * Constructor.
     *
     * @param publicSession  the user session
     * @param internalSession the internal session
     * @param dataTypes a data-type lookup system
     */
    public TimeSeriesImpl(
        Session publicSession,
        InternalSession internalSession,
        final DataTypes dataTypes) {

        super(publicSession, internalSession);
        this.dataTypes = dataTypes;
        ServiceLocator serviceLocator = internalSession.getServiceLocator();
        this.rangeQuery = RangeQueryImpl.createDefault(serviceLocator.obtainService(CommonServices.RANGE_QUERY));

        this.appendService = serviceLocator.obtainService(CommonServices.TIME_SERIES_APPEND);
        this.appendTimestampService = serviceLocator.obtainService(CommonServices.TIME_SERIES_TIMESTAMP_APPEND);
        this.editService = serviceLocator.obtainService(CommonServices.TIME_SERIES_EDIT);
    }

    @Override
    public RangeQuery<Bytes> rangeQuery() {
        return rangeQuery;
    }

    @Override
    public <V> CompletableFuture<EventMetadata> append(
        final String topicPath, final Class<V> valueClass, final V value) {

        // The value class is checked first, then the topic path; the value itself is not
        // null-checked here and is passed straight to toBytes.
        DataType<V> dataType = dataTypes.getByClass(Objects.requireNonNull(valueClass, "valueClass is null"));
        TimeSeriesAppendRequest request = new TimeSeriesAppendRequest(
            Objects.requireNonNull(topicPath, "topicPath is null"),
            dataType,
            IBytes.toIBytes(dataType.toBytes(value)));

        // The returned future completes when the append command does, with its result mapped
        // through Functions.identity().
        return appendService.sendCommand(request).thenApply(Functions.identity());
    }

    @Override
    public <V> CompletableFuture<EventMetadata> append(
        final String topicPath, final Class<V> valueClass, final V value, final Instant timestamp) {

        DataType<V> dataType = dataTypes.getByClass(Objects.requireNonNull(valueClass, "valueClass is null"));
        // Arguments are evaluated left to right, so the timestamp is null-checked only after the
        // value has been serialized. It is sent as epoch milliseconds, and Instant.toEpochMilli
        // throws ArithmeticException for an instant too far from the epoch to fit in a long.
        TimeSeriesTimestampAppendRequest request = new TimeSeriesTimestampAppendRequest(
            Objects.requireNonNull(topicPath, "topicPath is null"),
            dataType,
            IBytes.toIBytes(dataType.toBytes(value)),
            Objects.requireNonNull(timestamp, "timestamp is null").toEpochMilli());

        // Sent through the timestamp-append service rather than the plain append service.
        return appendTimestampService.sendCommand(request).thenApply(Functions.identity());
    }

    @Override
    public <V> CompletableFuture<EventMetadata> edit(
        String topicPath, long sequence, Class<V> valueClass, V value) {

        DataType<V> dataType = dataTypes.getByClass(Objects.requireNonNull(valueClass, "valueClass is null"));

        // The sequence is passed through without any range check here, and topicPath is checked
        // before the value is serialized.
        TimeSeriesEditRequest request = new TimeSeriesEditRequest(
            Objects.requireNonNull(topicPath, "topicPath is null"),
            dataType,
            sequence,
            IBytes.toIBytes(dataType.toBytes(value)));

        return editService.sendCommand(request).thenApply(Functions.identity());
    }

}
