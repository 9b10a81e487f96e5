/*
 * Binds, once at class initialization, to the companion diagnostics API through method handles
 * looked up by name, and exposes it as short-lived traces. begin checks the binding, the active
 * flag and player tracking, then captures a session id and a per-domain correlation id into a
 * Trace. Each Trace event re-checks the active flag and session before building its detail string
 * and counts against a per-trace cap. close sends one summary event with the sent and dropped
 * counts. Non-fatal invocation failures are swallowed, so callers never see them.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Optional compile-stable bridge to OBJAnim diagnostics ABI v1. The API may be
 * absent or at another version; tracing is then simply disabled.
 */
public final class ObjanimSurfaceDiagnosticBridge {
    /**
     * Only this exact apiVersion result leads to READY; any other value gives VERSION_MISMATCH,
     * and begin then always returns null.
     */
    private static final int API_VERSION = 1;
    /**
     * Cap on the event and timedEvent calls sent per trace. close adds one end event outside the
     * cap, so a trace sends at most 64 events. The ABI self-test matches this declaration's text.
     */
    private static final int MAX_DETAIL_EVENTS = 63;
    private static final String API_CLASS =
            "com.bastegk.objanim.api.SurfaceDiagnosticApi";
    private static final Binding BINDING = bind(
            ObjanimSurfaceDiagnosticBridge.class.getClassLoader());

    private enum Availability {
        READY,
        ABSENT,
        VERSION_MISMATCH,
        BROKEN
    }

    /**
     * All six handles are non-null only for READY. begin checks ready() before any invocation, so
     * a Trace exists only when the handles are bound.
     */
    private record Binding(Availability availability,
                           MethodHandle isActive,
                           MethodHandle currentSessionId,
                           MethodHandle tracks,
                           MethodHandle nextCorrelationId,
                           MethodHandle event,
                           MethodHandle timedEvent) {
        private boolean ready() {
            return availability == Availability.READY;
        }

        private static Binding unavailable(Availability availability) {
            return new Binding(availability, null, null, null, null, null, null);
        }
    }

    private ObjanimSurfaceDiagnosticBridge() {}

    /** Opens a bounded backend trace only for a tracked player under an active session. */
    public static Trace begin(String domain, UUID trackedPlayer) {
        // Returns null instead of throwing when the API is unavailable, an argument is null,
        // tracing is inactive or the player is not tracked.
        Binding binding = BINDING;
        if (!binding.ready() || domain == null || trackedPlayer == null) return null;
        try {
            // The ABI self-test matches this line's exact text, including the missing space after
            // the cast, so reformatting it fails that check.
            if (!(boolean)binding.isActive.invokeExact()) return null;
            if (!(boolean) binding.tracks.invokeExact(trackedPlayer)) return null;
            // The session id is read again after the correlation id is taken. If the session
            // changed in between, or either id is zero or negative, no trace opens, so a trace
            // never pairs a correlation with another session.
            long session = (long) binding.currentSessionId.invokeExact();
            long correlation = (long) binding.nextCorrelationId.invokeExact(domain);
            if (session <= 0L || correlation <= 0L
                    || (long) binding.currentSessionId.invokeExact() != session) return null;
            return new Trace(session, correlation, domain);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return null;
        }
    }

    /** Same-module acceptance hook for the static binding. */
    static boolean runtimeBrokenForSelfTest() {
        // True only for BROKEN or VERSION_MISMATCH. ABSENT and READY both give false, so a missing
        // API does not count as broken.
        return BINDING.availability == Availability.BROKEN
                || BINDING.availability == Availability.VERSION_MISMATCH;
    }

    public static final class Trace implements AutoCloseable {
        private final long session;
        private final long correlation;
        private final String domain;
        /**
         * emitted counts only calls that returned normally, and dropped counts calls refused by
         * the cap. Events skipped because tracing went inactive or the session changed count
         * toward neither.
         */
        private int emitted;
        private int dropped;
        private boolean closed;

        private Trace(long session, long correlation, String domain) {
            this.session = session;
            this.correlation = correlation;
            this.domain = domain;
        }

        public long correlation() { return correlation; }

        public void event(String category, String phase, Supplier<String> details) {
            // The untimed branch of emit never forwards elapsedNanos, so the -1 does not reach the
            // API.
            emit(category, phase, -1L, details, false);
        }

