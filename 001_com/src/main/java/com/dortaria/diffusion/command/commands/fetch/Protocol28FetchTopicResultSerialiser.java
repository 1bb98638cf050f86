/*
 * Writes and reads a fetch topic result whose encoding ends in a size information block. write
 * emits the base fields and then a one-byte size type tag. The number fields that follow depend on
 * that tag. readUnchecked reads the fields back in the same order and rebuilds the matching size
 * info object.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Fetch topic result serialiser for protocol 28.
 *
 */
@CommandSerialiser(spec = "protocol28-fetch-topic-result", valueType = FetchTopicResult.class)
@Immutable
public final class Protocol28FetchTopicResultSerialiser extends FetchTopicResultSerialiser {

    /**
     * Fixes the wire byte for each size type as 0, 1 and 2, so both ends must use the same
     * mapping.
     */
    private static final EnumConverter<FetchTopicSizeInfo.SizeType> CONVERTER =
        new EnumConverter.Builder<>(FetchTopicSizeInfo.SizeType.class).
            bimap(0, FetchTopicSizeInfo.SizeType.NO_SIZE_INFO).
            bimap(1, FetchTopicSizeInfo.SizeType.SIMPLE_SIZE_INFO).
            bimap(2, FetchTopicSizeInfo.SizeType.TIME_SERIES_SIZE_INFO).
            build();

    /**
     * Constructor.
     */
    public Protocol28FetchTopicResultSerialiser() {
    }

    @Override
    public void write(OutputStream output, FetchTopicResult result) throws IOException {
        // The size block comes after everything the superclass writes, which readUnchecked expects
        // to be path, type, value and properties index.
        super.write(output, result);
        FetchTopicSizeInfo sizeInfo = result.sizeInfo();
        FetchTopicSizeInfo.SizeType infoType = sizeInfo.getInfoType();
        // For example, a time series result with value size 10, count 3 and total 30 is sent as
        // tag byte 2, then int32 10, int32 3 and int64 30. A no-size result is sent as the tag
        // byte alone.
        EncodedDataCodec.writeByte(output, CONVERTER.toByte(infoType));
        if (infoType == FetchTopicSizeInfo.SizeType.SIMPLE_SIZE_INFO) {
            EncodedDataCodec.writeInt32(output, sizeInfo.valueSize());
        }
        else if(infoType == FetchTopicSizeInfo.SizeType.TIME_SERIES_SIZE_INFO) {
            EncodedDataCodec.writeInt32(output, sizeInfo.valueSize());
            EncodedDataCodec.writeInt32(output, sizeInfo.valueCount());
            EncodedDataCodec.writeInt64(output, sizeInfo.valueTotalSize());
        }

    }

    @Override
    public FetchTopicResult readUnchecked(InputStream input) throws IOException {
        // Java evaluates the arguments left to right, so the five reads consume the stream in the
        // order write produced it.
        return new FetchTopicResult(readPath(input), readType(input), readValue(input), readPropertiesIndex(input), readSizeInfo(input));
    }

    
    private FetchTopicSizeInfo readSizeInfo(InputStream input) throws IOException {
        
        // Any type other than the two sized ones falls to the else branch and gets the shared
        // no-size constant, with no further bytes read.
        FetchTopicSizeInfo.SizeType infoType = CONVERTER.fromByte(EncodedDataCodec.readByte(input));
        FetchTopicSizeInfo topicSizeInfo;
        if(infoType == FetchTopicSizeInfo.SizeType.SIMPLE_SIZE_INFO){
            topicSizeInfo = new SimpleTopicSizeInfo(EncodedDataCodec.readInt32(input));
        }
        else if(infoType == FetchTopicSizeInfo.SizeType.TIME_SERIES_SIZE_INFO){
            topicSizeInfo = new TimeSeriesSizeInfo(EncodedDataCodec.readInt32(input), EncodedDataCodec.readInt32(input), EncodedDataCodec.readInt64(input));
        }
        else{
            topicSizeInfo = FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
        }
        return topicSizeInfo;
        
    }

}
