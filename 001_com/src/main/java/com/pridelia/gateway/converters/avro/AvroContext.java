package com.pridelia.gateway.converters.avro;

import com.fasterxml.jackson.dataformat.avro.AvroFactory;

import net.jcip.annotations.Immutable;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;

/**
 * Container for reusable avro de(serialize) objects.
 *
 */
@Immutable
public final class AvroContext {

    private AvroContext() {

    }

    /**
     * Shared factory instance, reused by the converters.
     */
    static final AvroFactory AVRO_FACTORY = new AvroFactory();

    /**
     * Avro's shared encoder and decoder factories, reused rather than created per conversion.
     */
    static final EncoderFactory ENCODER_FACTORY = EncoderFactory.get();

    static final DecoderFactory DECODER_FACTORY = DecoderFactory.get();
}
