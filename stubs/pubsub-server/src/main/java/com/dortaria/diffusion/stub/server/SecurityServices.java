/*
 * Stand-in for the publish/subscribe server: the security store and the system authentication
 * store, read by SecurityControl and SystemAuthenticationControl and updated by the scripts their
 * script builders write, and the Security feature's principal change and permission queries
 * answered from them. It is not the real server; it keeps plain stores and does not enforce
 * permissions.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.CHANGE_PRINCIPAL;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_SECURITY;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_SYSTEM_AUTHENTICATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_GLOBAL_PERMISSIONS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_PATH_PERMISSIONS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.UPDATE_SECURITY;
import static com.dortaria.diffusion.command.services.definition.CommonServices.UPDATE_SYSTEM_AUTHENTICATION;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.SecurityConfigurationImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.MatchesSessionPropertyValidationImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.SystemPrincipalImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.ValuesSessionPropertyValidationImpl;
import com.dortaria.diffusion.security.common.RoleImpl;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's security stores. A script is applied line by line to a copy of the store,
 * which replaces the store only if every line applied; otherwise the errors are returned with
 * their line numbers and the store is unchanged. A session's permissions are those of the roles in
 * its {@code $Roles} property and the roles they include.
 */
@ThreadSafe
final class SecurityServices {

    @GuardedBy("this")
    private Store store = new Store();

    SecurityServices(Services services, Map<String, String> users) {
        users.forEach((name, password) -> store.principals.put(name, new Principal(password, new LinkedHashSet<>(), null)));

        services.on(GET_SECURITY, (session, request, reply) -> reply.respond(securityConfiguration()));
        services.on(GET_SYSTEM_AUTHENTICATION, (session, request, reply) -> reply.respond(systemConfiguration()));
        // Both update services run the script through the same apply over one shared Store, so a
        // script sent to either store may carry the other store's commands and they are accepted;
        // the public server parses each store's script only against that store's own commands.
        services.on(UPDATE_SECURITY, (session, script, reply) -> reply.respond(apply(script.getScript())));
        services.on(UPDATE_SYSTEM_AUTHENTICATION, (session, script, reply) -> reply.respond(apply(script.getScript())));

        services.on(CHANGE_PRINCIPAL, (session, request, reply) -> {
            final String principal = request.getPrincipal();
            if (!authenticate(principal, request.getCredentials())) {
                reply.respond(false);
                return;
            }
            final String roles = rolesText(principal);
            final Map<String, String> previous = new HashMap<>();
            session.setPrincipal(principal);
            synchronized (session) {
                previous.put(Session.PRINCIPAL, session.getProperties().put(Session.PRINCIPAL, principal));
                previous.put(Session.ROLES, session.getProperties().put(Session.ROLES, roles));
            }
            System.out.println("change principal of " + session.getSessionId() + " to '" + principal + "'");
            services.clientControl.propertiesChanged(session, previous);
            reply.respond(true);
        });
        services.on(LIST_GLOBAL_PERMISSIONS, (session, request, reply) ->
            reply.respond(new GlobalPermissionsSet(globalPermissions(session))));
        services.on(LIST_PATH_PERMISSIONS, (session, path, reply) ->
            reply.respond(new PathPermissionsSet(pathPermissions(session, path))));
    }

    /**
     * Authenticates against the system authentication store.
     *
     * @return true if the principal's password matches, or the session is anonymous and anonymous
     *         connections are allowed
     */
    synchronized boolean authenticate(String principal, Credentials credentials) {
        if (principal == null || principal.isEmpty()) {
            return credentials.getType() == Credentials.Type.NONE &&
                store.anonymousAction == AnonymousConnectionAction.ALLOW;
        }
        final Principal entry = store.principals.get(principal);
        return entry != null &&
            credentials.getType() == Credentials.Type.PLAIN_PASSWORD &&
            entry.password.equals(new String(credentials.toBytes(), StandardCharsets.UTF_8));
    }

