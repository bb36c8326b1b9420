/*
 * Tests RSortedSet's adds, removals, score changes, reverse ranking and counting on one sorted-set
 * key against a live Redis on localhost:6379. Keys share a prefix that removeKeys clears after
 * each test. addFive seeds members a to e with scores 1 to 5, and several tests compute their
 * expected counts and ranks from those scores.
 */
package cn.zalnenex.redis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ZSetOperations.TypedTuple;

import cn.zalnenex.redis.utils.RSortedSet.DataScore;

class RSortedSetTest {

    private static final String PREFIX = "rutils-test:zset:";
    private static final RedisTemplate<String, Object> template = Example.redisTemplate("localhost", 6379);
    private final RSortedSet zset = new RSortedSet(template);
    private final String key = PREFIX + "board";

    @AfterEach
    void removeKeys() {
        template.delete(template.keys(PREFIX + "*"));
    }

    private void addFive() {
        String[] members = {"a", "b", "c", "d", "e"};
        for (int i = 0; i < members.length; i++) {
            // i + 1 gives a score 1, b 2, up to e 5.
            zset.add(key, members[i], i + 1);
        }
    }

    @Test
    void addsMemberOrBatch() {
        assertTrue(zset.add(key, "a", 1));
        // Re-adding an existing member returns false yet still replaces its score with 2, as the
        // later score check shows.
        assertFalse(zset.add(key, "a", 2));
        // Each DataScore pairs a member with its score, and the result counts newly added members,
        // here 2.
        assertEquals(2L, zset.addBatch(key, Set.of(new DataScore<>("b", 3.0), new DataScore<>("c", 4.0))));
        assertEquals(2.0, zset.score(key, "a"));
        assertEquals(4.0, zset.score(key, "c"));
    }

    @Test
    void removesMembersOrScoreRange() {
        addFive();
        assertEquals(1L, zset.remove(key, Set.of("a", "absent")));
        // After a is removed, b, c and d have scores inside the inclusive range 2 to 4, so 3 are
        // removed and only e remains.
        assertEquals(3L, zset.removeRangeByScore(key, 2, 4));
        assertEquals(List.of("e"), values(zset.reverseRangeWithScores(key, String.class)));
    }

    @Test
    void changesScoreByDelta() {
        zset.add(key, "a", 5);
        assertEquals(3.0, zset.changeByDelta(key, "a", -2));
        // Changing the score of a missing member creates it with the delta as its score.
        assertEquals(1.5, zset.changeByDelta(key, "new", 1.5));
    }

    @Test
    void listsAllMembersHighestFirstIncludingTies() {
        zset.add(key, "a", 1);
        zset.add(key, "b", 3);
        zset.add(key, "c", 2);
        zset.add(key, "d", 2);
        Set<TypedTuple<String>> tuples = zset.reverseRangeWithScores(key, String.class);
        // c and d tie at 2; Redis orders equal scores in reverse lexicographic order in a reverse
        // range, so d comes before c.
        assertEquals(List.of("b", "d", "c", "a"), values(tuples));
        assertEquals(List.of(3.0, 2.0, 2.0, 1.0), tuples.stream().map(TypedTuple::getScore).collect(Collectors.toList()));
    }

    @Test
    void readsScoreAndRankFromTop() {
        addFive();
        assertEquals(3.0, zset.score(key, "c"));
        // Reverse rank counts from the highest score, so e with 5 is rank 0 and a with 1 is rank
        // 4.
        assertEquals(0L, zset.reverseRank(key, "e"));
        assertEquals(4L, zset.reverseRank(key, "a"));
        assertNull(zset.score(key, "absent"));
        assertNull(zset.reverseRank(key, "absent"));
    }

    @Test
    void countsMembersAllOrInScoreRange() {
        addFive();
        assertEquals(5L, zset.zCard(key));
        // The range is inclusive at both ends, so b, c and d with scores 2 to 4 give 3.
        assertEquals(3L, zset.count(key, 2, 4));
    }

    /**
     * Keeps the iteration order of the returned set, which the ordering assertions depend on.
     */
    private static List<String> values(Set<TypedTuple<String>> tuples) {
        return tuples.stream().map(TypedTuple::getValue).collect(Collectors.toList());
    }
}
