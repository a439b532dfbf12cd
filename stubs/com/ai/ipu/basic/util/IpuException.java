// 替身：同厂商 com.ai.ipu.basic 库未发布，此处仅提供本模块用到的成员。
package com.ai.ipu.basic.util;

/**
 * 模块异常（非受检）
 */
public class IpuException extends RuntimeException {

    public IpuException(String message) {
        super(message);
    }
}
