package com.pridelia.gateway.config;

import com.pridelia.gateway.util.Util;

import net.jcip.annotations.Immutable;

/**
 * The settings a gateway application reads before its configuration file, each from an
 * environment variable or else a system property of the same name.
 * <ul>
 * <li>{@value #CONFIG_FILE_PROPERTY}: path of the configuration file (default
 * {@value #DEFAULT_CONFIG_FILE})</li>
 * <li>{@value #USE_LOCAL_SERVICES_PROPERTY}: in DYNAMIC mode, start the services of the local file
 * instead of those saved on the server (default false)</li>
 * <li>{@value #AUTO_SAVE_PROPERTY}: in DYNAMIC mode, write configuration changes back to the file
 * (default true)</li>
 * <li>{@value #EXT_DIR_PROPERTY}: directory of extension jars (default none)</li>
 * <li>{@value #ADAPTER_HOME_PROPERTY}: home directory the extension directory is resolved against
 * (default the directory of the framework jar)</li>
 * </ul>
 */
@Immutable
public final class BootstrapConfigHandler {

    /**
     * Name of the configuration file path setting.
     */
    public static final String CONFIG_FILE_PROPERTY = "gateway.config.file";
    /**
     * Name of the use-local-services setting.
     */
    public static final String USE_LOCAL_SERVICES_PROPERTY = "gateway.config.use-local-services";
    /**
     * Name of the auto-save setting.
     */
    public static final String AUTO_SAVE_PROPERTY = "gateway.config.auto-save";
    /**
     * Name of the extension directory setting.
     */
    public static final String EXT_DIR_PROPERTY = "gateway.ext.dir";
    /**
     * Name of the adapter home setting.
     */
    public static final String ADAPTER_HOME_PROPERTY = "adapter.home";
    /**
     * Default configuration file path.
     */
    public static final String DEFAULT_CONFIG_FILE = "configuration.json";

    private final String configFilePath;
    private final boolean useLocalServices;
    private final boolean autoSaveToFile;
    private final String extDirectory;
    private final String adapterHome;

    /**
     * Reads every setting once, at construction.
     */
    public BootstrapConfigHandler() {
        // Every value is read once here, so later changes to the environment or system properties
        // are not seen. The default applies only when neither the variable nor the property is
        // set.
        configFilePath = Util.getFromEnvOrSystemProps(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
        // The defaults differ: an unset environment writes changes back to the file but does not
        // start the local file's services.
        useLocalServices = Util.getFromBooleanEnvOrSystemProps(USE_LOCAL_SERVICES_PROPERTY, false);
        autoSaveToFile = Util.getFromBooleanEnvOrSystemProps(AUTO_SAVE_PROPERTY, true);
        // No default here. Null means no extension directory, and a null adapter home means the
        // framework jar's directory is used.
        extDirectory = Util.getFromEnvOrSystemProps(EXT_DIR_PROPERTY, null);
        adapterHome = Util.getFromEnvOrSystemProps(ADAPTER_HOME_PROPERTY, null);
    }

    /**
     * @return the path of the configuration file
     */
    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * @return whether the services of the local file are used in DYNAMIC mode
     */
    public boolean getUseLocalServices() {
        return useLocalServices;
    }

    /**
     * @return whether configuration changes are written back to the file in DYNAMIC mode
     */
    public boolean getAutoSaveToFile() {
        return autoSaveToFile;
    }

    /**
     * @return the extension jar directory, or null
     */
    public String getExtDirectory() {
        return extDirectory;
    }

    /**
     * @return the adapter home directory, or null
     */
    public String getAdapterHome() {
        return adapterHome;
    }

    @Override
    public String toString() {
        return "BootstrapConfig [configFile=" + configFilePath + ", useLocalServices=" + useLocalServices
            + ", autoSave=" + autoSaveToFile + ", extDir=" + extDirectory + ", adapterHome=" + adapterHome + "]";
    }
}
