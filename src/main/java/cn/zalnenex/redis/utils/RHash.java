package cn.zalnenex.redis.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis哈希（Hash）数据结构操作工具类
 *
 * 该类继承自RBase，提供Redis哈希（Hash）数据结构的常见操作，包括添加、删除、批量添加、获取、判断键是否存在等功能。
 * 哈希（Hash）在Redis中通常用于存储对象或字段映射关系，适合处理结构化数据。
 *
 *
 * @apiNote 此类封装了Redis哈希的基本操作，支持批量操作、类型转换等功能，提高了使用的便利性
 */
public class RHash extends RBase {


    public RHash(RedisTemplate<String, Object> redisTemplate) {
        super(redisTemplate);
    }

    /**
     * 向Redis哈希中新增或更新字段
     *
     * @param key       Redis的key
     * @param hashKey   哈希结构中的字段名
     * @param hashValue 字段对应的值
     */
    public void put(String key, String hashKey, Object hashValue) {
        redisTemplate.opsForHash().put(key, hashKey, hashValue);
    }

    /**
     * 批量向Redis哈希中新增或更新多个字段
     *
     * @param key              Redis哈希的key
     * @param hashValueMapping 哈希字段与字段值的映射
     */
    public void putAll(String key, final Map<String, ?> hashValueMapping) {
        // An empty map throws here, while the delete methods return 0 for empty input; Redis needs
        // at least one field to write.
        if (hashValueMapping == null || hashValueMapping.isEmpty()) {
            throw new IllegalArgumentException("Map\u4e0d\u80fd\u4e3a\u7a7a\uff01");
        }
        redisTemplate.opsForHash().putAll(key, hashValueMapping);
    }

    /**
     * 批量删除Redis哈希中的字段
     *
     * @param key      Redis哈希的key
     * @param hashKeys 需要删除的字段名列表
     * @return 成功删除的字段数量
     */
    public Long delete(String key, List<String> hashKeys) {
        if (hashKeys == null || hashKeys.isEmpty()) {
            return 0L;
        }
        // toArray spreads the fields into varargs. Passing the list itself would be taken as one
        // field.
        return redisTemplate.opsForHash().delete(key, hashKeys.toArray());
    }

    /**
     * 删除Redis哈希中的单个字段
     *
     * @param key     Redis哈希的key
     * @param hashKey 哈希字段名
     * @return 删除结果（0或1）
     */
    public Long delete(String key, String hashKey) {
        // A null field returns 0 without calling Redis.
        if (hashKey == null) {  // 如果hashKey为null，返回0
            return 0L;
        }
        return redisTemplate.opsForHash().delete(key, hashKey);
    }

    /**
     * 获取Redis哈希中单个字段的值
     *
     * @param key       Redis哈希的key
     * @param hashKey   哈希字段名
     * @param clazz     期望返回类型的Class对象
     * @param <T>       返回类型泛型
     * @return 字段对应的值
     */
    public <T> T getOneMapValue(String key, String hashKey, Class<T> clazz) {
        // A null field gives null, the same result as an absent field.
        if (hashKey == null) {
            return null;
        }
        Object obj = redisTemplate.opsForHash().get(key, hashKey);
        return convertValue(obj, clazz);
    }

    /**
     * 批量获取Redis哈希中字段的值
     *
     * @param key       Redis哈希的key
     * @param hashKeys  哈希字段名集合
     * @param clazz     期望返回类型的Class对象
     * @param <T>       返回类型泛型
     * @return 字段值列表
     */
    public <T> List<T> getMultiMapValue(String key, Collection<String> hashKeys, Class<T> clazz) {
        if (hashKeys == null || hashKeys.isEmpty()) {
            return Collections.emptyList();
        }
        // The double cast through Collection<?> is needed because multiGet takes
        // Collection<Object>. The ArrayList copy fixes the order, and results line up by position
        // with hashKeys.
        @SuppressWarnings("unchecked")
        Collection<Object> hashKeyObjects = (Collection<Object>) (Collection<?>) new ArrayList<>(hashKeys);
        List<Object> objects = redisTemplate.opsForHash().multiGet(key, hashKeyObjects);
        List<T> mapValues = new ArrayList<>();
        for (Object object : objects) {
            // Absent fields come back as null entries, so the list has exactly one entry per
            // requested field.
            mapValues.add(convertValue(object, clazz));
        }
        return mapValues;
    }

    /**
     * 获取Redis哈希中所有字段及对应的值
     *
     * @param key            Redis哈希的key
     * @param valueClass     字段值的类型
     * @param <T>            字段值的类型泛型
     * @return 字段-值映射Map
     */
    public <T> Map<String, T> getAll(String key, Class<T> valueClass) {
        Map<Object, Object> untypedMap = redisTemplate.opsForHash().entries(key);

        // A missing key returns an immutable empty map; otherwise the caller gets a mutable
        // HashMap.
        if (untypedMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // 转换为包含泛型类型的Map<String, T>
        Map<String, T> typedMap = new HashMap<>();
        for (Map.Entry<Object, Object> entry : untypedMap.entrySet()) {
            // One non-String field name aborts the whole call; no partial map is returned.
            if (entry.getKey() instanceof String) {
                String stringKey = (String) entry.getKey();
                T value = convertValue(entry.getValue(), valueClass);

                typedMap.put(stringKey, value);
            } else {
                throw new ClassCastException("Redis\u4e2dHash\u7684\u952e\u4e0d\u662fString\u7c7b\u578b\uff1a\u5b9e\u9645\u7c7b\u578b\u4e3a " + entry.getKey().getClass().getName());
            }
        }

        return typedMap;
    }

    /**
     * 判断Redis哈希中是否存在指定字段
     *
     * @param redisKey Redis哈希的key
     * @param hashKey  哈希字段名
     * @return 是否存在该字段
     */
    public Boolean hasHashKey(String redisKey, String hashKey) {
        // A null field returns false without calling Redis.
        if (hashKey == null) {
            return false;
        }
        return redisTemplate.opsForHash().hasKey(redisKey, hashKey);
    }

}
