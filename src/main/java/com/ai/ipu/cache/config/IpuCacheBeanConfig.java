/*
 * Exposes the cache named in the YAML-bound settings as two Spring beans, a Redis-specific view
 * and a primary general view, both taken from CacheFactory under the same cache name.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.util.IpuCacheUtil;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * <p>
 * 缓存模块配置类
 * </p>
 */
@Configuration
@Data
public class IpuCacheBeanConfig {

    //缓存配置信息
    @Autowired
    IpuCacheYml ipuCacheYml;

    //提供缓存上下文信息
    @Autowired(required = false)
    IpuCacheUtil ipuCacheUtil;

    /**
     * 提供 redis 定制化操作
     *
     * @return redis缓存对象
     * @throws Exception 异常
     */
    @Bean
    IRedisCache redisCache()
            throws Exception {

        // If the configured cache does not implement IRedisCache, this cast throws
        // ClassCastException when the context creates the bean.
        return (IRedisCache) CacheFactory.getCache(ipuCacheYml.getCacheName());
    }

    /**
     * 提供通用缓存操作
     *
     * @return 缓存对象
     * @throws Exception 异常
     */
    @Bean
    @Primary
    ICache icache()
            throws Exception {

        // Marked primary so that injecting ICache picks this bean rather than redisCache, which is
        // also an ICache.
        return CacheFactory.getCache(ipuCacheYml.getCacheName());
    }

}
