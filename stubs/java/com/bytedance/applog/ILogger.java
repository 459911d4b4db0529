/*
 * Stand-in for the ByteDance (TouTiao / Ocean Engine) analytics SDK, which Maven Central does not
 * serve. It keeps no data and sends nothing: each call writes one log line, tag "ByteDanceStub",
 * with its arguments.
 */
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable throwable);
}
