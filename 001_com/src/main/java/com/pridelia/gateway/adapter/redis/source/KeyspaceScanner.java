package com.pridelia.gateway.adapter.redis.source;

import static com.pridelia.gateway.adapter.redis.source.Common.castObject;
import static com.pridelia.gateway.adapter.redis.source.Common.getResourceFileAsString;

import com.dortaria.diffusion.utils.tuple.Pair;

import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumerates all keys in the database and their datatypes.
 *
 * <p>
 * The enumeration happens by calling a Lua script, which scans the redis-server for keys matching a specific pattern
 * and returns the names and types of the first batchSize keys, and a position cursor from which the scan should
 * continue (or 0). This cursor is passed to the next call to the script.
 * </p>
 *
 * <p>
 * The keyspace cursor can be combined with the {@link KeyspaceEvent} stream in order to keep track of the keyspace even
 * for keys that have generic events like `rename_to`, that do not include enough information to determine the datatype.
 * </p>
 */
@NotThreadSafe
final class KeyspaceScanner {
    private static final Logger LOG = LoggerFactory.getLogger(KeyspaceScanner.class);
    /**
     * Loaded once when the class initialises. A missing script fails class loading through
     * ExceptionInInitializerError.
     */
    private static final String SCAN_KEYS_N_TYPES = getResourceFileAsString(KeyspaceScanner.class, "scan-keys-n-types.lua");
    private static final String[] EMPTY = new String[0];
    private final StatefulRedisConnection<String, String> connection;
    private final String pattern;
    private final int batchSize;

    KeyspaceScanner(final StatefulRedisConnection<String, String> connection, final String pattern, final int batchSize) {
        this.connection = connection;
        this.pattern = pattern;
        this.batchSize = batchSize;
    }

    /**
     * Enumerates all keys in redis by running the scan script repeatedly until the cursor returns to 0.
     *
     * @return Keyspace with all keys and types found
     */

    public Keyspace scan() {
        final RedisCommands<String, String> commands = connection.sync();

        // Loading the script returns its SHA1 digest, and evalsha runs it by that digest without
        // resending the script body.
        final String scriptHash = commands.scriptLoad(SCAN_KEYS_N_TYPES);
        int cursor = 0;
        // LinkedHashMap keeps keys in first-found order. A key returned on more than one page
        // keeps its latest type.
        final Map<String, RedisType> content = new LinkedHashMap<>();

        do {
            final ResultPage page =
                ResultPage.parse(commands.evalshaReadOnly(
                    scriptHash,
                    ScriptOutputType.MULTI,
                    EMPTY,
                    String.valueOf(cursor),
                    pattern,
                    String.valueOf(batchSize)));

            cursor = page.getCursor();
            content.putAll(page.rows);
        } while (cursor != 0);

        return new Keyspace(content);
    }

    @Immutable
    private static final class ResultPage {
        private final int cursor;
        private final Map<String, RedisType> rows;

        ResultPage(final int cursor, final Map<String, RedisType> rows) {
            this.cursor = cursor;
            this.rows = rows;
        }

        public static ResultPage parse(final Object obj) {
            final List<Object> list = castObject(obj, List.class);
            // The script's reply must be exactly [cursor, rows].
            if (list.size() != 2) {
                throw new IllegalArgumentException("Expecting a list of two elements");
            }

            try {
                // The cursor arrives as a string and must fit in an int. Otherwise parsing fails
                // and is rethrown as IllegalArgumentException.
                final int cursor = Integer.parseInt(castObject(list.get(0), String.class));
                final List<List<Object>> rawRows = castObject(list.get(1), List.class);
                final Map<String, RedisType> rows =
                    rawRows.stream()
                        .map(ResultPage::parsePair)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
                return new ResultPage(cursor, rows);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        private static Optional<Pair<String, RedisType>> parsePair(final List<?> list) {
            if (list.size() != 2) {
                throw new IllegalArgumentException("Expecting a list of two elements");
            }

            final String keyName = castObject(list.get(0), String.class);
            final String dataTypeName = castObject(list.get(1), String.class);
            final Optional<RedisType> dataType = RedisType.getType(dataTypeName);

            if (!dataType.isPresent()) {
                LOG.info("Value with key {} has unsupported datatype {} and cannot be replicated", keyName, dataTypeName);
            }

            // An unsupported type yields an empty Optional, so that key is skipped rather than
            // failing the page.
            return dataType.map(redisType -> Pair.of(keyName, redisType));
        }

        public int getCursor() {
            return cursor;
        }
    }
}
