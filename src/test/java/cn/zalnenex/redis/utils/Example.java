/*
 * Builds a RedisTemplate on a standalone Redis through Lettuce, then in main writes and reads a
 * hash, ranks members of a sorted set, and deletes both keys before closing the connection. RHash
 * and RSortedSet share the one template and its connection factory. The factory has to be
 * initialised before the template is used, and destroyed only after the last Redis call.
 */
package cn.zalnenex.redis.utils;

import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * The caller's part: a RedisTemplate on a Redis at host and port (default localhost 6379), then a few jobs.
 * Run with: mvn -q test-compile exec:java [-Dexec.args="host port"]
 */
public class Example {

    /** String keys and hash keys, JSON values that keep their types, as RBase.convertValue expects. */
    public static RedisTemplate<String, Object> redisTemplate(String host, int port) {
        LettuceConnectionFactory factory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(host, port));
        // Outside a Spring container nothing calls afterPropertiesSet, so the factory would
        // otherwise never start and the template could not get a connection.
        factory.afterPropertiesSet();
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        template.setKeySerializer(RedisSerializer.string());
        template.setHashKeySerializer(RedisSerializer.string());
        template.setValueSerializer(RedisSerializer.json());
        template.setHashValueSerializer(RedisSerializer.json());
        // Runs after all four serializers are set, so the template finishes its setup with them in
        // place.
        template.afterPropertiesSet();
        return template;
    }

    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "localhost";
        // A non-numeric second argument makes parseInt throw NumberFormatException before any
        // connection is made.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 6379;
        RedisTemplate<String, Object> template = redisTemplate(host, port);
        RHash hash = new RHash(template);
        RSortedSet sortedSet = new RSortedSet(template);

        String userKey = hash.buildKeyByDefaultSeparator("example", "user", "42");
        hash.putAll(userKey, Map.of("name", "Ada", "age", 36));
        // The age was written as the Integer 36 and is asked for as Long; as RHashTest checks, the
        // read widens it to 36 instead of failing.
        System.out.println(userKey + " age as Long: " + hash.getOneMapValue(userKey, "age", Long.class));
        System.out.println(userKey + " all: " + hash.getAll(userKey, Object.class));

        String boardKey = sortedSet.buildKeyByDefaultSeparator("example", "board");
        sortedSet.add(boardKey, "alice", 90);
        sortedSet.add(boardKey, "bob", 75);
        // This raises bob from 75 to 95, so the reverse range prints bob 95.0 before alice 90.0.
        sortedSet.changeByDelta(boardKey, "bob", 20);
        sortedSet.reverseRangeWithScores(boardKey, String.class)
                .forEach(t -> System.out.println(boardKey + " " + t.getValue() + " " + t.getScore()));

        // Deleting works on keys of any Redis type, so this one call on the hash helper also
        // removes the sorted-set key.
        hash.deleteBatch(List.of(userKey, boardKey));
        ((LettuceConnectionFactory) template.getConnectionFactory()).destroy();
    }
}
