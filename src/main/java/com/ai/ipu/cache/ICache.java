package com.ai.ipu.cache;

/**
 * 通用缓存接口
 */
public interface ICache {

    /**
     * 缓存数据
     *
     * @param key    缓存的key
     * @param value  缓存的value
     * @param expire 有效期（秒）
     * @return 是否缓存成功
     * @throws Exception 异常
     */
    boolean put(Object key, Object value, int expire)
            throws Exception;
}
