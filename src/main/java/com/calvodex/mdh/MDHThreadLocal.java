/*
 * Keeps one helpdesk id per thread. Setting null removes the thread's entry instead of storing
 * null, and a later get then returns null.
 */
package com.calvodex.mdh;

/** The helpdesk (instance) the current thread works in; null when none is chosen. */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        if (helpdeskId == null) {
            HELPDESK.remove();
        } else {
            HELPDESK.set(helpdeskId);
        }
    }
}
