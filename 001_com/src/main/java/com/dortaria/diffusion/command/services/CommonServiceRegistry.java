/*
 * Registry built on the shared CommonServices table, so each common service is found by indexing
 * that table with its ID.
 */
package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.command.services.definition.CommonServices;

/**
 * Registry of common services
 *
 */
public final class CommonServiceRegistry extends ServiceDefinitionRegistryImpl {

    /**
     * Constructor.
     */
    public CommonServiceRegistry() {
        // The table's index positions must match the service IDs.
        super(CommonServices.BY_SERVICE_ID);
    }
}
