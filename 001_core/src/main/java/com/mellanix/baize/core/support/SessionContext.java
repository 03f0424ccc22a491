package com.mellanix.baize.core.support;

import com.mellanix.baize.core.entity.UserPrincipal;

public class SessionContext {

    private static ThreadLocal<UserPrincipal> usePrincipalThreadLocal = ThreadLocal.withInitial(UserPrincipal::new);

    public static UserPrincipal getUser() {
        return usePrincipalThreadLocal.get();
    }

    public static void setUser(UserPrincipal session) {
        usePrincipalThreadLocal.set(session);
    }

    public static void clear() {
        usePrincipalThreadLocal.remove();
    }

}
