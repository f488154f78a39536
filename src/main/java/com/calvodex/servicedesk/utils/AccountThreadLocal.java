/*
 * Keeps a per-thread account id in a ThreadLocal; getAccountId returns null on a thread where none
 * was set.
 */
package com.calvodex.servicedesk.utils;

/** The MSP account the current thread works for; null outside an account. */
public class AccountThreadLocal {

    private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

    public static Long getAccountId() {
        return ACCOUNT.get();
    }
}
