/*
 * Integration tests against the Redis configured for the example application. They check each
 * JedisCache operation through the injected ICache and IRedisCache beans and read results back
 * with raw Jedis commands. Connection bookkeeping is checked through the default pool's active
 * count around subscribe, commit and rollback. Keys use a test: prefix, and tests that need a key
 * absent delete it first.
 */
package com.ai.ipu.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.example.CacheExampleApplication;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

@SpringBootTest(classes = CacheExampleApplication.class)
class JedisCacheTest {

    @Autowired
    ICache cache;

    @Autowired
    IRedisCache redisCache;

    /**
     * A null name resolves to the default cache.
     */
    private Jedis redis() throws Exception {
        return RedisCacheFactory.getJedis(null);
    }

    @Test
    void putStoresValueWithExpiry() throws Exception {
        assertTrue(cache.put("test:put", 42, 30));
        assertEquals("42", redis().get("test:put"));
        // The TTL counts down from 30, so it is checked within (0, 30] rather than for equality.
        long ttl = redis().ttl("test:put");
        assertTrue(ttl > 0 && ttl <= 30);
    }

    @Test
    void countersAndExpiry() throws Exception {
        // Clearing first makes incr start at 0 and ensures test:missing does not exist, so expire
        // on it replies 0.
        redis().del("test:counter", "test:missing");
        assertEquals(1L, redisCache.incr("test:counter"));
        // 1 from the incr above plus 5 gives 6.
        assertEquals(6L, redisCache.incrBy("test:counter", 5));
        assertEquals(1L, redisCache.expire("test:counter", 100));
        assertTrue(redis().ttl("test:counter") > 90);
        // Current Unix time in seconds plus 500, so the remaining TTL is just under 500 and above
        // the 400 threshold.
        long unixTime = System.currentTimeMillis() / 1000 + 500;
        assertEquals(1L, redisCache.expireAt("test:counter", unixTime));
        assertTrue(redis().ttl("test:counter") > 400);
        assertEquals(0L, redisCache.expire("test:missing", 100));
        assertEquals(0L, redisCache.expireAt("test:missing", unixTime));
    }

    @Test
    void hashMaps() throws Exception {
        redis().del("test:map");
        Map<String, String> map = new HashMap<>();
        map.put("a", "1");
        map.put("b", "2");
        assertTrue(redisCache.putMap("test:map", map));
        assertTrue(redisCache.putMapElement("test:map", "c", "3"));
        assertEquals(3, redisCache.getMapLens("test:map"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), redisCache.getMapKeys("test:map"));
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), new HashSet<>(redisCache.getMapVals("test:map")));
        // hmget keeps the requested order and gives null for the missing field zz.
        assertEquals(Arrays.asList("1", null), redisCache.takeMapVals("test:map", "a", "zz"));
        assertEquals("3", redisCache.getElementValue("test:map", "c"));
        assertTrue(redisCache.mapElementExist("test:map", "a"));
        // True because both fields existed. Deleting "a" again below removes nothing, so it
        // returns false.
        assertTrue(redisCache.delMapElement("test:map", "a", "b"));
        assertFalse(redisCache.mapElementExist("test:map", "a"));
        assertFalse(redisCache.delMapElement("test:map", "a"));
    }

    @Test
    void publishReachesSubscriberUntilUnsubscribed() throws Exception {
        JedisPool pool = RedisCacheFactory.getJedisPool(null);
        // Taken before subscribing, so after unsubscribe the subscriber thread's connection must
        // be back in the pool.
        int active = pool.getNumActive();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        AbstractPubSubListener listener = new AbstractPubSubListener() {
            @Override
            public void onMessage(String channel, String message) {
                received.add(channel + "=" + message);
            }
        };
        redisCache.subscribe(listener, "test:news");
        while (!listener.isSubscribed()) {
            Thread.sleep(10);
        }
        assertEquals(1L, redisCache.publish("test:news", "hello"));
        assertEquals("test:news=hello", received.poll(5, TimeUnit.SECONDS));
        redisCache.unsubscribe("test:news");
        // 订阅线程结束后归还连接
        for (int i = 0; i < 500 && pool.getNumActive() != active; i++) {
            Thread.sleep(10);
        }
        // The loop above waits up to 500 × 10 ms = 5 s, because the subscriber thread returns its
        // connection asynchronously.
        assertEquals(active, pool.getNumActive());
        // With no subscriber left, publish reports 0 receivers.
        assertEquals(0L, redisCache.publish("test:news", "again"));
    }

    @Test
    void unsubscribeNeverSubscribedChannelIsRefused() {
        // Unsubscribing a channel this cache never subscribed raises IpuException.
        assertThrows(IpuException.class, () -> redisCache.unsubscribe("test:never"));
    }

    @Test
    void commitAndRollbackHandBackThreadConnection() throws Exception {
        JedisPool pool = RedisCacheFactory.getJedisPool(null);
        // Ensures this thread holds a connection before active is read. commit drops the count by
        // one, the next incr takes a connection again, and rollback releases it.
        redisCache.incr("test:unit");
        int active = pool.getNumActive();
        redisCache.commit();
        assertEquals(active - 1, pool.getNumActive());
        redisCache.incr("test:unit");
        assertEquals(active, pool.getNumActive());
        redisCache.rollback();
        assertEquals(active - 1, pool.getNumActive());
    }
}
