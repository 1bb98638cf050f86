package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Request type enum.
 *
 */
public enum GatewayRequestType {

    /**
     * getConfiguration().
     */
    GET_CONFIGURATION(false, false, false),

    /**
     * getStatus().
     */
    GET_STATUS(false, false, false),

    /**
     * getOperations().
     */
    GET_OPERATIONS(false, false, false),

    /**
     * getOperationDetail(operationId).
     */
    GET_OPERATION_DETAIL(false, false, false),

    /**
     * invokeOperation(operationId, parameters).
     */
    INVOKE_OPERATION(false, false, true),

    /**
     * addService().
     */
    ADD_SERVICE(true, false, true),

    /**
     * updateService().
     */
    UPDATE_SERVICE(true, false, true),

    /**
     * removeService().
     */
    REMOVE_SERVICE(true, false, true),

    /**
     * getServices().
     */
    GET_SERVICES(false, false, false),

    /**
     * getServiceTypes().
     */
    GET_SERVICE_TYPES(false, false, false),

    /**
     * GatewayService.getConfiguration().
     */
    GET_SERVICE_CONFIGURATION(true, true, false),

    /**
     * GatewayService.getStatus().
     */
    GET_SERVICE_STATUS(true, true, false),

    /**
     * GatewayService.getOperations().
     */
    GET_SERVICE_OPERATIONS(true, true, false),

    /**
     * GatewayService.getOperationDetail(operationId).
     */
    GET_SERVICE_OPERATION_DETAIL(true, true, false),

    /**
     * GatewayService.invokeOperation(operationId, parameters).
     */
    INVOKE_SERVICE_OPERATION(true, true, true);

    /**
     * Each constant sets these three flags in its constructor, and they are never changed
     * afterwards.
     */
    private final boolean needsServiceSupport;
    private final boolean isServiceSpecific;
    private final boolean needsUpdatePermission;

    /**
     * The byte values here are the wire encoding of each request type. Changing a value or reusing
     * one breaks the exchange with any peer that still uses the old mapping.
     */
    private static final EnumConverter<GatewayRequestType> CONVERTER = new EnumConverter.Builder<>(
        GatewayRequestType.class)
            .bimap(0x01, GET_CONFIGURATION)
            .bimap(0x02, GET_STATUS)
            .bimap(0x03, GET_OPERATIONS)
            .bimap(0x04, GET_OPERATION_DETAIL)
            .bimap(0x05, INVOKE_OPERATION)
            .bimap(0x06, ADD_SERVICE)
            .bimap(0x07, UPDATE_SERVICE)
            .bimap(0x08, REMOVE_SERVICE)
            .bimap(0x09, GET_SERVICES)
            .bimap(0x0A, GET_SERVICE_TYPES)
            .bimap(0x0B, GET_SERVICE_CONFIGURATION)
            .bimap(0x0C, GET_SERVICE_STATUS)
            .bimap(0x0D, GET_SERVICE_OPERATIONS)
            .bimap(0x0E, GET_SERVICE_OPERATION_DETAIL)
            .bimap(0x0F, INVOKE_SERVICE_OPERATION)
            .build();

    /**
     * Constructor.
     *
     * @param needsServiceSupport whether the request requires service support
     * @param isServiceSpecific whether the request operates on an existing service
     * @param needsUpdatePermission whether the request requires update permission
     */
    GatewayRequestType(boolean needsServiceSupport, boolean isServiceSpecific, boolean needsUpdatePermission) {
        // For example, INVOKE_SERVICE_OPERATION sets all three flags, while GET_STATUS sets none
        // of them.
        this.needsServiceSupport = needsServiceSupport;
        this.isServiceSpecific = isServiceSpecific;
        this.needsUpdatePermission = needsUpdatePermission;
    }

    /**
     * Whether the request requires service support.
     *
     * @return the need for service support
     */
    public boolean needsServiceSupport() {
        return needsServiceSupport;
    }

    /**
     * whether the request operates on an existing service.
     *
     * @return whether the request is service specific
     */
    public boolean isServiceSpecific() {
        // In the constants above, only the types that are service specific are also the ones that
        // require service support.
        return isServiceSpecific;
    }

    /**
     * whether the request needs update permission.
     *
     * @return whether the request needs update permission
     */
    public boolean needsUpdatePermission() {
        return needsUpdatePermission;
    }

    /**
     * Convert to byte value.
     *
     * @return byte value of enum
     */
    public final byte toByte() {
        return CONVERTER.toByte(this);
    }

    /**
     * Convert from byte value.
     *
     * @param byteValue the encoded request type
     * @return request type corresponding to provided byte value
     */
    public static GatewayRequestType fromByte(byte byteValue) {
        return CONVERTER.fromByte(byteValue);
    }
}
