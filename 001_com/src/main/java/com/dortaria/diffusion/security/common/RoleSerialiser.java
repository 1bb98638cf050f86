/*
 * Encodes and decodes security roles as a fixed run of fields: name, global permissions, default
 * path permissions, per-path permissions, included role names, then an optional locking principal.
 * Static factories choose, per protocol, the converters that give each permission its numeric
 * code, and whether the locking principal field exists. Protocol 14 writes the topic view global
 * permissions and EXPOSE_BRANCH under the unknown codes. Protocol 16 gives the topic view
 * permissions codes 9 and 10, protocol 17 adds the locking principal, and protocol 22 gives
 * EXPOSE_BRANCH code 11. write and readUnchecked must keep the same field order, because nothing
 * in the stream marks where a field starts.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The serialiser/deserialiser of {@link SecurityControl.Role} values.
 *
 */
@Immutable
public final class RoleSerialiser extends AbstractSerialiser<SecurityControl.Role> {

    /**
     * The path permission converter used by the protocol 22 role serialiser.
     */
    public static final EnumConverter<PathPermission>
        PROTOCOL_22_PATH_PERMISSION_CONVERTER =
            new EnumConverter.Builder<>(PathPermission.class)
                .bimap(0, PathPermission.READ_TOPIC)
                .bimap(1, PathPermission.UPDATE_TOPIC)
                .bimap(2, PathPermission.MODIFY_TOPIC)
                .bimap(3, PathPermission.SEND_TO_MESSAGE_HANDLER)
                .bimap(4, PathPermission.SEND_TO_SESSION)
                .bimap(5, PathPermission.SELECT_TOPIC)
                .bimap(6, PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS)
                .bimap(7, PathPermission.EDIT_TIME_SERIES_EVENTS)
                .bimap(8, PathPermission.EDIT_OWN_TIME_SERIES_EVENTS)
                .bimap(9, PathPermission.ACQUIRE_LOCK)
                .bimap(10, PathPermission.UNKNOWN_PATH_PERMISSION)
                .bimap(11, PathPermission.EXPOSE_BRANCH)
                .build();

    /**
     * The global permission converter used by the protocol 16 and later role serialisers.
     */
    public static final EnumConverter<GlobalPermission>
        PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER =
            new EnumConverter.Builder<>(GlobalPermission.class)
                .bimap(0, GlobalPermission.AUTHENTICATE)
                .bimap(1, GlobalPermission.VIEW_SESSION)
                .bimap(2, GlobalPermission.MODIFY_SESSION)
                .bimap(3, GlobalPermission.REGISTER_HANDLER)
                .bimap(4, GlobalPermission.VIEW_SERVER)
                .bimap(5, GlobalPermission.CONTROL_SERVER)
                .bimap(6, GlobalPermission.VIEW_SECURITY)
                .bimap(7, GlobalPermission.MODIFY_SECURITY)
                .bimap(8, GlobalPermission.UNKNOWN_GLOBAL_PERMISSION)
                .bimap(9, GlobalPermission.READ_TOPIC_VIEWS)
                .bimap(10, GlobalPermission.MODIFY_TOPIC_VIEWS)
                .build();

    /**
     * The path permission converter used by the protocol 14 to 17 role serialisers.
     * EXPOSE_BRANCH is written as the unknown path permission.
     */
    public static final EnumConverter<PathPermission>
        PROTOCOL_14_PATH_PERMISSION_CONVERTER =
            new EnumConverter.Builder<>(PathPermission.class)
                .bimap(0, PathPermission.READ_TOPIC)
                .bimap(1, PathPermission.UPDATE_TOPIC)
                .bimap(2, PathPermission.MODIFY_TOPIC)
                .bimap(3, PathPermission.SEND_TO_MESSAGE_HANDLER)
                .bimap(4, PathPermission.SEND_TO_SESSION)
                .bimap(5, PathPermission.SELECT_TOPIC)
                .bimap(6, PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS)
                .bimap(7, PathPermission.EDIT_TIME_SERIES_EVENTS)
                .bimap(8, PathPermission.EDIT_OWN_TIME_SERIES_EVENTS)
                .bimap(9, PathPermission.ACQUIRE_LOCK)
                .bimap(10, PathPermission.UNKNOWN_PATH_PERMISSION)
                .map(PathPermission.EXPOSE_BRANCH, 10)
                .build();

