/*
 * Turns a MeasuredEntityClassMetrics snapshot into bytes and back. write emits the class name,
 * then the entity map, where each entity's value is itself a map written by writeValues.
 * readUnchecked reads the same fields in the same order and rebuilds the snapshot through its
 * constructor, which copies the maps into sorted ones. The two static helpers are the per-entity
 * value codecs handed to the inherited map methods.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MeasuredEntityClassMetrics}: the class name, then a map of entity names
 * to maps of metric names to values.
 */
@Immutable
@CommandSerialiser(spec = "measured-entity-class-metrics", valueType = MeasuredEntityClassMetrics.class)
public final class MeasuredEntityClassMetricsSerialiser extends AbstractSerialiser<MeasuredEntityClassMetrics> {

    @Override
    public void write(OutputStream out, MeasuredEntityClassMetrics value) throws IOException {
        // The class name goes first, and readUnchecked reads it first too, so the two orders must
        // stay in step.
        EncodedDataCodec.writeString(out, value.getMeasuredEntityClassName());
        writeMap(out, EncodedDataCodec::writeString, MeasuredEntityClassMetricsSerialiser::writeValues, value.getEntities());
    }

    @Override
    protected MeasuredEntityClassMetrics readUnchecked(InputStream in) throws IOException {
        final String className = EncodedDataCodec.readString(in);
        return new MeasuredEntityClassMetrics(
            className,
            readMap(in, EncodedDataCodec::readString, MeasuredEntityClassMetricsSerialiser::readValues));
    }

    /**
     * Each metric is written as its name then a 64-bit integer value. readValues mirrors this
     * exactly, so a change here needs the same change there.
     */
    private static void writeValues(OutputStream out, Map<String, Long> values) throws IOException {
        writeMap(out, EncodedDataCodec::writeString, EncodedDataCodec::writeInt64, values);
    }

    private static Map<String, Long> readValues(InputStream in) throws IOException {
        return readMap(in, EncodedDataCodec::readString, EncodedDataCodec::readInt64);
    }
}
