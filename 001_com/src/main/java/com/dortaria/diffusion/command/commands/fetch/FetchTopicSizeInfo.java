package com.dortaria.diffusion.command.commands.fetch;

/**
 * Interface for containing topic size information.
 *
 */
public interface FetchTopicSizeInfo {

    /**
     * A topic has no size info.
     */
    FetchTopicSizeInfo NO_TOPIC_SIZE_INFO = new NoTopicSizeInfo();

    /**
     * Enum for identifying the type of size information contained.
     */
    enum SizeType {
        /** No size information */
        NO_SIZE_INFO,

        /**
         * Reported by implementations not shown here.
         */
        SIMPLE_SIZE_INFO,

        TIME_SERIES_SIZE_INFO
    }

    /**
     * Identify the type of size information contained.
     *
     * @return the size information type.
     */
    SizeType getInfoType();

    /**
     * Get the value size.
     *
     * @return the size of the current value.
     */
    int valueSize();

    /**
     * Get the value count.
     *
     * @return the number of updates that make up the current value
     */
    int valueCount();

    /**
     * Get the total current update size.
     *
     * @return the total size of the updates that make up the current value
     */
    long valueTotalSize();

    /**
     * A topic has no size details.
     */
    class NoTopicSizeInfo implements FetchTopicSizeInfo {

        @Override
        public SizeType getInfoType() {
            // All sizes and counts are zero for a topic without size information.
            return SizeType.NO_SIZE_INFO;
        }

        @Override
        public int valueSize() {
            return 0;
        }

        @Override
        public int valueCount() {
            return 0;
        }

        @Override
        public long valueTotalSize() {
            return 0L;
        }

        @Override
        public String toString() {
            return "NoTopicSizeInfo";
        }
    }
}
