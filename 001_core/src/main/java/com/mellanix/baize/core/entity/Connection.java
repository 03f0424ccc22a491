/*
 * Closeable connection that executes content in a given session and returns an ExecuteResult.
 */
package com.mellanix.baize.core.entity;

import com.mellanix.baize.core.plugin.ConnectionSession;

/**
 * 连接会话对象，用于管理连接会话的生命周期和执行
 */
public interface Connection extends AutoCloseable {
    ExecuteResult execute(ConnectionSession session, String content);
    boolean isClosed();
}