    /**
     * @return the {@code $Roles} value for a new session of the principal: the roles for named
     *         (or anonymous) sessions and the principal's assigned roles
     */
    synchronized String rolesText(String principal) {
        final Set<String> roles = new LinkedHashSet<>();
        if (principal == null || principal.isEmpty()) {
            roles.addAll(store.anonymousRoles);
            roles.addAll(store.systemAnonymousRoles);
        }
        else {
            roles.addAll(store.namedRoles);
            final Principal entry = store.principals.get(principal);
            if (entry != null) {
                roles.addAll(entry.roles);
            }
        }
        return PropertyUtils.setToString(roles);
    }

    private synchronized Set<GlobalPermission> globalPermissions(ServerConnection session) {
        final Set<GlobalPermission> result = EnumSet.noneOf(GlobalPermission.class);
        for (Role role : roles(session)) {
            result.addAll(role.global);
        }
        return result;
    }

    private synchronized Set<PathPermission> pathPermissions(ServerConnection session, String path) {
        final Set<PathPermission> result = EnumSet.noneOf(PathPermission.class);
        for (Role role : roles(session)) {
            result.addAll(role.forPath(path, store.isolatedPaths));
        }
        return result;
    }

    /**
     * @return the store's roles named by the session's {@code $Roles} property, and the roles they
     *         include
     */
    @GuardedBy("this")
    private Set<Role> roles(ServerConnection session) {
        return roles(SessionFilter.roles(session.getProperties()), new HashSet<>());
    }

    @GuardedBy("this")
    private Set<Role> roles(Collection<String> names, Set<Role> result) {
        for (String name : names) {
            final Role role = store.roles.get(name);
            if (role != null && result.add(role)) {
                roles(role.includes, result);
            }
        }
        return result;
    }

    private synchronized SecurityConfigurationImpl securityConfiguration() {
        final List<SecurityControl.Role> roles = new ArrayList<>();
        store.roles.forEach((name, role) -> roles.add(new RoleImpl(name,
            Collections.unmodifiableSet(EnumSet.copyOf(role.global)),
            Collections.unmodifiableSet(EnumSet.copyOf(role.defaultPath)),
            Collections.unmodifiableMap(new TreeMap<>(role.paths)),
            Collections.unmodifiableSet(new LinkedHashSet<>(role.includes)),
            role.lockingPrincipal)));
        return new SecurityConfigurationImpl(
            Collections.unmodifiableSet(new LinkedHashSet<>(store.anonymousRoles)),
            Collections.unmodifiableSet(new LinkedHashSet<>(store.namedRoles)),
            Collections.unmodifiableList(roles),
            Collections.unmodifiableSet(new LinkedHashSet<>(store.isolatedPaths)));
    }

    private synchronized SystemAuthenticationConfigurationImpl systemConfiguration() {
        final List<SystemPrincipal> principals = new ArrayList<>();
        store.principals.forEach((name, p) -> principals.add(
            new SystemPrincipalImpl(name, Collections.unmodifiableSet(new LinkedHashSet<>(p.roles)), p.lockingPrincipal)));
        return new SystemAuthenticationConfigurationImpl(
            Collections.unmodifiableList(principals),
            store.anonymousAction,
            store.anonymousAction == AnonymousConnectionAction.ALLOW ?
                Collections.unmodifiableSet(new LinkedHashSet<>(store.systemAnonymousRoles)) : null,
            Collections.unmodifiableMap(new LinkedHashMap<>(store.trusted)));
    }