        public void timedEvent(String category, String phase, long elapsedNanos,
                               Supplier<String> details) {
            // Negative durations are clamped: -5 becomes 0, while 1200 passes unchanged.
            emit(category, phase, Math.max(0L, elapsedNanos), details, true);
        }

        private void emit(String category, String phase, long elapsedNanos,
                          Supplier<String> details, boolean timed) {
            // Calls after close do nothing and are counted neither as emitted nor as dropped.
            if (closed) return;
            if (emitted >= MAX_DETAIL_EVENTS) {
                dropped++;
                return;
            }
            try {
                // This check runs on every event, so a trace sends nothing once the API is
                // inactive or a new session has started.
                if (!(boolean) BINDING.isActive.invokeExact()
                        || (long) BINDING.currentSessionId.invokeExact() != session) return;
                // The supplier runs only after every gate has passed, so detail strings are built
                // only for events that are sent. A null supplier sends an empty string.
                String value = details == null ? "" : details.get();
                if (timed) {
                    // invokeExact requires the call-site types to match the handle exactly:
                    // String, String, long, long, String returning void.
                    BINDING.timedEvent.invokeExact(category, phase, correlation,
                            elapsedNanos, value);
                } else {
                    BINDING.event.invokeExact(category, phase, correlation, value);
                }
                // The count is incremented only after the API call returns, so a throwing call
                // does not use up the cap.
                emitted++;
            } catch (VirtualMachineError | ThreadDeath fatal) {
                throw fatal;
            } catch (Throwable error) {
                // Diagnostics are advisory; failures do not propagate.
                reportInvocationError(error);
            }
        }

        @Override
        public void close() {
            // closed is set before the API is touched, so a failing summary call is not repeated
            // by a second close.
            if (closed) return;
            closed = true;
            try {
                if (!(boolean) BINDING.isActive.invokeExact()
                        || (long) BINDING.currentSessionId.invokeExact() != session) return;
                // Example summary sent as the end event: domain=terrain;events=63;dropped=2.
                String details = "domain=" + domain
                        + ";events=" + emitted
                        + ";dropped=" + dropped;
                BINDING.event.invokeExact("iv.trace", "end", correlation, details);
            } catch (VirtualMachineError | ThreadDeath fatal) {
                throw fatal;
            } catch (Throwable error) {
                reportInvocationError(error);
            }
        }
    }

    /**
     * Reports ABSENT when the class cannot be found and BROKEN when loading or any lookup fails.
     * It reports VERSION_MISMATCH when apiVersion differs, and READY only when all six handles
     * resolve.
     */
    private static Binding bind(ClassLoader loader) {
        final Class<?> api;
        try {
            api = Class.forName(API_CLASS, false, loader);
        } catch (ClassNotFoundException absent) {
            return Binding.unavailable(Availability.ABSENT);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN);
        }
        try {
            // publicLookup sees only public members of public classes. Each method must therefore
            // be public static with exactly the listed descriptor, or findStatic throws and the
            // binding is BROKEN.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle apiVersion = lookup.findStatic(api, "apiVersion",
                    MethodType.methodType(int.class));
            // Invoking apiVersion runs the API class's static initializer, which the earlier
            // forName call skipped.
            if ((int) apiVersion.invokeExact() != API_VERSION) {
                return Binding.unavailable(Availability.VERSION_MISMATCH);
            }
            return new Binding(Availability.READY,
                    lookup.findStatic(api, "isActive",
                            MethodType.methodType(boolean.class)),
                    lookup.findStatic(api, "currentSessionId",
                            MethodType.methodType(long.class)),
                    lookup.findStatic(api, "tracks",
                            MethodType.methodType(boolean.class, UUID.class)),
                    lookup.findStatic(api, "nextCorrelationId",
                            MethodType.methodType(long.class, String.class)),
                    lookup.findStatic(api, "event",
                            MethodType.methodType(void.class, String.class, String.class,
                                    long.class, String.class)),
                    lookup.findStatic(api, "timedEvent",
                            MethodType.methodType(void.class, String.class, String.class,
                                    long.class, long.class, String.class)));
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN);
        }
    }

    private static void reportInvocationError(Throwable error) {}
}
