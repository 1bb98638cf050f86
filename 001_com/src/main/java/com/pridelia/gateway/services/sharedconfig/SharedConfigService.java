/*
 * Exposes one registered shared config as a FrameworkService. Identity queries (name, ID, type and
 * description) are answered from its SharedConfigDetail, and the parsed core config is kept
 * alongside it. The raw configuration text is not held here; it is looked up in the ConfigRegister
 * by name and type on every call. The lifecycle operations do no work and complete at once.
 */
package com.pridelia.gateway.services.sharedconfig;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.services.FrameworkService;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Shared Config service.
 */
@ThreadSafe
public final class SharedConfigService implements FrameworkService {
    private final SharedCoreConfig coreSharedConfig;
    private final SharedConfigDetail sharedConfigDetail;
    private final ConfigRegister configRegister;

    /**
     * Constructor.
     * @param sharedConfigDetail The details of the service.
     * @param coreSharedConfig The shared core configuration.
     * @param configRegister The configuration register.
     */
    public SharedConfigService(SharedConfigDetail sharedConfigDetail, SharedCoreConfig coreSharedConfig,
                               ConfigRegister configRegister) {
        this.sharedConfigDetail = sharedConfigDetail;
        this.coreSharedConfig = coreSharedConfig;
        this.configRegister = configRegister;
    }

    @Override
    public String getName() {
        return sharedConfigDetail.getName();
    }

    @Override
    public String getDescription() {
        return sharedConfigDetail.getDescription();
    }

    @Override
    public String getType() {
        return sharedConfigDetail.getType();
    }

    @Override
    public UUID getId() {
        return sharedConfigDetail.getId();
    }

    @Override
    public String getRawCoreConfiguration() {
        // Reads the stored text on each call, so the result reflects whatever the register now
        // holds for this name and type. SharedConfigServiceHandler.add passes this text through
        // the hidden field handler before it is served.
        return configRegister.getRawCoreSharedConfigConfiguration(getName(), getType());
    }

    @Override
    public Gateway.RequestStream getRequestStream() {
        return sharedConfigDetail.getRequestStream();
    }

    /**
     * Obtains the shared core config for this shared config.
     *
     * @return the core shared config.
     */
    public SharedCoreConfig getCoreSharedConfig() {
        return coreSharedConfig;
    }

    /**
     * Obtains the shared config.
     *
     * @return the shared config.
     */
    public SharedConfig getSharedConfig() {
        return sharedConfigDetail.getSharedConfig();
    }

    /**
     * Start, pause and resume all return already-completed futures; pause and resume report true.
     */
    @Override
    public CompletableFuture<?> start() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Boolean> pause(ServiceHandler.PauseReason pauseReason) {
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletableFuture<Boolean> resume(ServiceHandler.ResumeReason resumeReason) {
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public String toString() {
        // SharedConfigDetail.toString returns the SharedConfig's own string, so log lines read
        // "shared config" followed by that.
        return "shared config " + sharedConfigDetail;
    }
}
