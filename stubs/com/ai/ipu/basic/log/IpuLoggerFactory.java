// 替身：同厂商 com.ai.ipu.basic 库未发布，此处仅提供本模块用到的成员，日志交给 SLF4J。
package com.ai.ipu.basic.log;

import org.slf4j.LoggerFactory;

/**
 * 日志工厂
 */
public class IpuLoggerFactory {

    private IpuLoggerFactory() {
    }

    public static ILogger createLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz)::error;
    }
}
