/*
 * Starts Spring Boot over com.ai.ipu.cache and takes the ICache and IRedisCache beans. It then
 * runs a put with a 60-second expiry, a counter increment, a hash field write and read, and a
 * publish/subscribe round trip, printing each result. Try-with-resources closes the context when
 * main ends. The tests use this class as their Spring configuration.
 */
package com.ai.ipu.cache.example;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：扫描 com.ai.ipu.cache，从 IpuCacheBeanConfig 取得 ICache 和 IRedisCache
 */
@SpringBootApplication(scanBasePackages = "com.ai.ipu.cache")
public class CacheExampleApplication {

    public static void main(String[] args)
            throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(CacheExampleApplication.class, args)) {
            ICache cache = context.getBean(ICache.class);
            IRedisCache redisCache = context.getBean(IRedisCache.class);

            System.out.println("put greeting (60s): " + cache.put("example:greeting", "hello", 60));
            System.out.println("incr counter: " + redisCache.incr("example:counter"));
            redisCache.putMap("example:user", Collections.singletonMap("name", "ipu"));
            System.out.println("map name: " + redisCache.getElementValue("example:user", "name"));

            CountDownLatch received = new CountDownLatch(1);
            AbstractPubSubListener listener = new AbstractPubSubListener() {
                @Override
                public void onMessage(String channel, String message) {
                    System.out.println("received on " + channel + ": " + message);
                    received.countDown();
                }
            };
            // subscribe returns at once because listening runs on another thread. Polling
            // isSubscribed keeps the publish from going out before the subscription is registered,
            // when it would reach no one.
            redisCache.subscribe(listener, "example:news");
            while (!listener.isSubscribed()) {
                Thread.sleep(10);
            }
            // publish returns the number of receivers, 1 once the listener is subscribed.
            System.out.println("publish reached: " + redisCache.publish("example:news", "cache is up"));
            // Gives up after five seconds without throwing, so a lost message only skips the
            // print.
            received.await(5, TimeUnit.SECONDS);
            // Ends the listener thread's blocking subscribe, which then returns its connection.
            // commit then releases the main thread's connection.
            redisCache.unsubscribe("example:news");
            redisCache.commit();
        }
    }
}
