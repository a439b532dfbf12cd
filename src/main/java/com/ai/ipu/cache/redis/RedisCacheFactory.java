/*
 * Builds and caches Jedis connection sources per cache name: a JedisCluster, a single-node
 * JedisPool or a JedisSentinelPool, from the server list, pool settings, timeouts and password
 * read through IpuCacheUtil. The sources sit in static maps keyed by
 * IpuCacheConfig.getFixedCacheName, so all threads share them. Borrowed Jedis connections and
 * pub/sub listeners live in thread-local maps instead. getJedis gives each thread one connection
 * per cache and reuses it while it stays connected, and closeJedis, closeAll and resetRedis return
 * connections and shut sources down.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.google.common.base.Objects;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.util.Pool;

/**
 * Redis的cache管理工厂.
 */
public class RedisCacheFactory {


    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(RedisCacheFactory.class);
    /**
     * Keyed by fixed cache name. A BiMap also requires unique values, so one pool object cannot be
     * stored under two names.
     */
    private static BiMap<String, JedisPool> pool = HashBiMap.create();
    private static BiMap<String, JedisCluster> cluster = HashBiMap.create();
    private static BiMap<String, JedisSentinelPool> sentinelPool = HashBiMap.create();
    /**
     * Held by getJedis around the pool lookup and the borrowing of a connection, so concurrent
     * first calls through that path build only one pool per name.
     */
    private static ReentrantLock reLock = new ReentrantLock();
    /**
     * Per-thread map from fixed cache name to the connection this thread holds; initialValue gives
     * each thread its own empty HashMap.
     */
    private static final ThreadLocal<Map<String, Jedis>> jedisLocal = new ThreadLocal<Map<String, Jedis>>() {
        @Override
        protected Map<String, Jedis> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * Per-thread map from "cacheName:channel" to its listener; a listener registered on one thread
     * cannot be seen from another.
     */
    private static final ThreadLocal<Map<String, AbstractPubSubListener>> pubSubListeners = new ThreadLocal<Map<String, AbstractPubSubListener>>() {
        @Override
        protected Map<String, AbstractPubSubListener> initialValue() {
            return new HashMap<>();
        }
    };

    private RedisCacheFactory() {
    }

    /**
     * Check-then-create under the class lock, so only one JedisCluster is built per fixed name
     * even when first calls race.
     */
    public static synchronized JedisCluster getJedisCluster(String cacheName)
        throws Exception {
        if (cluster.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
            cluster.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisCluster(cacheName));
        }
        return cluster.get(IpuCacheConfig.getFixedCacheName(cacheName));
    }

