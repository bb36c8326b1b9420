/*
 * Tests RHash's field-level writes, deletes, typed reads and existence checks on one hash key
 * against a live Redis on localhost:6379. Keys share a prefix that removeKeys clears after each
 * test. The reads turn stored Integers into Longs when Long is asked for, and a null field name
 * gives 0, null or false instead of an exception.
 */
package cn.zalnenex.redis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;

class RHashTest {

    private static final String PREFIX = "rutils-test:hash:";
    private static final RedisTemplate<String, Object> template = Example.redisTemplate("localhost", 6379);
    private final RHash hash = new RHash(template);
    private final String key = PREFIX + "user";

    @AfterEach
    void removeKeys() {
        template.delete(template.keys(PREFIX + "*"));
    }

    @Test
    void writesOneFieldOrMany() {
        hash.put(key, "name", "Ada");
        hash.putAll(key, Map.of("city", "Paris", "lang", "en"));
        assertEquals(Map.of("name", "Ada", "city", "Paris", "lang", "en"), hash.getAll(key, String.class));
    }

    @Test
    void deletesOneFieldOrAList() {
        hash.putAll(key, Map.of("a", 1, "b", 2, "c", 3, "d", 4));
        assertEquals(1L, hash.delete(key, "a"));
        // The absent field is not counted, so deleting three names removes only b and c and
        // returns 2.
        assertEquals(2L, hash.delete(key, List.of("b", "c", "absent")));
        assertEquals(Map.of("d", 4), hash.getAll(key, Integer.class));
    }

    @Test
    void readsFieldsAsTypeWideningIntegerToLong() {
        hash.putAll(key, Map.of("int", 7, "long", 8L, "name", "Ada"));
        assertEquals(7L, hash.getOneMapValue(key, "int", Long.class));
        assertEquals("Ada", hash.getOneMapValue(key, "name", String.class));
        // Values come back in the order of the requested fields, with null in the place of the
        // absent one; Arrays.asList is used because List.of rejects null elements.
        assertEquals(Arrays.asList(8L, 7L, null), hash.getMultiMapValue(key, List.of("long", "int", "absent"), Long.class));
    }

    @Test
    void readsWholeHashAsTypedMap() {
        hash.putAll(key, Map.of("a", 1, "b", 2L));
        // Whether written as an Integer or a Long, both values come back as Long.
        assertEquals(Map.of("a", 1L, "b", 2L), hash.getAll(key, Long.class));
    }

    @Test
    void checksHashFieldExists() {
        hash.put(key, "name", "Ada");
        assertTrue(hash.hasHashKey(key, "name"));
        assertFalse(hash.hasHashKey(key, "age"));
    }

    @Test
    void putAllRejectsEmptyMap() {
        assertThrows(IllegalArgumentException.class, () -> hash.putAll(key, null));
        assertThrows(IllegalArgumentException.class, () -> hash.putAll(key, Collections.emptyMap()));
        // Null and empty maps are rejected before anything is written, so the key is never
        // created.
        assertFalse(hash.hasKey(key));
    }

    @Test
    void nullFieldGivesZeroNullOrFalse() {
        hash.put(key, "name", "Ada");
        // A null field deletes nothing and returns 0, reads as null and is reported absent, while
        // the existing field stays untouched.
        assertEquals(0L, hash.delete(key, (String) null));
        assertNull(hash.getOneMapValue(key, null, String.class));
        assertFalse(hash.hasHashKey(key, null));
        assertTrue(hash.hasHashKey(key, "name"));
    }

    @Test
    void absentHashGivesEmptyMap() {
        // A hash that does not exist reads as an empty map, not null.
        assertTrue(hash.getAll(PREFIX + "absent", String.class).isEmpty());
    }
}
