package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 扩展Cache功能，供Redis使用
 */
public interface IRedisCache extends ICache {
    Long incr(String key);

    Long incrBy(String key, long value);

    /**
     * seconds counts from now; expireAt takes an absolute unixTime instead.
     */
    Long expire(final String key, final int seconds);

    Long expireAt(final String key, final long unixTime);

    /**
     * 扩展put功能
     *
     * @param key    缓存的key
     * @param value  缓存的value
     * @param expire 有效期（秒）
     * @return 是否缓存成功
     * @throws Exception 异常
     */
    @Override
    boolean put(Object key, Object value, int expire)
            throws Exception;

    /**
     * Map keys and values are strings only, unlike put, which takes any Object.
     */
    boolean putMap(String key, Map<String, String> map);

    boolean putMapElement(final String key, final String field, final String value);

    long getMapLens(String key);

    Set<String> getMapKeys(String key);

    List<String> getMapVals(String key);

    /**
     * Fields are varargs, so one call reads several fields of the same key.
     */
    List<String> takeMapVals(String key, String... field);

    boolean delMapElement(String key, String... field);

    boolean mapElementExist(String key, String field);

    /**
     * 发布消息
     * @param channel
     * @param message
     * @throws Exception
     */
    Long publish(Object channel, Object message)
            throws Exception;

    /**
     * 订阅消息
     * @param listener
     * @param channels
     * @throws Exception
     */
    void subscribe(AbstractPubSubListener listener, String... channels)
            throws Exception;

    /**
     * 取消订阅
     * @param channels
     * @throws Exception
     */
    void unsubscribe(String... channels)
            throws Exception;

    String getElementValue(String key, String field);

    /**
     * 缓存提交
     */
    void commit();

    /**
     * 缓存回滚
     */
    void rollback();

}
