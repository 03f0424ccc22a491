/*
 * Holds the current thread's ConnectionSession, creating one lazily on first get; after remove the
 * next get creates a fresh one, so pooled threads must call remove.
 */
package com.mellanix.baize.core.plugin;

/**
 * 连接会话上下文
 */
public class ConnectionSessionContext {

    private static ThreadLocal<ConnectionSession> sessionThreadLocal = ThreadLocal.withInitial(ConnectionSession::create);

    public static ConnectionSession getSession() {
        return sessionThreadLocal.get();
    }

    public static void setSession(ConnectionSession session) {
        sessionThreadLocal.set(session);
    }

    public static void remove() {
        sessionThreadLocal.remove();
    }


}
