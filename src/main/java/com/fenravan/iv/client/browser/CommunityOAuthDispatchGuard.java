/*
 * Gates a transport request. It runs only while the flow's dispatch flag is set and the signed-in
 * member still matches the captured one; otherwise it throws Cancelled with a reason.
 */
package com.fenravan.iv.client.browser;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class CommunityOAuthDispatchGuard {
    private CommunityOAuthDispatchGuard() {}

    static final class Cancelled extends Exception {
        private final String reason;
        Cancelled(String reason) { super(reason); this.reason = reason; }
        String reason() { return reason; }
    }

    static <T> T dispatch(String captured, Supplier<String> currentMember, BooleanSupplier active, Callable<T> request) throws Exception {
        if (active == null || !active.getAsBoolean()) throw new Cancelled("request_cancelled");
        String current = currentMember.get();
        // The current member is trimmed and null counts as empty, so " abc " matches "abc"; a
        // blank captured member always cancels.
        if (captured == null || captured.isBlank() || !Objects.equals(captured, current == null ? "" : current.trim())) {
            throw new Cancelled("session_changed");
        }
        return request.call();
    }
}
