package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

/**
 * A façade to handle the conversion of a data from a source call-back.
 *
 */
public interface UpdateConversionFacade {

    /**
     * Performs conversion
     *
     * @param value value to be converted
     * @param internalPayloadConverter payload converter
     * @param <T> Java type of converted object
     *
     * @return the converted value
     */
    <T> T convert(Object value, InternalPayloadConverter<?, T> internalPayloadConverter)
            throws PayloadConversionException;

    /**
     * An implementation which converts updates before they are published.
     */
    class DefaultUpdateConversionFacade implements UpdateConversionFacade {

        /**
         * Exceptions other than PayloadConversionException are wrapped, so callers need to handle
         * only PayloadConversionException. Existing PayloadConversionExceptions are rethrown
         * unchanged and are not wrapped twice.
         */
        @Override
        public <T> T convert(Object value, InternalPayloadConverter<?, T> internalPayloadConverter)
            throws PayloadConversionException {
            try {
                return internalPayloadConverter.convert(value);
            } catch (final PayloadConversionException ex) {
                throw ex;
            } catch (final Exception ex) {
                throw new PayloadConversionException("Failed to convert data", ex);
            }
        }
    }

    /**
     * An implementation which doesn't convert updates before they are published.
     */
    class NoOpUpdateConversionFacade implements UpdateConversionFacade {

        @Override
        public <T> T convert(Object value, InternalPayloadConverter<?, T> internalPayloadConverter)
            throws PayloadConversionException {
            return (T) value;
        }
    }
}
