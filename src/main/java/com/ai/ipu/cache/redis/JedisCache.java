/*
 * Runs each cache operation as one Redis command on the connection that RedisCacheFactory holds
 * for this cache name and the calling thread. The Jedis reply is returned as is or as a boolean.
 * That connection stays with the thread until commit or rollback hands it back. A subscription
 * blocks, so it runs on its own thread with its own connection, which is released when the
 * subscription ends.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import redis.clients.jedis.Jedis;

/**
 * 基于Jedis的Redis缓存，每个操作使用当前线程的连接
 */
public class JedisCache extends RedisCache {

    public JedisCache(String cacheName) {
        this.cacheName = cacheName;
    }

    /**
     * Rethrows checked exceptions from getJedis unchecked, so the overriding methods need no
     * throws clause.
     */
    @SneakyThrows
    private Jedis jedis() {
        return RedisCacheFactory.getJedis(cacheName);
    }

    @Override
    public boolean put(Object key, Object value, int expire) {
        // setex replies "OK" on success, and only that reply gives true. String.valueOf turns key
        // and value into text, so put("k", 42, 30) stores "42" and a null key becomes "null".
        return "OK".equals(jedis().setex(String.valueOf(key), expire, String.valueOf(value)));
    }

    @Override
    public Long incr(String key) {
        return jedis().incr(key);
    }

    @Override
    public Long incrBy(String key, long value) {
        return jedis().incrBy(key, value);
    }

    @Override
    public Long expire(String key, int seconds) {
        return jedis().expire(key, seconds);
    }

    @Override
    public Long expireAt(String key, long unixTime) {
        return jedis().expireAt(key, unixTime);
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        return "OK".equals(jedis().hmset(key, map));
    }

    @Override
    public boolean putMapElement(String key, String field, String value) {
        jedis().hset(key, field, value);
        // The hset reply is ignored, so this is true whether the field was new or overwritten.
        return true;
    }

    @Override
    public long getMapLens(String key) {
        return jedis().hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        return jedis().hkeys(key);
    }

    @Override
    public List<String> getMapVals(String key) {
        return jedis().hvals(key);
    }

    @Override
    public List<String> takeMapVals(String key, String... field) {
        return jedis().hmget(key, field);
    }

    @Override
    public boolean delMapElement(String key, String... field) {
        // hdel counts the fields it removed: true if any existed, false when none did.
        return jedis().hdel(key, field) > 0;
    }

    @Override
    public boolean mapElementExist(String key, String field) {
        return jedis().hexists(key, field);
    }

    @Override
    public String getElementValue(String key, String field) {
        return jedis().hget(key, field);
    }

    @Override
    public Long publish(Object channel, Object message) {
        return jedis().publish(String.valueOf(channel), String.valueOf(message));
    }

    /**
     * 订阅会阻塞连接，因此在单独的线程和连接上订阅；取消全部频道后该线程归还连接
     */
    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels)
            throws Exception {
        // Runs on the caller's thread before the listener thread starts, so an exception here
        // means no subscription is started.
        super.subscribe(listener, channels);
        new Thread(() -> {
            // Called inside the new thread, so it takes that thread's connection, not the
            // caller's.
            Jedis jedis = jedis();
            try {
                // Blocks until every channel is unsubscribed. The finally block returns the
                // connection even if subscribing fails.
                jedis.subscribe(listener, channels);
            } finally {
                RedisCacheFactory.closeJedis(jedis);
            }
        }).start();
    }

    /**
     * Redis 的写操作已生效，提交即归还当前线程的连接
     */
    @Override
    public void commit() {
        // The next operation on this thread takes a connection again, as the tests check with the
        // pool's active count.
        RedisCacheFactory.closeJedis(jedis());
    }

    /**
     * Redis 的写操作已生效，回滚同样归还当前线程的连接
     */
    @Override
    public void rollback() {
        RedisCacheFactory.closeJedis(jedis());
    }
}
