/*
 * Base for Redis-backed caches that keeps pub/sub listeners in RedisCacheFactory's per-thread
 * registry, keyed by cache name and channel. subscribe only records the listener for each channel,
 * while unsubscribe looks each one up, unsubscribes it and removes the record.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

/**
 * 扩展Cache功能，供Jedis配置使用
 */
public abstract class RedisCache implements IRedisCache {

    /**
     * Prefix of every listener key; if a subclass leaves it null, keys are built with the text
     * null.
     */
    protected String cacheName;

    @Override
    public void unsubscribe(String... channels)
            throws Exception {

        // Channels before a missing one are already unsubscribed and removed when the exception is
        // thrown; later channels are left as they were.
        for (String strChannel : channels) {

            //获取订阅的监听类
            AbstractPubSubListener pubSub = RedisCacheFactory.getPubSubListener(cacheName, strChannel);

            //判断是否存在对应的订阅，不存在则抛出异常
            if (pubSub == null) {
                throw new IpuException("取消订阅失败。没有订阅过" + strChannel);
            }

            //取消订阅
            pubSub.unsubscribe(strChannel);

            //移除保存的数据
            RedisCacheFactory.removePubSubListener(cacheName, strChannel);
        }

    }

    /**
     * The registry is thread-local, so unsubscribe finds these listeners only on the thread that
     * called subscribe.
     */
    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels)
            throws Exception {

        //循环处理指定的订阅频道
        for (String strChannel : channels) {

            //保存到ThreadLocal中，用于管理监听类
            RedisCacheFactory.addPubSubListener(cacheName, strChannel, listener);
        }

    }
}
