/*
 * Builds the $Environment session property value from the JVM runtime name and version, in the
 * form JAVA_<runtime>_<version>.
 */
package com.dortaria.diffusion.client.session.impl;

import net.jcip.annotations.Immutable;

/**
 * Utility creating optional session property $Environment
 *
 */
@Immutable
public final class SessionEnvironmentProperty {

    private SessionEnvironmentProperty() {
    }
    
    static public String getEnvironmentProperty() {
        return String.format(
            "JAVA_%s_%s",
            System.getProperty("java.runtime.name"),
            System.getProperty("java.version"));
    }
}