    /**
     * Applies a script to a copy of the store and keeps the copy if no line failed.
     */
    private synchronized ErrorReportList apply(String script) {
        final Store copy = store.copy();
        final List<ErrorReport> errors = new ArrayList<>();
        final String[] lines = script.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            try {
                copy.execute(Token.read(lines[i]));
            }
            catch (IllegalArgumentException e) {
                errors.add(new ErrorReport(e.getMessage(), i + 1, 0));
            }
        }
        if (!errors.isEmpty()) {
            return new ErrorReportList(errors);
        }
        store = copy;
        System.out.println("security store updated:\n  " + script.replace("\n", "\n  "));
        return ErrorReportList.SUCCESS;
    }

    /**
     * Both stores' plain contents.
     */
    private static final class Store {
        private final Set<String> anonymousRoles = new LinkedHashSet<>();
        private final Set<String> namedRoles = new LinkedHashSet<>();
        private final Map<String, Role> roles = new TreeMap<>();
        private final Set<String> isolatedPaths = new LinkedHashSet<>();
        private final Map<String, Principal> principals = new TreeMap<>();
        private AnonymousConnectionAction anonymousAction = AnonymousConnectionAction.ALLOW;
        private final Set<String> systemAnonymousRoles = new LinkedHashSet<>();
        private final Map<String, SessionPropertyValidation> trusted = new TreeMap<>();

        Store copy() {
            final Store c = new Store();
            c.anonymousRoles.addAll(anonymousRoles);
            c.namedRoles.addAll(namedRoles);
            roles.forEach((name, role) -> c.roles.put(name, role.copy()));
            c.isolatedPaths.addAll(isolatedPaths);
            principals.forEach((name, p) -> c.principals.put(name,
                new Principal(p.password, new LinkedHashSet<>(p.roles), p.lockingPrincipal)));
            c.anonymousAction = anonymousAction;
            c.systemAnonymousRoles.addAll(systemAnonymousRoles);
            c.trusted.putAll(trusted);
            return c;
        }

        /**
         * Executes one command, in the forms the script builders write.
         */
        void execute(List<Token> t) {
            Object[] m;
            if ((m = Token.match(t, "set", "roles", "for", "anonymous", "sessions", Token.LIST)) != null) {
                replace(anonymousRoles, list(m[0]));
            }
            else if ((m = Token.match(t, "set", "roles", "for", "named", "sessions", Token.LIST)) != null) {
                replace(namedRoles, list(m[0]));
            }
            else if ((m = Token.match(t, "set", Token.STRING, "permissions", Token.LIST)) != null) {
                replace(role(m[0]).global, permissions(GlobalPermission.class, m[1]));
            }
            else if ((m = Token.match(t, "set", Token.STRING, "default", "path", "permissions", Token.LIST)) != null) {
                replace(role(m[0]).defaultPath, permissions(PathPermission.class, m[1]));
            }
            else if ((m = Token.match(t, "set", Token.STRING, "path", Token.STRING, "permissions", Token.LIST)) != null) {
                role(m[0]).paths.put((String) m[1],
                    Collections.unmodifiableSet(permissions(PathPermission.class, m[2])));
            }
            else if ((m = Token.match(t, "remove", Token.STRING, "permissions", "for", "path", Token.STRING)) != null) {
                role(m[0]).paths.remove((String) m[1]);
            }
            else if ((m = Token.match(t, "set", Token.STRING, "includes", Token.LIST)) != null) {
                replace(role(m[0]).includes, list(m[1]));
            }
            else if ((m = Token.match(t, "set", "role", Token.STRING, "locked", "by", "principal", Token.STRING)) != null) {
                role(m[0]).lockingPrincipal = (String) m[1];
            }
            else if ((m = Token.match(t, "isolate", "path", Token.STRING)) != null) {
                isolatedPaths.add((String) m[0]);
            }
            else if ((m = Token.match(t, "deisolate", "path", Token.STRING)) != null) {
                isolatedPaths.remove((String) m[0]);
            }
            else {
                executeSystemAuthentication(t);
            }
        }

        private void executeSystemAuthentication(List<Token> t) {
            Object[] m;
            if ((m = Token.match(t, "add", "principal", Token.STRING, Token.STRING, Token.REST)) != null) {
                final String name = (String) m[0];
                if (principals.containsKey(name)) {
                    throw new IllegalArgumentException("Principal '" + name + "' already exists");
                }
                @SuppressWarnings("unchecked")
                List<Token> rest = (List<Token>) m[2];
                Set<String> roles = new LinkedHashSet<>();
                final Object[] r = Token.match(rest, Token.LIST, Token.REST);
                if (r != null) {
                    roles = list(r[0]);
                    @SuppressWarnings("unchecked")
                    final List<Token> after = (List<Token>) r[1];
                    rest = after;
                }
                String locking = null;
                if (!rest.isEmpty()) {
                    final Object[] l = Token.match(rest, "locked", "by", Token.STRING);
                    if (l == null) {
                        throw new IllegalArgumentException("Unexpected text after principal");
                    }
                    locking = (String) l[0];
                }
                principals.put(name, new Principal((String) m[1], roles, locking));
            }
            else if ((m = Token.match(t, "set", "password", Token.STRING, Token.STRING)) != null) {
                principal(m[0]).password = (String) m[1];
            }
            else if ((m = Token.match(t, "verify", "password", Token.STRING, Token.STRING)) != null) {
                if (!principal(m[0]).password.equals(m[1])) {
                    throw new IllegalArgumentException("Password verification failed for '" + m[0] + "'");
                }
            }
            else if ((m = Token.match(t, "assign", "roles", Token.STRING, Token.LIST)) != null) {
                replace(principal(m[0]).roles, list(m[1]));
            }
            else if ((m = Token.match(t, "remove", "principal", Token.STRING)) != null) {
                principal(m[0]);
                principals.remove((String) m[0]);
            }
            else if ((m = Token.match(t, "allow", "anonymous", "connections", Token.LIST)) != null) {
                anonymousAction = AnonymousConnectionAction.ALLOW;
                replace(systemAnonymousRoles, list(m[0]));
            }
            else if (Token.match(t, "deny", "anonymous", "connections") != null) {
                anonymousAction = AnonymousConnectionAction.DENY;
                systemAnonymousRoles.clear();
            }
            else if (Token.match(t, "abstain", "anonymous", "connections") != null) {
                anonymousAction = AnonymousConnectionAction.ABSTAIN;
                systemAnonymousRoles.clear();
            }
            else if ((m = Token.match(t, "trust", "client", "proposed", "property", Token.STRING, "if", "value", "in",
                Token.LIST)) != null) {
                trusted.put((String) m[0], new ValuesSessionPropertyValidationImpl(
                    Collections.unmodifiableSet(list(m[1]))));
            }
            else if ((m = Token.match(t, "trust", "client", "proposed", "property", Token.STRING, "if", "value", "matches",
                Token.STRING)) != null) {
                trusted.put((String) m[0], new MatchesSessionPropertyValidationImpl((String) m[1]));
            }
            else if ((m = Token.match(t, "ignore", "client", "proposed", "property", Token.STRING)) != null) {
                trusted.remove((String) m[0]);
            }
            else {
                throw new IllegalArgumentException("Unknown command");
            }
        }

        private Role role(Object name) {
            return roles.computeIfAbsent((String) name, n -> new Role());
        }

        private Principal principal(Object name) {
            final Principal principal = principals.get((String) name);
            if (principal == null) {
                throw new IllegalArgumentException("Principal '" + name + "' does not exist");
            }
            return principal;
        }

        @SuppressWarnings("unchecked")
        private static Set<String> list(Object values) {
            return new LinkedHashSet<>((List<String>) values);
        }

        private static <P extends Enum<P>> Set<P> permissions(Class<P> type, Object values) {
            final Set<P> result = EnumSet.noneOf(type);
            for (String value : list(values)) {
                try {
                    result.add(Enum.valueOf(type, value));
                }
                catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Unknown permission '" + value + "'");
                }
            }
            return result;
        }

        private static <T> void replace(Set<T> target, Set<T> values) {
            target.clear();
            target.addAll(values);
        }
    }

    /**
     * A role of the security store.
     */
    private static final class Role {
        private final Set<GlobalPermission> global = EnumSet.noneOf(GlobalPermission.class);
        private final Set<PathPermission> defaultPath = EnumSet.noneOf(PathPermission.class);
        private final Map<String, Set<PathPermission>> paths = new TreeMap<>();
        private final Set<String> includes = new LinkedHashSet<>();
        private String lockingPrincipal;

        Role copy() {
            final Role c = new Role();
            c.global.addAll(global);
            c.defaultPath.addAll(defaultPath);
            c.paths.putAll(paths);
            c.includes.addAll(includes);
            c.lockingPrincipal = lockingPrincipal;
            return c;
        }

        /**
         * @return the permissions of the nearest path at or above the path that has a rule,
         *         looking no higher than an isolated path, or else the default path permissions
         */
        Set<PathPermission> forPath(String path, Set<String> isolated) {
            for (String p = path;; p = p.substring(0, p.lastIndexOf('/'))) {
                if (paths.containsKey(p)) {
                    return paths.get(p);
                }
                if (isolated.contains(p) || p.indexOf('/') < 0) {
                    return defaultPath;
                }
            }
        }
    }

    /**
     * A principal of the system authentication store.
     */
    private static final class Principal {
        private String password;
        private final Set<String> roles;
        private final String lockingPrincipal;

        Principal(String password, Set<String> roles, String lockingPrincipal) {
            this.password = password;
            this.roles = roles;
            this.lockingPrincipal = lockingPrincipal;
        }
    }

    /**
     * A script token: a bare word, a quoted string, or a bracketed list of strings or words.
     */
    private static final class Token {
        static final Object STRING = new Object();
        static final Object LIST = new Object();
        static final Object REST = new Object();

        private final String word;
        private final String string;
        private final List<String> list;

        private Token(String word, String string, List<String> list) {
            this.word = word;
            this.string = string;
            this.list = list;
        }

        /**
         * Matches tokens against a pattern of literal words and the markers {@link #STRING},
         * {@link #LIST} and (last) {@link #REST}.
         *
         * @return the values the markers captured, or null if the tokens do not match
         */
        static Object[] match(List<Token> tokens, Object... pattern) {
            final List<Object> captured = new ArrayList<>();
            int i = 0;
            for (Object p : pattern) {
                if (p == REST) {
                    captured.add(tokens.subList(i, tokens.size()));
                    return captured.toArray();
                }
                if (i >= tokens.size()) {
                    return null;
                }
                final Token t = tokens.get(i++);
                if (p == STRING && t.string != null) {
                    captured.add(t.string);
                }
                else if (p == LIST && t.list != null) {
                    captured.add(t.list);
                }
                else if (!(p instanceof String) || t.word == null || !t.word.equalsIgnoreCase((String) p)) {
                    return null;
                }
            }
            return i == tokens.size() ? captured.toArray() : null;
        }

        static List<Token> read(String line) {
            final List<Token> result = new ArrayList<>();
            final int[] pos = {0};
            while (true) {
                skipSpace(line, pos);
                if (pos[0] >= line.length()) {
                    return result;
                }
                final char c = line.charAt(pos[0]);
                if (c == '[') {
                    pos[0]++;
                    final List<String> values = new ArrayList<>();
                    while (true) {
                        skipSpace(line, pos);
                        if (pos[0] >= line.length()) {
                            throw new IllegalArgumentException("Unterminated list");
                        }
                        final char d = line.charAt(pos[0]);
                        if (d == ']') {
                            pos[0]++;
                            break;
                        }
                        if (d == ',') {
                            pos[0]++;
                            continue;
                        }
                        values.add(d == '"' || d == '\'' ? quoted(line, pos) : word(line, pos));
                    }
                    result.add(new Token(null, null, values));
                }
                else if (c == '"' || c == '\'') {
                    result.add(new Token(null, quoted(line, pos), null));
                }
                else {
                    result.add(new Token(word(line, pos), null, null));
                }
            }
        }

        private static void skipSpace(String line, int[] pos) {
            while (pos[0] < line.length() && Character.isWhitespace(line.charAt(pos[0]))) {
                pos[0]++;
            }
        }

        private static String word(String line, int[] pos) {
            final int start = pos[0];
            while (pos[0] < line.length() && !Character.isWhitespace(line.charAt(pos[0])) &&
                "[],\"'".indexOf(line.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            if (start == pos[0]) {
                throw new IllegalArgumentException("Unexpected '" + line.charAt(start) + "'");
            }
            return line.substring(start, pos[0]);
        }

        private static String quoted(String line, int[] pos) {
            final char quote = line.charAt(pos[0]++);
            final StringBuilder result = new StringBuilder();
            while (pos[0] < line.length() && line.charAt(pos[0]) != quote) {
                char c = line.charAt(pos[0]++);
                if (c == '\\' && pos[0] < line.length()) {
                    c = line.charAt(pos[0]++);
                }
                result.append(c);
            }
            if (pos[0] >= line.length()) {
                throw new IllegalArgumentException("Unterminated string");
            }
            pos[0]++;
            return result.toString();
        }
    }
}
