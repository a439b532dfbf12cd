package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * 订阅监听类，使用方继承并覆盖 onMessage 等方法
 */
public abstract class AbstractPubSubListener extends JedisPubSub {
}
