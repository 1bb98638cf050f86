/*
 * Converts gateway configuration modes to and from their one-byte wire values, with STATIC as 0
 * and DYNAMIC as 1.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Converter for configuration modes.
 *
 */
@Immutable
final class ConfigurationModeConvertor {

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private ConfigurationModeConvertor() { }
    
    private static final EnumConverter<Gateway.ConfigurationMode> MODE_CONVERTER =
    new EnumConverter.Builder<>(Gateway.ConfigurationMode.class).
        bimap(0, Gateway.ConfigurationMode.STATIC).
        bimap(1, Gateway.ConfigurationMode.DYNAMIC).
        build();

    static Gateway.ConfigurationMode fromByte(byte byteValue) {
        return MODE_CONVERTER.fromByte(byteValue);
    }

    static byte toByte(Gateway.ConfigurationMode configurationMode) {
        return MODE_CONVERTER.toByte(configurationMode);
    }
}
