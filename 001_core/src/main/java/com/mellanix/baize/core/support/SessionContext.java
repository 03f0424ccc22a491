/*
 * Keeps the current user per thread. On a thread with nothing set, or after clear, getUser returns
 * a new empty UserPrincipal rather than null.
 */
package com.mellanix.baize.core.support;

import com.mellanix.baize.core.entity.UserPrincipal;

public class SessionContext {

    private static ThreadLocal<UserPrincipal> userPrincipalThreadLocal = ThreadLocal.withInitial(UserPrincipal::new);

    public static UserPrincipal getUser() {
        return userPrincipalThreadLocal.get();
    }

    public static void setUser(UserPrincipal user) {
        userPrincipalThreadLocal.set(user);
    }

    public static void clear() {
        userPrincipalThreadLocal.remove();
    }

}
