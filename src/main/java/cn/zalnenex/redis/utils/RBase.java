/*
 * Wraps a Spring RedisTemplate to give key-level operations: joining key parts, deleting, setting
 * and reading expiry, checking existence, and running Lua scripts. The template sits in a
 * protected field so subclasses such as RHash and RSortedSet reuse it. convertValue is their
 * shared helper for turning raw values read from Redis into a requested type. Single-key methods
 * reject a null or empty key with IllegalArgumentException before touching the template. Batch
 * deletion instead treats null or empty input as zero keys deleted.
 */
package cn.zalnenex.redis.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * 定义Redis基本操作工具类
 *
 * 该类为Redis通用操作工具类，封装基本的key操作，提供了生成Redis键、删除、批量删除、过期设置、判断key是否存在等功能。
 * 适用于各种Redis数据类型，作为其他Redis工具类的基类。
 *
 *
 * @apiNote 此类封装了Redis的通用基本操作，主要用于简化键的常用操作，减少重复代码
 */
public class RBase {

    /**
     * Set once by the constructor and used by every operation here and in subclasses.
     */
    protected RedisTemplate<String, Object> redisTemplate;

    private static final String DEFAULT_KEY_SEPARATOR = ":";

    public RBase(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 使用默认分隔符":"构建Redis键
     *
     * @param parts 构成键的多个部分
     * @return 构建的Redis键
     */
    public String buildKeyByDefaultSeparator(String... parts) {
        // Parts are joined in order, so "user" and "42" give "user:42"; a null part is written as
        // "null".
        return String.join(DEFAULT_KEY_SEPARATOR, parts);
    }

    /**
     * 使用自定义分隔符构建Redis键
     *
     * @param delimiter 自定义分隔符
     * @param parts     构成键的多个部分
     * @return 构建的Redis键
     */
    public String buildKeyByCustomSeparator(String delimiter, String... parts) {
        return String.join(delimiter, parts);
    }

    /**
     * 删除Redis中的单个key
     *
     * @param key 要删除的Redis key
     * @return 删除是否成功
     */
    public Boolean delete(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }
        // The key was checked above, so Redis is only asked about a real key name.
        return redisTemplate.delete(key);
    }

    /**
     * 批量删除Redis中的多个key
     *
     * @param keys 要删除的Redis key集合
     * @return 成功删除的key数量
     */
    public Long deleteBatch(Collection<String> keys) {
        // Returning 0 here avoids sending a delete with no keys to Redis.
        if (keys == null || keys.isEmpty()) {
            return 0L;
        }
        return redisTemplate.delete(keys);
    }

    /**
     * 设置Redis中key的过期时间
     *
     * @param key     要设置过期时间的key
     * @param timeout 过期时间
     * @param unit    时间单位
     * @return 设置成功返回true，失败返回false
     */
    public Boolean expire(String key, long timeout, TimeUnit unit) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }

        // A zero or negative timeout returns false without any call to Redis, so the key keeps its
        // current expiry.
        if (timeout <= 0) {
            return false;
        }

        return redisTemplate.expire(key, timeout, unit);
    }

    /**
     * 设置Redis中key的过期时间，默认单位为秒
     *
     * @param key     要设置过期时间的key
     * @param timeout 过期时间（默认单位为秒）
     * @return 设置成功返回true，失败返回false
     */
    public Boolean expire(String key, long timeout) {
        // Delegates with seconds, so the key check and the non-positive timeout rule above apply
        // unchanged.
        return expire(key, timeout, TimeUnit.SECONDS);
    }

    /**
     * 获取Redis中key的剩余过期时间
     *
     * @param key 查询过期时间的key
     * @return 剩余过期时间，-1表示永久有效，-2表示key不存在，其他为剩余的秒数
     */
    public Long getExpire(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }
        // Returns the remaining time in seconds, so a key with 90 seconds left gives 90.
        return redisTemplate.getExpire(key);
    }

    /**
     * 判断Redis中是否存在指定的key
     *
     * @param key 要判断的key
     * @return 存在返回true，不存在返回false
     */
    public Boolean hasKey(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }
        return redisTemplate.hasKey(key);
    }


    /**
     * 自动类型转换，支持Long类型的转换
     */
    protected <T> T convertValue(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }

        // 特殊处理Long类型，自动转换Integer类型的值
        if (clazz == Long.class && value instanceof Integer) {
            // Widens an Integer when a Long is asked for, so a stored 5 comes back as 5L rather
            // than failing the isInstance check below.
            return clazz.cast(((Integer) value).longValue());
        }

        // 如果期待的类型与实际存储的类型相同，直接返回
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }

        // Reached when neither rule fits, for example a String value requested as Long; the
        // message names both classes.
        throw new ClassCastException("Redis\u4e2d\u7684\u5bf9\u8c61\u8fd0\u884c\u7c7b\u578b\u4e0e\u8bf7\u6c42\u8f6c\u6362\u7684\u7c7b\u578b\u4e0d\u5339\u914d\uff0c\u8bf7\u4f18\u5148\u68c0\u67e5Redis\u914d\u7f6e\u7c7b\u662f\u5426\u4fdd\u5b58\u4e86\u5bf9\u8c61\u539f\u59cb\u4fe1\u606f\uff01\u671f\u5f85\u7c7b\u578b\uff1a" + clazz.getName() + "\uff0c\u5b9e\u9645\u7c7b\u578b\uff1a" + value.getClass().getName());
    }

    /**
     * 执行Redis Lua脚本
     *
     * @param script     Redis Lua脚本内容
     * @param resultType 脚本返回的结果类型
     * @param keys       Redis脚本的keys列表
     * @param args       脚本的参数列表
     * @param <T>        脚本返回的结果类型
     * @return 脚本执行结果
     */
    public <T> T executeLuaScript(String script, Class<T> resultType, Collection<String> keys, Object... args) {
        if (script == null || script.isEmpty()) {
            throw new IllegalArgumentException("Lua\u811a\u672c\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
        }
        // At least one key is required, so a script that takes no keys cannot be run through this
        // method.
        if (keys == null || keys.isEmpty()) {
            throw new IllegalArgumentException("Redis keys \u4e0d\u80fd\u4e3a\u7a7a");
        }

        // resultType tells Spring how to map the script's reply into T.
        RedisScript<T> redisScript = new DefaultRedisScript<>(script, resultType);
        // Keys are copied into a list because execute expects a List; args are passed on as the
        // script's arguments.
        return redisTemplate.execute(redisScript, new ArrayList<>(keys), args);
    }

}
