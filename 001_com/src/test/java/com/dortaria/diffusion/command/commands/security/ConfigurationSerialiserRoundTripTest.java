package com.dortaria.diffusion.command.commands.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.MatchesSessionPropertyValidationImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.SystemPrincipalImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.ValuesSessionPropertyValidationImpl;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.security.common.RoleImpl;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfoSerialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Round trips of the security configuration, system authentication configuration and subscription
 * notification serialisers, obtained as the service definitions obtain them.
 */
class ConfigurationSerialiserRoundTripTest {

    private static final SerialisationContext SERIALISERS = new SerialisationContext();

    static Stream<Arguments> values() {
        final Map<String, Set<PathPermission>> paths = new HashMap<>();
        paths.put("a/b", EnumSet.of(PathPermission.READ_TOPIC, PathPermission.EXPOSE_BRANCH));
        final List<SecurityControl.Role> roles = Arrays.asList(
            new RoleImpl("ADMIN", EnumSet.of(GlobalPermission.CONTROL_SERVER, GlobalPermission.MODIFY_TOPIC_VIEWS),
                EnumSet.of(PathPermission.SELECT_TOPIC), paths, set("CLIENT"), "admin"),
            new RoleImpl("CLIENT", EnumSet.noneOf(GlobalPermission.class), EnumSet.noneOf(PathPermission.class),
                Collections.emptyMap(), set(), null));

        final Map<String, SessionPropertyValidation> trusted = new LinkedHashMap<>();
        trusted.put("$Country", new ValuesSessionPropertyValidationImpl(set("UK", "FR")));
        trusted.put("Tier", new MatchesSessionPropertyValidationImpl("[0-9]+"));
        final List<SystemPrincipal> principals = Arrays.asList(
            new SystemPrincipalImpl("admin", set("ADMIN"), null),
            new SystemPrincipalImpl("client", set("CLIENT", "TOPIC_CONTROL"), "admin"));

        return Stream.of(
            Arguments.of("security", SecurityConfigurationSerialiser.class,
                new SecurityConfigurationImpl(set("CLIENT"), set("CLIENT", "ADMIN"), roles, set("a/b"))),
            Arguments.of("empty security", SecurityConfigurationSerialiser.class,
                new SecurityConfigurationImpl(set(), set(), Collections.emptyList(), set())),
            Arguments.of("system authentication, allow", SystemAuthenticationConfigurationSerialiser.class,
                new SystemAuthenticationConfigurationImpl(principals, AnonymousConnectionAction.ALLOW,
                    set("CLIENT"), trusted)),
            Arguments.of("system authentication, deny", SystemAuthenticationConfigurationSerialiser.class,
                new SystemAuthenticationConfigurationImpl(Collections.emptyList(), AnonymousConnectionAction.DENY,
                    null, Collections.emptyMap())),
            Arguments.of("topic specification info", TopicSpecificationInfoSerialiser.class,
                new TopicSpecificationInfo(17, "a/b/c",
                    new TopicSpecificationImpl(TopicType.JSON).withProperty("PERSISTENT", "false"))));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("values")
    <T> void roundTrip(String name, Class<? extends Serialiser<T>> serialiserClass, T value) throws IOException {
        final Serialiser<T> serialiser = SERIALISERS.getInstance(serialiserClass);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, value);
        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        assertEquals(value, serialiser.read(in));
        assertEquals(0, in.available(), "bytes left unread");
    }

    @SafeVarargs
    private static <E> Set<E> set(E... elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
