/*
 * A Spring bean whose instance method only passes the bound IpuCacheYml into the static
 * IpuCacheConfig. After that, its static methods read one setting of a named cache, or build a
 * Jedis pool config from its sizes. Each one resolves the name through
 * IpuCacheConfig.getCacheSettings. A blank name therefore means the default cache, and an
 * unconfigured name throws IpuException.
 */
package com.ai.ipu.cache.util;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.config.IpuCacheYml;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 缓存上下文信息，按缓存名读取配置
 */
@Component
public class IpuCacheUtil {

    /**
     * The static methods below work only after Spring has called this setter. Until then the
     * static yml reference in IpuCacheConfig is null.
     */
    @Autowired
    public void setIpuCacheYml(IpuCacheYml ipuCacheYml) {
        IpuCacheConfig.setIpuCacheYml(ipuCacheYml);
    }

    /**
     * Returns the configured value as bound, or null when the yml leaves it out. The same holds
     * for each getter below.
     */
    public static List<Map<String, String>> getServers(String cacheName) {
        return IpuCacheConfig.getCacheSettings(cacheName).getServers();
    }

    public static String getClientType(String cacheName) {
        return IpuCacheConfig.getCacheSettings(cacheName).getClientType();
    }

    public static String getMasterName(String cacheName) {
        return IpuCacheConfig.getCacheSettings(cacheName).getMasterName();
    }

    public static String getAuth(String cacheName) {
        return IpuCacheConfig.getCacheSettings(cacheName).getAuth();
    }

    public static String getConnTimeout(String cacheName) {
        return IpuCacheConfig.getCacheSettings(cacheName).getConnTimeout();
    }

    public static String getSoTimeout(String cacheName) {
        return IpuCacheConfig.getCacheSettings(cacheName).getSoTimeout();
    }

    public static String getMaxAttempts(String cacheName) {
        return IpuCacheConfig.getCacheSettings(cacheName).getMaxAttempts();
    }

    /**
     * 按缓存配置的连接池大小创建连接池配置，未配置的保持默认
     */
    public static JedisPoolConfig createPoolConfig(String cacheName) {
        // Only non-null sizes are copied. For example, maxTotal 20 alone gives maxTotal 20 with
        // default idle limits.
        IpuCacheYml.CacheSettings settings = IpuCacheConfig.getCacheSettings(cacheName);
        JedisPoolConfig config = new JedisPoolConfig();
        if (settings.getMaxTotal() != null) {
            config.setMaxTotal(settings.getMaxTotal());
        }
        if (settings.getMaxIdle() != null) {
            config.setMaxIdle(settings.getMaxIdle());
        }
        if (settings.getMinIdle() != null) {
            config.setMinIdle(settings.getMinIdle());
        }
        return config;
    }
}
