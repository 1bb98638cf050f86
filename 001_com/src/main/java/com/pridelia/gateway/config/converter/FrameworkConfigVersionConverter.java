package com.pridelia.gateway.config.converter;

import com.pridelia.gateway.config.model.ApplicationConfigurationModel;

/**
 * Converts between instances of framework configuration versions of different types.
 *
 * @param <T> destination version
 * @param <V> source version
 */
public interface FrameworkConfigVersionConverter<T extends ApplicationConfigurationModel,
                                                 V extends ApplicationConfigurationModel> {

    /**
     * Converts an instance of a framework configuration element into a later version.
     *
     * @param source the configuration element to be converted
     * @return the converted configuration object
     */
    T convert(final V source);
}