    private final EnumConverter<GlobalPermission> globalPermissionConverter;
    /**
     * Used for the default path permission set and for every value set in the per-path map.
     */
    private final EnumConverter<PathPermission> topicPermissionConverter;
    /**
     * Writes the trailing locking principal field; for protocols 14 and 16 it writes nothing.
     */
    private final LockedPrincipalWriter lockingPrincipalWriter;
    /**
     * Reads the trailing locking principal field; for protocols 14 and 16 it reads no bytes and
     * yields null.
     */
    private final LockedPrincipalReader lockingPrincipalReader;

    /**
     * Builds its own global converter instead of reusing the protocol 16 one, because
     * READ_TOPIC_VIEWS and MODIFY_TOPIC_VIEWS must also map to 8, the code of
     * UNKNOWN_GLOBAL_PERMISSION; the two-argument constructor leaves out the locking principal
     * field.
     */
    static RoleSerialiser createProtocol14RoleSerialiser() {
        // Topic view permissions are written as the unknown global permission
        return new RoleSerialiser(
            new EnumConverter.Builder<>(GlobalPermission.class)
                .bimap(0, GlobalPermission.AUTHENTICATE)
                .bimap(1, GlobalPermission.VIEW_SESSION)
                .bimap(2, GlobalPermission.MODIFY_SESSION)
                .bimap(3, GlobalPermission.REGISTER_HANDLER)
                .bimap(4, GlobalPermission.VIEW_SERVER)
                .bimap(5, GlobalPermission.CONTROL_SERVER)
                .bimap(6, GlobalPermission.VIEW_SECURITY)
                .bimap(7, GlobalPermission.MODIFY_SECURITY)
                .bimap(8, GlobalPermission.UNKNOWN_GLOBAL_PERMISSION)
                .map(GlobalPermission.READ_TOPIC_VIEWS, 8)
                .map(GlobalPermission.MODIFY_TOPIC_VIEWS, 8)
                .build(),
            PROTOCOL_14_PATH_PERMISSION_CONVERTER
        );
    }

    /**
     * Uses the protocol 16 global codes, where the topic view permissions are 9 and 10, but still
     * writes EXPOSE_BRANCH as 10, and has no locking principal field.
     */
    static RoleSerialiser createProtocol16RoleSerialiser() {
        return new RoleSerialiser(
            PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER,
            PROTOCOL_14_PATH_PERMISSION_CONVERTER
        );
    }

    /**
     * Same permission codes as protocol 16, with the locking principal field appended after the
     * included roles.
     */
    static RoleSerialiser createProtocol17RoleSerialiser() {
        return new RoleSerialiser(
            PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER,
            PROTOCOL_14_PATH_PERMISSION_CONVERTER,
            RoleSerialiser::writeLockedPrincipal,
            RoleSerialiser::readLockedPrincipal
        );
    }

    /**
     * Differs from protocol 17 only in its path converter, which gives EXPOSE_BRANCH its own code
     * 11 instead of 10.
     */
    public static RoleSerialiser createProtocol22RoleSerialiser() {
        return new RoleSerialiser(
            PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER,
            PROTOCOL_22_PATH_PERMISSION_CONVERTER,
            RoleSerialiser::writeLockedPrincipal,
            RoleSerialiser::readLockedPrincipal
        );
    }

    /**
     * The writer lambda adds nothing and the reader lambda consumes nothing and returns null, so
     * the encoding ends after the included roles and each decoded role gets a null locking
     * principal.
     */
    private RoleSerialiser(
        EnumConverter<GlobalPermission> globalPermissionConverter,
        EnumConverter<PathPermission> topicPermissionConverter
    ) {
        this(
            globalPermissionConverter,
            topicPermissionConverter,
            (out, role) -> { },
            (in) -> null
        );
    }

    /**
     * Stores the four collaborators without checks, so a null one fails only when write or read
     * runs.
     */
    private RoleSerialiser(
        EnumConverter<GlobalPermission> globalPermissionConverter,
        EnumConverter<PathPermission> topicPermissionConverter,
        LockedPrincipalWriter lockingPrincipalWriter,
        LockedPrincipalReader lockingPrincipalReader
    ) {
        this.globalPermissionConverter = globalPermissionConverter;
        this.topicPermissionConverter = topicPermissionConverter;
        this.lockingPrincipalWriter = lockingPrincipalWriter;
        this.lockingPrincipalReader = lockingPrincipalReader;
    }

