// 替身：同厂商 com.ai.ipu.basic 库未发布，此处仅提供本模块用到的成员。
package com.ai.ipu.basic.log;

/**
 * 日志接口
 */
public interface ILogger {

    void error(String message);
}
