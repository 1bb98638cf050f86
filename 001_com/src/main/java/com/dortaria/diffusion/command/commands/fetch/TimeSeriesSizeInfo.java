/*
 * Size information for a time series topic. It holds value size, value count and total size as
 * three independent numbers and returns them as given.
 */
package com.dortaria.diffusion.command.commands.fetch;

import java.util.Objects;

/**
 * Size information for timeseries topics 
 *
 */
public final class TimeSeriesSizeInfo implements FetchTopicSizeInfo {

    private final int valueSize;
    private final int valueCount;
    /**
     * Kept as a long because it can exceed the int range of the other two fields.
     */
    private final long valueTotalSize;
    
    /**
     * Nothing here checks that the three values agree with one another. For example,
     * valueTotalSize is not compared with valueSize times valueCount, so callers must pass
     * consistent numbers.
     */
    public TimeSeriesSizeInfo(int valueSize, int valueCount, long valueTotalSize) {
        this.valueSize = valueSize;
        this.valueCount = valueCount;
        this.valueTotalSize = valueTotalSize;
    }
    
    @Override
    public SizeType getInfoType() {
        return SizeType.TIME_SERIES_SIZE_INFO;
    }

    @Override
    public int valueSize() {
        return this.valueSize;
    }

    @Override
    public int valueCount() {
        return this.valueCount;
    }

    @Override
    public long valueTotalSize() {
        return this.valueTotalSize;
    }
    
    @Override
    public int hashCode() {
        // Hashes all three fields, which matches equals. Two instances are equal only when size,
        // count and total all match.
        return Objects.hash(this.valueCount, this.valueSize, this.valueTotalSize);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeSeriesSizeInfo)) {
            return false;
        }
        
        TimeSeriesSizeInfo other = (TimeSeriesSizeInfo) obj;
        
        return this.valueCount == other.valueCount 
                && this.valueSize == other.valueSize 
                && this.valueTotalSize == other.valueTotalSize;
    }
    
    @Override
    public String toString() {
        return "TimeSeriesSizeInfo [valueSize=" + this.valueSize + ", valueCount=" + this.valueCount + ", valueTotalSize=" + this.valueTotalSize + "]";
    }
}