    public static JedisCluster createJedisCluster(String cacheName)
        throws Exception {
        // Each server map needs "ip" and a numeric "port"; a missing or non-numeric port throws
        // NumberFormatException, and duplicate host and port pairs collapse in the set.
        List<Map<String, String>> clusterList = IpuCacheUtil.getServers(cacheName);
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        for (int i = 0; i < clusterList.size(); i++) {
            Map<String, String> server = clusterList.get(i);
            nodes.add(new HostAndPort(server.get("ip"), Integer.parseInt(server.get("port"))));
        }

        JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
        // Defaults apply when a setting is blank: 5000 ms read timeout, 5000 ms connect timeout
        // and 3 attempts. For example, a configured soTimeout of "2000" replaces only the read
        // timeout.
        int soTimeout = 5000, connTimeout = 5000, maxAttempts = 3;
        String strSoTimeout = IpuCacheUtil.getSoTimeout(cacheName);
        String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);
        String strMaxAttempts = IpuCacheUtil.getMaxAttempts(cacheName);
        if (!StringUtil.isBlank(strSoTimeout)) {
            soTimeout = Integer.parseInt(strSoTimeout);
        }
        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }
        if (!StringUtil.isBlank(strMaxAttempts)) {
            maxAttempts = Integer.parseInt(strMaxAttempts);
        }
        String auth = IpuCacheUtil.getAuth(cacheName);

        JedisCluster jedisCluster;
        // A blank password selects the constructor without authentication.
        if (StringUtil.isBlank(auth)) {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, config);
        } else {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
        }
        return jedisCluster;
    }

    public static Jedis getJedis(String cacheName)
        throws Exception {
        // The assertion, checked only when assertions are enabled, rejects re-entry from a thread
        // that already holds the lock.
        assert !reLock.isHeldByCurrentThread();
        reLock.lock();
        try {
            String jedisType = IpuCacheUtil.getClientType(cacheName);

            Pool<Jedis> jedisPool;
            // Only a client type of exactly "Jedis" uses the single-node pool; any other value,
            // null included, uses the sentinel pool, and cluster mode is never chosen here.
            if (Objects.equal(jedisType, "Jedis")) {
                jedisPool = getJedisPool(cacheName);
            } else {
                jedisPool = getJedisSentinelPool(cacheName);
            }
            Jedis jedis = jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
            // A cached connection is reused only while connected; otherwise it is handed back and a
            // new one is borrowed and replaces it for this thread.
            if (jedis != null && jedis.isConnected()) {
                jedis = jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
            } else {
                // closeJedis also drops this thread's map entry for the connection and accepts
                // null when no connection was held yet.
                closeJedis(jedis);
                jedis = jedisPool.getResource();
                jedisLocal.get().put(IpuCacheConfig.getFixedCacheName(cacheName), jedis);
            }
            return jedis;
        } finally {
            reLock.unlock();
        }
    }

    public static JedisPool getJedisPool(String cacheName)
        throws Exception {
        // No lock of its own here; getJedis calls it while holding reLock.
        if (pool.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
            pool.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisPool(cacheName));
        }
        return pool.get(IpuCacheConfig.getFixedCacheName(cacheName));
    }

    private static JedisPool createJedisPool(String cacheName)
        throws Exception {
        List<Map<String, String>> clusterList = IpuCacheUtil.getServers(cacheName);
        // Only the first listed server is used, and an empty list throws
        // IndexOutOfBoundsException.
        Map<String, String> server = clusterList.get(0);
        JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
        JedisPool jedisPool;
        int connTimeout = 5000;
        String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);
        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }
        String host = server.get("ip");
        int port = Integer.parseInt(server.get("port"));
        String auth = IpuCacheUtil.getAuth(cacheName);
        if (StringUtil.isBlank(auth)) {
            jedisPool = new JedisPool(config, host, port, connTimeout);
        } else {
            jedisPool = new JedisPool(config, host, port, connTimeout, auth);
        }
        // getJedisPool stores the result again under the same key; putting the same key and value
        // into a BiMap leaves it unchanged.
        pool.put(IpuCacheConfig.getFixedCacheName(cacheName), jedisPool);
        return pool.get(IpuCacheConfig.getFixedCacheName(cacheName));
    }

    public static JedisSentinelPool getJedisSentinelPool(String cacheName)
        throws Exception {
        if (sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
            sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisSentinelPool(cacheName));
        }
        return sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName));
    }

    private static JedisSentinelPool createJedisSentinelPool(String cacheName)
        throws Exception {
        List<Map<String, String>> clusterList = IpuCacheUtil.getServers(cacheName);
        Set<String> sentinelSet = new HashSet<String>();
        for (int i = 0; i < clusterList.size(); i++) {
            Map<String, String> server = clusterList.get(i);
            // Sentinel addresses are passed as "ip:port" strings.
            sentinelSet.add(server.get("ip") + ":" + server.get("port"));
        }

        JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
        JedisSentinelPool jedisSentinelPool;
        int connTimeout = 5000;
        String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);
        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }
        String auth = IpuCacheUtil.getAuth(cacheName);

        // The master name selects which monitored master the sentinels are asked for.
        String mastername = IpuCacheUtil.getMasterName(cacheName);
        if (StringUtil.isBlank(auth)) {
            jedisSentinelPool = new JedisSentinelPool(mastername, sentinelSet, config, connTimeout);
        } else {
            jedisSentinelPool = new JedisSentinelPool(mastername, sentinelSet, config, connTimeout, auth);
        }
        sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), jedisSentinelPool);
        return sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName));
    }

    /**
     * Closes every connection this thread holds, then removes the thread-local map so the next
     * access starts with a fresh empty one; other threads' connections are untouched.
     */
    public static void closeAll() {
        for (Jedis jedis : jedisLocal.get().values()) {
            jedis.close();
        }
        jedisLocal.remove();
    }

    /**
     * Finds the cache name whose entry holds this exact connection by walking values and keys in
     * step, relying on both iterators visiting entries in the same order. It then closes the
     * connection and removes that entry. When nothing matches, the name is reset after each step,
     * so only the close takes effect.
     */
    public static void closeJedis(Jedis jedis) {
        String cacheName = "";
        try {
            Iterator<Jedis> it = jedisLocal.get().values().iterator();
            Iterator<String> itCacheName = jedisLocal.get().keySet().iterator();
            while (it.hasNext()) {
                cacheName = itCacheName.next();
                if (Objects.equal(jedis, it.next())) {
                    break;
                }
                cacheName = "";
            }
            if (jedis != null) {
                jedis.close();
            }
        } catch (Exception e) {
            // If close throws, the connection is torn down with quit and disconnect instead, and
            // the finally block still drops the entry.
            closeBrokenResource(cacheName, jedis);
        } finally {
            jedisLocal.get().remove(cacheName);
        }
    }


    /**
     * The cache name is not used; this only delegates to destroyJedis.
     */
    public static void closeBrokenResource(String cacheName, Jedis jedis) {
        destroyJedis(jedis);
    }

    /**
     * quit and disconnect are tried separately, so a failed quit on a dead socket still lets
     * disconnect run; errors from either are only logged.
     */
    public static void destroyJedis(Jedis jedis) {
        if (jedis != null) {
            try {
                jedis.quit();
            } catch (Exception e) {
                LOGGER.error(">>> RedisCacheFactory-jedis.quit() : " + e);
            }
            try {
                jedis.disconnect();
            } catch (Exception e) {
                LOGGER.error(">>> RedisCacheFactory-jedis.disconnect() : " + e);
            }
        }
    }

    /**
     * Closes this thread's connections, then every pool, sentinel pool and cluster, and empties
     * the maps so later calls rebuild them. Only the cluster step is wrapped in a try, so an
     * exception from closing a pool propagates and skips the steps after it.
     */
    public static void resetRedis() {
        closeAll();
        if (!pool.isEmpty()) {
            for (Map.Entry<String, JedisPool> entry : pool.entrySet()) {
                JedisPool jedisPool = entry.getValue();
                jedisPool.close();
            }
            pool.clear();
        }
        if (!sentinelPool.isEmpty()) {
            for (Map.Entry<String, JedisSentinelPool> entry : sentinelPool.entrySet()) {
                JedisSentinelPool jedisPool = entry.getValue();
                jedisPool.close();
            }
            sentinelPool.clear();
        }
        try {
            if (!cluster.isEmpty()) {
                for (Map.Entry<String, JedisCluster> entry : cluster.entrySet()) {
                    JedisCluster jedisCluster = entry.getValue();
                    jedisCluster.close();
                }
                cluster.clear();
            }
        } catch (Exception e) {
            LOGGER.error(">>> RedisCacheFactory-cluster.close() : " + e);
        }
    }

    /**
     * Registering a second listener for the same cache and channel on one thread replaces the
     * first.
     */
    public static void addPubSubListener(String cacheName, String strChannel, AbstractPubSubListener pubSubListener) {

        //通过将cacheName和strChannel 组装订阅id
        StringBuffer subscribeId = new StringBuffer();
        subscribeId.append(cacheName).append(":").append(strChannel);

        //将订阅id 对应的 AbstractPubSubListener 类保存到监听列表中
        pubSubListeners.get().put(subscribeId.toString(), pubSubListener);
    }

    /**
     * Returns null when this thread holds no listener for that cache and channel, which
     * RedisCache.unsubscribe reports as an error.
     */
    public static AbstractPubSubListener getPubSubListener(String cacheName, String strChannel) {

        //通过将cacheName和strChannel 组装订阅id
        StringBuffer subscribeId = new StringBuffer();
        subscribeId.append(cacheName).append(":").append(strChannel);

        //获取订阅id 对应的 AbstractPubSubListener 类
        return pubSubListeners.get().get(subscribeId.toString());
    }

    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    public static void removePubSubListener(String cacheName, String strChannel) {

        //通过将cacheName和strChannel 组装订阅id
        StringBuffer subscribeId = new StringBuffer();
        subscribeId.append(cacheName).append(":").append(strChannel);

        //移除订阅id 对应的 AbstractPubSubListener 类
        pubSubListeners.get().remove(subscribeId.toString());
    }
}
