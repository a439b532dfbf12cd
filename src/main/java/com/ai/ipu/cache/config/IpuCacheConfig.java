/*
 * Maps a cache name to its configured settings through a static IpuCacheYml, which setIpuCacheYml
 * must supply before any lookup. A blank name falls back to the default cacheName. A name with no
 * entry in caches, or no caches map at all, raises IpuException naming that cache.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.basic.util.IpuException;

import java.util.Map;

import org.jsoup.helper.StringUtil;

/**
 * 缓存名与缓存配置的查找
 */
public class IpuCacheConfig {

    /**
     * Shared by the whole JVM. IpuCacheUtil's autowired setter fills it at startup.
     */
    private static IpuCacheYml ipuCacheYml;

    private IpuCacheConfig() {
    }

    public static void setIpuCacheYml(IpuCacheYml yml) {
        ipuCacheYml = yml;
    }

    /**
     * 获取缓存配置所在的缓存名
     *
     * @param cacheName 缓存名，为空时取默认缓存
     * @return 缓存名
     */
    public static String getFixedCacheName(String cacheName) {
        // isBlank treats null, empty and whitespace-only names alike, so getFixedCacheName(" ")
        // returns the yml's default cacheName.
        String fixedCacheName = StringUtil.isBlank(cacheName) ? ipuCacheYml.getCacheName() : cacheName;
        Map<String, IpuCacheYml.CacheSettings> caches = ipuCacheYml.getCaches();
        if (caches == null || !caches.containsKey(fixedCacheName)) {
            throw new IpuException("缓存没有配置：" + fixedCacheName);
        }
        return fixedCacheName;
    }

    /**
     * 获取缓存的配置
     *
     * @param cacheName 缓存名，为空时取默认缓存
     * @return 缓存配置
     */
    public static IpuCacheYml.CacheSettings getCacheSettings(String cacheName) {
        return ipuCacheYml.getCaches().get(getFixedCacheName(cacheName));
    }
}
