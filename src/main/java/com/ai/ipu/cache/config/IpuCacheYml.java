/*
 * Spring binds the ipu.cache properties into this bean. It holds a default cache name and one
 * CacheSettings per named cache: client type, master name, auth, timeouts and attempts kept as
 * strings, pool sizes, and servers. Lombok generates the accessors that IpuCacheConfig and
 * IpuCacheUtil read.
 */
package com.ai.ipu.cache.config;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 缓存配置信息，读取 yml 中 ipu.cache 下的配置
 */
@Component
@ConfigurationProperties(prefix = "ipu.cache")
@Data
public class IpuCacheYml {

    //默认缓存名
    private String cacheName;

    //各缓存的配置，以缓存名为key
    private Map<String, CacheSettings> caches;

    /**
     * 单个缓存的配置
     */
    @Data
    public static class CacheSettings {

        //Jedis：单机连接池；其他值：哨兵
        private String clientType;

        private String masterName;

        private String auth;

        private String connTimeout;

        private String soTimeout;

        private String maxAttempts;

        /**
         * Unset sizes stay null, and createPoolConfig then keeps the JedisPoolConfig defaults.
         */
        private Integer maxTotal;

        private Integer maxIdle;

        private Integer minIdle;

        //服务器列表，每项含 ip 和 port
        private List<Map<String, String>> servers;
    }
}
