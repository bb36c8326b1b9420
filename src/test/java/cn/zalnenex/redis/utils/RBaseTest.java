/*
 * Tests the key-level operations shared by the helpers (key building, delete, expiry, existence
 * checks, Lua scripts and typed reads) against a live Redis on localhost:6379, using an RHash as
 * the instance. Every key sits under one prefix, and removeKeys clears that prefix after each
 * test, so no test sees data left by another. The tests need a running server and fail with
 * connection errors without one.
 */
package cn.zalnenex.redis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;

class RBaseTest {

    private static final String PREFIX = "rutils-test:base:";
    /**
     * Static, so each test class builds one template and all of its tests share it.
     */
    private static final RedisTemplate<String, Object> template = Example.redisTemplate("localhost", 6379);
    private final RHash base = new RHash(template);
    private final String a = PREFIX + "a";
    private final String b = PREFIX + "b";
    private final String c = PREFIX + "c";

    @AfterEach
    void removeKeys() {
        // Deleting by pattern also catches keys left by a test that failed before finishing its
        // own cleanup.
        template.delete(template.keys(PREFIX + "*"));
    }

    @Test
    void buildsKeyWithDefaultOrCustomSeparator() {
        assertEquals("user:42:name", base.buildKeyByDefaultSeparator("user", "42", "name"));
        assertEquals("user-42-name", base.buildKeyByCustomSeparator("-", "user", "42", "name"));
    }

    @Test
    void deletesOneKeyOrMany() {
        base.put(a, "f", 1);
        base.put(b, "f", 1);
        base.put(c, "f", 1);
        assertTrue(base.delete(a));
        // b and c exist and the third key does not, so the count of keys actually removed is 2.
        assertEquals(2L, base.deleteBatch(List.of(b, c, PREFIX + "absent")));
        // All three keys are gone by now, so nothing is removed and the result is 0.
        assertEquals(0L, base.deleteBatch(List.of(a, b, c)));
    }

    @Test
    void setsExpiryInAUnitOrInSeconds() {
        base.put(a, "f", 1);
        base.put(b, "f", 1);
        assertTrue(base.expire(a, 2, TimeUnit.MINUTES));
        assertTrue(base.expire(b, 30));
        long ttlA = base.getExpire(a);
        long ttlB = base.getExpire(b);
        // Two minutes is 120 seconds, and getExpire reports seconds; the lower bound of 100 leaves
        // room for time passing between the calls.
        assertTrue(ttlA > 100 && ttlA <= 120, "ttl " + ttlA);
        assertTrue(ttlB > 0 && ttlB <= 30, "ttl " + ttlB);
    }

    @Test
    void readsRemainingTimeToLive() {
        base.put(a, "f", 1);
        // Following the Redis TTL convention, -1 means the key exists with no expiry and -2 means
        // the key does not exist.
        assertEquals(-1L, base.getExpire(a));
        assertEquals(-2L, base.getExpire(b));
    }

    @Test
    void checksKeyExists() {
        base.put(a, "f", 1);
        assertTrue(base.hasKey(a));
        assertFalse(base.hasKey(b));
    }

    @Test
    void runsLuaScriptOnKeysAndArguments() {
        base.put(a, "f", 1);
        // EXISTS finds a but not b, giving 1, and #ARGV is 2 for "x" and "y", so the script
        // returns 3.
        Long result = base.executeLuaScript("return redis.call('EXISTS', KEYS[1], KEYS[2]) + #ARGV",
                Long.class, List.of(a, b), "x", "y");
        assertEquals(3L, result);
    }

    @Test
    void rejectsBlankKeys() {
        for (String key : new String[] {null, ""}) {
            assertThrows(IllegalArgumentException.class, () -> base.delete(key));
            assertThrows(IllegalArgumentException.class, () -> base.expire(key, 10));
            assertThrows(IllegalArgumentException.class, () -> base.expire(key, 10, TimeUnit.SECONDS));
            assertThrows(IllegalArgumentException.class, () -> base.getExpire(key));
            assertThrows(IllegalArgumentException.class, () -> base.hasKey(key));
        }
    }

    @Test
    void nonPositiveTimeoutReturnsFalseAndLeavesKey() {
        base.put(a, "f", 1);
        // A zero or negative timeout is refused with false instead of being passed to Redis, so
        // the key is neither expired nor deleted and keeps a TTL of -1.
        assertFalse(base.expire(a, 0));
        assertFalse(base.expire(a, -5, TimeUnit.MINUTES));
        assertTrue(base.hasKey(a));
        assertEquals(-1L, base.getExpire(a));
    }

    @Test
    void batchDeletesOfEmptyOrNullInputReturnZero() {
        base.put(a, "f", 1);
        assertEquals(0L, base.deleteBatch(null));
        assertEquals(0L, base.deleteBatch(Collections.emptyList()));
        // The cast selects the overload that deletes a list of hash fields from key a, not the one
        // taking a single field.
        assertEquals(0L, base.delete(a, (List<String>) null));
        assertEquals(0L, base.delete(a, Collections.<String>emptyList()));
        // Confirms the null and empty field lists removed nothing from hash a.
        assertTrue(base.hasHashKey(a, "f"));
    }

    @Test
    void valueOfWrongTypeThrowsClassCastException() {
        base.putAll(a, Map.of("text", "x", "real", 1.5));
        new RSortedSet(template).add(b, "member", 1);
        // With the JSON serializers "x" comes back as a String and 1.5 as a Double; neither
        // becomes an Integer, and the Double is refused as a Long instead of being truncated.
        assertThrows(ClassCastException.class, () -> base.getOneMapValue(a, "text", Integer.class));
        assertThrows(ClassCastException.class, () -> base.getOneMapValue(a, "real", Long.class));
        assertThrows(ClassCastException.class, () -> base.getMultiMapValue(a, List.of("text"), Long.class));
        // getAll fails because the "real" field holds a Double, not a String.
        assertThrows(ClassCastException.class, () -> base.getAll(a, String.class));
        assertThrows(ClassCastException.class, () -> new RSortedSet(template).reverseRangeWithScores(b, Integer.class));
    }

    @Test
    void scriptNeedsBodyAndKeys() {
        // Each call is rejected before reaching Redis: the script must be non-empty and at least
        // one key is required.
        assertThrows(IllegalArgumentException.class, () -> base.executeLuaScript(null, Long.class, List.of(a)));
        assertThrows(IllegalArgumentException.class, () -> base.executeLuaScript("", Long.class, List.of(a)));
        assertThrows(IllegalArgumentException.class, () -> base.executeLuaScript("return 1", Long.class, null));
        assertThrows(IllegalArgumentException.class, () -> base.executeLuaScript("return 1", Long.class, List.of()));
    }
}
