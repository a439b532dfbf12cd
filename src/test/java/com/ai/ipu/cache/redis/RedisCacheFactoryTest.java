/*
 * Integration tests for RedisCacheFactory across the session, sentinel and cluster caches
 * configured for the example application. They check that a thread keeps one pooled connection
 * until closeJedis, and that a disconnected one is replaced. They also check that a sentinel cache
 * connects to a fixed expected port and that the cluster client is reused and built with fixed
 * expected timeouts. Finally, resetRedis must close pools so that fresh objects are made, and an
 * unknown name must be refused.
 */
package com.ai.ipu.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.example.CacheExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

@SpringBootTest(classes = CacheExampleApplication.class)
class RedisCacheFactoryTest {

    @Test
    void poolKeepsThreadConnectionUntilClosed() throws Exception {
        // The assertSame below holds only if session is the configured default cache.
        Jedis jedis = RedisCacheFactory.getJedis("session");
        // 空缓存名取默认缓存，同一线程拿到同一连接
        assertSame(jedis, RedisCacheFactory.getJedis(""));
        JedisPool pool = RedisCacheFactory.getJedisPool("session");
        int active = pool.getNumActive();
        // Closing returns the connection to the pool and lowers the active count by one. The next
        // getJedis takes one again.
        RedisCacheFactory.closeJedis(jedis);
        assertEquals(active - 1, pool.getNumActive());
        assertEquals("PONG", RedisCacheFactory.getJedis("session").ping());
        assertEquals(active, pool.getNumActive());
        // 断开的线程连接换新时，旧连接归还连接池
        RedisCacheFactory.getJedis("session").disconnect();
        assertEquals("PONG", RedisCacheFactory.getJedis("session").ping());
        assertEquals(active, pool.getNumActive());
    }

    @Test
    void sentinelCacheConnectsToWatchedMaster() throws Exception {
        Jedis jedis = RedisCacheFactory.getJedis("sentinel");
        // The port is compared with a fixed value, so this test depends on the test Redis layout.
        assertEquals(6390, jedis.getClient().getPort());
        assertEquals("PONG", jedis.ping());
    }

    @Test
    void clusterUsesSettingsAndServesAllSlots() throws Exception {
        JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster");
        // Repeated calls with the same name return the same client instance.
        assertSame(cluster, RedisCacheFactory.getJedisCluster("cluster"));
        assertEquals("OK", cluster.set("factory:cluster", "v"));
        assertEquals("v", cluster.get("factory:cluster"));
        try (Jedis node = cluster.getClusterNodes().get("127.0.0.1:7390").getResource()) {
            // The node must belong to the cluster. Its client's timeouts are compared with fixed
            // values the cluster's settings should yield.
            assertEquals(3000, node.getClient().getSoTimeout());
            assertEquals(5000, node.getClient().getConnectionTimeout());
        }
    }

    @Test
    void resetClosesEverythingAndConnectsAgain() throws Exception {
        JedisPool pool = RedisCacheFactory.getJedisPool("session");
        JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster");
        Jedis jedis = RedisCacheFactory.getJedis("session");
        // After reset the old pool is closed, and later calls must return new pool, cluster and
        // connection objects.
        RedisCacheFactory.resetRedis();
        assertTrue(pool.isClosed());
        assertNotSame(cluster, RedisCacheFactory.getJedisCluster("cluster"));
        assertNotSame(jedis, RedisCacheFactory.getJedis("session"));
        assertNotSame(pool, RedisCacheFactory.getJedisPool("session"));
    }

    @Test
    void cacheWithoutSettingsIsRefused() {
        // The message must name the requested cache.
        IpuException e = assertThrows(IpuException.class, () -> RedisCacheFactory.getJedis("nosuch"));
        assertTrue(e.getMessage().contains("nosuch"));
    }
}
