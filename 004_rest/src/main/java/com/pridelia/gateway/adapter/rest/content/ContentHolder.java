package com.pridelia.gateway.adapter.rest.content;

import net.jcip.annotations.Immutable;

/**
 * Holder of the mapped content and the content characteristics.
 *
 * @param <T> the mapped content type
 *
 */
@Immutable
public final class ContentHolder<T> {

    /**
     * Flag indicating whether the content was mapped or not
     */
    private final boolean contentMapped;

    /**
     * The content
     */
    private final T content;

    /**
     * The length of the content serialized as a {@link String}, otherwise -1
     */
    private final long length;

    /**
     * The content type e.g. "text", "application"
     */
    private final String type;

    /**
     * The content subtype e.g. "plain", "json"
     */
    private final String subType;

    /**
     * Create a mapped content holder
     *
     * @param content The content
     * @param length The length of the content as a {@link String}
     * @param type The content type e.g. "text", "application"
     * @param subType The content subtype e.g. "plain", "json"
     * @param <T> The content type
     * @return The constructed content holder
     */
    public static <T> ContentHolder<T> mappedContent(T content, long length, String type, String subType) {
        // The length is taken as given and is not checked against the content; the shown mappers
        // pass the String's character count.
        return new ContentHolder<>(true, content, length, type, subType);
    }

    /**
     * Create an unmapped content holder
     *
     * @param content The content
     * @param type The content type e.g. "text", "application"
     * @param subType The content subtype e.g. "plain", "json"
     * @param <T> The content type
     * @return The constructed content holder
     */
    public static <T> ContentHolder<T> unmappedContent(T content, String type, String subType) {
        // Unmapped content always records a length of -1, so a negative length means the content
        // was not serialized.
        return new ContentHolder<>(false, content, -1, type, subType);
    }

    /**
     * Every field is final and assigned once. Whether the holder is truly immutable still depends
     * on the content object passed in.
     */
    private ContentHolder(boolean contentMapped, T content, long length, String type, String subType) {
        this.contentMapped = contentMapped;
        this.content = content;
        this.length = length;
        this.type = type;
        this.subType = subType;
    }

    public boolean isContentMapped() {
        return contentMapped;
    }

    public T getContent() {
        return content;
    }

    public long getLength() {
        return length;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    @Override
    public String toString() {
        // The content itself is left out, so large or sensitive payloads never appear in log
        // output.
        return "ContentHolder{" +
            "contentMapped=" + contentMapped +
            ", length=" + length +
            ", type='" + type + '\'' +
            ", subType='" + subType + '\'' +
            '}';
    }

}