    /**
     * Fields go out in the order readUnchecked consumes them; adding or moving a field means
     * changing both methods.
     */
    @Override
    public void write(OutputStream out, SecurityControl.Role role) throws IOException {
        EncodedDataCodec.writeString(out, role.getName());
        // Permissions that share a code, such as the topic view permissions under protocol 14, can
        // no longer be told apart once written.
        writeEnums(out, globalPermissionConverter, role.getGlobalPermissions());
        writeEnums(out, topicPermissionConverter, role.getDefaultPathPermissions());
        // Each path key is written as a string followed by its permission set, encoded with the
        // same path converter as the defaults.
        writePathPermissionsMap(out, role.getPathPermissions());
        writeStrings(out, role.getIncludedRoles());
        // Must stay last, since the protocol 14 and 16 writers add nothing here and their
        // encodings simply end.
        this.lockingPrincipalWriter.write(out, role);
    }

    /**
     * Java evaluates constructor arguments left to right, so the argument order below is the order
     * the fields are read; swapping two arguments would mis-decode every field after them.
     */
    @Override
    protected SecurityControl.Role readUnchecked(InputStream in) throws IOException {
        // Included role names are copied into an ImmutableSet, while the permission sets are
        // wrapped as unmodifiable views.
        return new RoleImpl(
            EncodedDataCodec.readString(in),
            readGlobalPermissions(in),
            readPathPermissions(in),
            readPathPermissionsMap(in),
            ImmutableSet.from(readStrings(in)),
            this.lockingPrincipalReader.read(in)
        );
    }

    void writePathPermissions(OutputStream out, Set<PathPermission> ps) throws IOException {
        writeEnums(out, topicPermissionConverter, ps);
    }

    /**
     * Delegates to writeMap with string keys and writePathPermissions values;
     * readPathPermissionsMap reads the same layout back.
     */
    void writePathPermissionsMap(OutputStream out, Map<String, Set<PathPermission>> topicPermissions) throws IOException {
        writeMap(
            out,
            EncodedDataCodec::writeString,
            this::writePathPermissions,
            topicPermissions
        );
    }

    /**
     * Decodes through globalPermissionConverter and returns an unmodifiable view, so holders of
     * the decoded role cannot change its permissions.
     */
    private Set<GlobalPermission> readGlobalPermissions(InputStream in) throws IOException {
        return Collections.unmodifiableSet(
            readEnumSet(GlobalPermission.class, in, globalPermissionConverter)
        );
    }

    /**
     * Used for the default set and, through readPathPermissionsMap, for every map value.
     */
    Set<PathPermission> readPathPermissions(InputStream in) throws IOException {
        return Collections.unmodifiableSet(
            readEnumSet(PathPermission.class, in, topicPermissionConverter)
        );
    }

    Map<String, Set<PathPermission>> readPathPermissionsMap(InputStream in) throws IOException {
        return readMap(
            in,
            EncodedDataCodec::readString,
            this::readPathPermissions
        );
    }

    /**
     * An unlocked role takes one false boolean; a locked one takes a true boolean followed by the
     * principal name.
     */
    private static void writeLockedPrincipal(OutputStream out, SecurityControl.Role role) throws IOException {
        final Optional<String> lockingPrincipal = role.getLockingPrincipal();

        if (lockingPrincipal.isPresent()) {
            EncodedDataCodec.writeBoolean(out, true);
            EncodedDataCodec.writeString(out, lockingPrincipal.get());
        } else {
            EncodedDataCodec.writeBoolean(out, false);
        }
    }

    /**
     * Consumes the name only when the flag is true; false yields null, which readUnchecked passes
     * on to RoleImpl.
     */
    private static String readLockedPrincipal(InputStream in) throws IOException {
        return EncodedDataCodec.readBoolean(in)
            ? EncodedDataCodec.readString(in)
            : null;
    }

    /**
     * Lets writeLockedPrincipal or the no-op lambda be stored in the writer field.
     */
    @FunctionalInterface
    private interface LockedPrincipalWriter extends WriteSerialiser<SecurityControl.Role> {
    }

    @FunctionalInterface
    private interface LockedPrincipalReader extends ReadSerialiser<String> {
    }
}
