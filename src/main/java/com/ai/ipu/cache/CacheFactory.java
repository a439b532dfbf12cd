package com.ai.ipu.cache;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.JedisCache;

/**
 * 缓存工厂
 */
public class CacheFactory {

    private CacheFactory() {
    }

    /**
     * 获取缓存对象
     *
     * @param cacheName 缓存名，为空时取默认缓存
     * @return 缓存对象
     * @throws Exception 缓存名没有配置时抛出异常
     */
    public static ICache getCache(String cacheName)
            throws Exception {
        return new JedisCache(IpuCacheConfig.getFixedCacheName(cacheName));
    }
}
