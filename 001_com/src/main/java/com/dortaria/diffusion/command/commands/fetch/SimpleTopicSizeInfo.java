/*
 * Size information for a single value. It reports a count of 1 and a total equal to its one size.
 */
package com.dortaria.diffusion.command.commands.fetch;

import java.util.Objects;

/**
 * Size information for non-timeseries topics (and all non-timeseries nodes in timeseries topic trees) 
 *
 */
public final class SimpleTopicSizeInfo implements FetchTopicSizeInfo {

    private final int size;
    
    /**
     * Constructor.
     */
    public SimpleTopicSizeInfo(int size) {
        this.size = size;
    }
    
    @Override
    public SizeType getInfoType() {
        return SizeType.SIMPLE_SIZE_INFO;
    }
    
    @Override
    public int valueSize() {
        return this.size;
    }

    @Override
    public int valueCount() {
        // Always 1, so valueTotalSize equals the size. For example, size 42 gives count 1 and
        // total 42.
        return 1;
    }
    
    @Override
    public long valueTotalSize() {
        // The int size is widened to long to match the interface type. No multiplication takes
        // place, so nothing can overflow.
        return this.size;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(this.size);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Because of the instanceof check, this never equals a TimeSeriesSizeInfo, even one with
        // the same numbers.
        if (!(obj instanceof SimpleTopicSizeInfo)) {
            return false;
        }
        
        SimpleTopicSizeInfo other = (SimpleTopicSizeInfo) obj;
        
        return this.size == other.size;
        
    }
    
    @Override
    public String toString() {
        return "SimpleTopicSizeInfo [size=" + this.size + "]";
    }
    
}
