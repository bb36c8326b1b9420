package cn.zalnenex.redis.utils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;

/**
 * Redis有序集合（Sorted Set）数据结构操作工具类
 *
 * 该类继承自RBase，提供Redis有序集合（Sorted Set）数据结构的常见操作，包括添加成员、删除成员、修改分数、查询排名、获取指定范围内的成员等操作。
 * 有序集合（Sorted Set）在Redis中是一种有序的数据结构，每个成员都有一个分数，用于排序。
 *
 *
 * @apiNote 此类封装了Redis有序集合的常见操作，支持添加、删除、修改、排名查询等功能。
 */
public class RSortedSet extends RBase {

    public RSortedSet(RedisTemplate<String, Object> redisTemplate) {
        super(redisTemplate);
    }

    /**
     * 向Redis有序集合中添加数据
     *
     * @param redisKey           Redis有序集合的键
     * @param member             要添加的成员
     * @param score              成员的分数
     * @return 是否添加成功
     */
    public Boolean add(String redisKey, Object member, double score) {
        // Returns true only when the member is new. For an existing member, the score is replaced
        // and the result is false.
        return redisTemplate.opsForZSet().add(redisKey, member, score);
    }

    /**
     * 封装成员和对应的分数的类
     *
     * @param <T> 成员类型
     */
    public static class DataScore<T> {
        /**
         * equals and hashCode are not overridden, so sets of DataScore compare by identity, and
         * entries with equal data are not merged.
         */
        private T data;
        private Double score;

        public DataScore() {
        }

        public DataScore(T data, Double score) {
            this.data = data;
            this.score = score;
        }

        public T getData() {
            return data;
        }

        public void setData(T data) {
            this.data = data;
        }

        public Double getScore() {
            return score;
        }

        public void setScore(Double score) {
            this.score = score;
        }
    }

    /**
     * Returns the number of members newly added. Members that already exist just get their score
     * overwritten.
     */
    public <T> Long addBatch(String key, Set<DataScore<T>> dataScores) {
        // The anonymous tuples have identity equality, so every DataScore becomes its own tuple in
        // this HashSet.
        Set<ZSetOperations.TypedTuple<Object>> tuples = new HashSet<>();
        for (final DataScore<T> dataScore : dataScores) {
            ZSetOperations.TypedTuple<Object> tuple = new ZSetOperations.TypedTuple<Object>() {
                @Override
                public Object getValue() {
                    return dataScore.getData();
                }

                @Override
                public Double getScore() {
                    return dataScore.getScore();
                }

                @Override
                public int compareTo(ZSetOperations.TypedTuple<Object> o) {
                    // 按分数从高到低比较
                    return Double.compare(o.getScore(), getScore());
                }
            };
            tuples.add(tuple);
        }
        // 批量添加数据
        return redisTemplate.opsForZSet().add(key, tuples);
    }

    /**
     * 从Redis有序集合中删除数据
     *
     * @param redisKey Redis有序集合的键
     * @param dataSet  要删除的数据列表
     * @param <T>      数据类型
     * @return 删除成功的数量
     */
    public <T> Long remove(String redisKey, Set<T> dataSet) {
        // toArray spreads the members into varargs, so each element is removed on its own rather
        // than as one member.
        return redisTemplate.opsForZSet().remove(redisKey, dataSet.toArray());
    }

    /**
     * 根据分数范围删除Redis有序集合中的数据
     *
     * @param redisKey Redis有序集合的键
     * @param minScore 最小分数
     * @param maxScore 最大分数
     * @return 删除成功的数量
     */
    public Long removeRangeByScore(String redisKey, double minScore, double maxScore) {
        // Both bounds are inclusive, e.g. 1.0 to 3.0 removes members scored 1.0 and 3.0.
        return redisTemplate.opsForZSet().removeRangeByScore(redisKey, minScore, maxScore);
    }

    /**
     * 修改Redis有序集合中某个成员的分数
     *
     * @param redisKey Redis有序集合的键
     * @param member   成员
     * @param delta    分数的增量
     * @return 修改后的分数
     */
    public Double changeByDelta(String redisKey, Object member, double delta) {
        // delta is added to the current score. An absent member is created with the delta as its
        // score, e.g. 5 plus -2 gives 3.
        return redisTemplate.opsForZSet().incrementScore(redisKey, member, delta);
    }

    /**
     * 按分数从高到低获取全部成员及其分数
     *
     * @param redisKey Redis有序集合的键
     * @param clazz    成员类型
     * @param <T>      成员类型
     * @return 成员列表
     */
    public <T> Set<ZSetOperations.TypedTuple<T>> reverseRangeWithScores(String redisKey, Class<T> clazz) {
        // The range 0 to -1 covers the whole set, from highest to lowest score.
        Set<ZSetOperations.TypedTuple<Object>> typedTuples = redisTemplate.opsForZSet().reverseRangeWithScores(redisKey, 0, -1);

        // Keeps Redis's order (highest first) and every member, including those sharing a score.
        Set<ZSetOperations.TypedTuple<T>> result = new LinkedHashSet<>();

        if (typedTuples != null) {
            for (ZSetOperations.TypedTuple<Object> tuple : typedTuples) {
                // Conversion runs before wrapping, so one mismatched member aborts the whole call.
                T convertedValue = convertValue(tuple.getValue(), clazz);

                final Double score = tuple.getScore();
                result.add(new ZSetOperations.TypedTuple<T>() {
                    @Override
                    public T getValue() {
                        return convertedValue;
                    }

                    @Override
                    public Double getScore() {
                        return score;
                    }

                    @Override
                    public int compareTo(ZSetOperations.TypedTuple<T> o) {
                        // The LinkedHashSet keeps insertion order, so this method plays no part in it.
                        return Double.compare(o.getScore(), this.getScore());
                    }
                });
            }
        }

        return result;
    }

    /**
     * 获取Redis有序集合中某个成员的分数
     *
     * @param redisKey Redis有序集合的键
     * @param data     成员
     * @return 成员的分数
     */
    public Double score(String redisKey, Object data) {
        // Returns null when the member or the key does not exist.
        return redisTemplate.opsForZSet().score(redisKey, data);
    }

    /**
     * 获取某个成员的倒数排名
     *
     * @param redisKey Redis有序集合的键
     * @param data     成员
     * @return 成员的排名（按分数从大到小排名）
     */
    public Long reverseRank(String redisKey, Object data) {
        // Counts from 0 for the highest score, and gives null for a missing member.
        return redisTemplate.boundZSetOps(redisKey).reverseRank(data);
    }

    /**
     * 获取有序集合的成员数量
     *
     * @param redisKey Redis有序集合的键
     * @return 成员数量
     */
    public Long zCard(String redisKey) {
        return redisTemplate.opsForZSet().zCard(redisKey);
    }

    /**
     * 获取指定分数范围内的成员数量
     *
     * @param redisKey Redis有序集合的键
     * @param min      最小分数
     * @param max      最大分数
     * @return 成员数量
     */
    public Long count(String redisKey, double min, double max) {
        // Both bounds are inclusive.
        return redisTemplate.opsForZSet().count(redisKey, min, max);
    }
}
