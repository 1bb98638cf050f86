/*
 * Reports version 2.16.2 of the jackson-module-afterburner artifact through Jackson's Versioned
 * interface. The version is parsed once into a static constant.
 */
package com.fasterxml.jackson.module.afterburner;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion("2.16.2", "com.fasterxml.jackson.module", "jackson-module-afterburner");

    @Override
    public Version version() {
        return VERSION;
    }
}
