/*
 * Holds a sink service's settings as an immutable value: an optional payload converter and an
 * auto-subscribe flag. Converter names are read through the converter, or are an empty list when
 * none is set.
 */
package com.pridelia.gateway;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of InternalSinkServiceProperties
 */
@Immutable
public final class SinkServicePropertiesImpl implements InternalSinkServiceProperties {

    /**
     * May be null, meaning no conversion; getPayloadConverterNames then returns an empty list and
     * toString prints "[]".
     */
    private final InternalPayloadConverter<?, ?> payloadConverter;
    private final boolean autoSubscribe;

    /**
     * Constructor.
     *
     * @param payloadConverter the payload converter
     * @param autoSubscribe    whether the service auto subscribes
     */
    SinkServicePropertiesImpl(
        final InternalPayloadConverter<?, ?> payloadConverter,
        boolean autoSubscribe) {
        // Both values are stored as given, with no null check on the converter.
        this.payloadConverter = payloadConverter;
        this.autoSubscribe = autoSubscribe;
    }

    @Override
    public List<String> getPayloadConverterNames() {
        return payloadConverter == null ? Collections.emptyList() : payloadConverter.getNames();
    }

    @Override
    public boolean autoSubscribe() {
        return autoSubscribe;
    }

    @Override
    public InternalPayloadConverter<?, ?> getPayloadConverter() {
        return payloadConverter;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts a null converter, so a sink with no converter still hashes.
        return Objects.hash(payloadConverter, autoSubscribe);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SinkServicePropertiesImpl)) {
            return false;
        }
        SinkServicePropertiesImpl other = (SinkServicePropertiesImpl) obj;

        // Converters are compared by reference, so two instances holding distinct converters are
        // unequal even if those converters are equal; hashCode agrees whenever this test passes.
        return payloadConverter == other.payloadConverter && autoSubscribe == other.autoSubscribe;
    }

    @Override
    public String toString() {
        return "SinkServiceProperties [" + "AutoSubscribe=" + autoSubscribe + ", PayloadConverterNames=" +
            getPayloadConverterNames()
            + ']';
    }
}
