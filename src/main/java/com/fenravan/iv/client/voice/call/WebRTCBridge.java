/*
 * Runs one WebRTC audio peer connection per voice call, reached by reflection through the class
 * loader from WebRTCBinaryManager and kept in a shared map keyed by call id. Each public entry
 * point queues its work on one single-thread executor, so session creation, SDP steps, ICE
 * additions, mute changes and native close run in the order they were submitted. An outgoing call
 * goes startOutgoing, then createOffer, then the local description is set and the offer sent
 * through WebRTCSignaling, then handleRemoteAnswer. An incoming call needs prepareIncoming to
 * apply the remote offer before acceptIncoming creates the answer. Any failure removes the session
 * from the map, releases its native objects and moves the call to ENDED_FAILED_OTHER.
 */
package com.fenravan.iv.client.voice.call;

import com.google.gson.JsonParser;
import com.fenravan.iv.config.VoiceChatConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnlyIn(Dist.CLIENT)
public final class WebRTCBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebRTCBridge.class);
    /**
     * Holds at most one session per call id. Entries are added only on the worker, after creation
     * succeeded and the call is still not terminal, and removed by close or Session.fail. A
     * concurrent map is needed because close removes entries on the caller's thread while the
     * worker reads them.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * A single worker serializes every native call in submission order. Marking the thread as a
     * daemon keeps it from holding the JVM open.
     */
    private static final ExecutorService RTC_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VRRW-WebRTC-Native");
        t.setDaemon(true);
        return t;
    });

    private WebRTCBridge() {
    }

    /**
     * Returns true as soon as the task is queued, not once the offer exists. It returns false only
     * when canStartNative refuses, and in that case a non-null call has already been failed.
     */
    public static boolean startOutgoing(VoiceCall call) {
        if (!canStartNative(call)) {
            return false;
        }
        runOnRtcThread("startOutgoing", call, () -> {
            // The call may have ended while this task waited in the queue, so nothing is built for
            // a terminal call.
            if (call.state().isTerminal()) {
                return;
            }
            Session session = Session.create(call);
            if (session == null) {
                call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
                return;
            }
            // The state is checked again after the slow creation step. A session built for a call
            // that ended meanwhile is closed instead of stored, so its native objects are
            // released.
            if (call.state().isTerminal()) {
                session.close();
                return;
            }
            // The session is stored before createOffer so that ICE callbacks fired during
            // negotiation find it and go through sendOrQueueIce, which respects the participant
            // token.
            SESSIONS.put(call.callId(), session);
            session.createOffer();
        });
        return true;
    }

    public static boolean prepareIncoming(VoiceCall call, String offerSdp) {
        // An offer that is null or does not start with the SDP version line "v=0" is rejected
        // before any native checks, and the call state is left unchanged.
        if (offerSdp == null || !offerSdp.startsWith("v=0")) {
            LOGGER.warn("[WebRTCBridge] incoming offer for {} has no SDP", call.callId());
            return false;
        }
        if (!canStartNative(call)) {
            return false;
        }
        runOnRtcThread("prepareIncoming", call, () -> {
            if (call.state().isTerminal()) {
                return;
            }
            Session session = Session.create(call);
            if (session == null) {
                call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
                return;
            }
            if (call.state().isTerminal()) {
                session.close();
                return;
            }
            SESSIONS.put(call.callId(), session);
            // Only the remote offer is applied here. The answer is made later by acceptIncoming,
            // which looks this session up by call id.
            session.setRemoteOffer(offerSdp);
        });
        return true;
    }

    public static boolean acceptIncoming(VoiceCall call) {
        if (call == null) {
            return false;
        }
        runOnRtcThread("acceptIncoming", call, () -> {
            // No stored session means prepareIncoming's task failed or returned early, so
            // accepting fails the call instead of waiting.
            Session session = SESSIONS.get(call.callId());
            if (session == null) {
                LOGGER.warn("[WebRTCBridge] acceptIncoming without prepared session {}", call.callId());
                call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
                return;
            }
            session.createAnswer();
        });
        return true;
    }

    public static void handleRemoteAnswer(VoiceCall call, String answerSdp) {
        if (call == null) {
            return;
        }
        runOnRtcThread("handleRemoteAnswer", call, () -> {
            Session session = SESSIONS.get(call.callId());
            // A missing session is only logged here; unlike acceptIncoming, the call state is not
            // touched.
            if (session == null) {
                LOGGER.warn("[WebRTCBridge] remote answer without session {}", call.callId());
                return;
            }
            session.setRemoteAnswer(answerSdp);
        });
    }

    public static void handleRemoteIce(String callId, String iceJson) {
        // Passing a null call means a crash in this task is only logged and never changes the call
        // state. An unknown call id is silently ignored.
        runOnRtcThread("handleRemoteIce", null, () -> {
            Session session = SESSIONS.get(callId);
            if (session != null) {
                session.addIceCandidate(iceJson);
            }
        });
    }

    public static void setMuted(String callId, boolean muted) {
        runOnRtcThread("setMuted", null, () -> {
            Session session = SESSIONS.get(callId);
            if (session != null) {
                session.setMuted(muted);
            }
        });
    }

    public static void close(String callId) {
        // The session leaves the map at once, so tasks queued later for this id find nothing. The
        // native close is still queued, so it never overlaps an earlier task that is using the
        // same objects.
        Session session = SESSIONS.remove(callId);
        if (session != null) {
            runOnRtcThread("close", session.call, session::close);
        }
    }

    public static void flushPendingIce(String callId) {
        // Sends the ICE candidates that sendOrQueueIce held back. The session does nothing while
        // the call's participant token is still blank.
        runOnRtcThread("flushPendingIce", null, () -> {
            Session session = SESSIONS.get(callId);
            if (session != null) {
                session.flushPendingIce();
            }
        });
    }

    /**
     * A null call only returns false. An unsupported platform or a missing binary also fails the
     * call, so the caller sees both a false return and a terminal state.
     */
    private static boolean canStartNative(VoiceCall call) {
        if (call == null) {
            return false;
        }
        if (!WebRTCBinaryManager.isPlatformSupported()) {
            LOGGER.warn("[WebRTCBridge] WebRTC platform unsupported for call {}", call.callId());
            call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
            return false;
        }
        if (!WebRTCBinaryManager.isInstalled()) {
            LOGGER.warn("[WebRTCBridge] WebRTC binary not installed for call {}", call.callId());
            call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
            return false;
        }
        return true;
    }

    private static void runOnRtcThread(String op, VoiceCall call, Runnable task) {
        // Every Throwable from the task is caught here, so the error is logged with the operation
        // name instead of being lost inside the executor. A given call that is not already
        // terminal is failed.
        RTC_EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("[WebRTCBridge] {} crashed on native worker: {}", op, t.toString());
                if (call != null && !call.state().isTerminal()) {
                    call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
                }
            }
        });
    }

    /**
     * Owns the native objects for one call. Every field except pendingLocalIce is set once in the
     * constructor and released only by close.
     */
    private static final class Session {
        private final VoiceCall call;
        private final ClassLoader loader;
        private final Object audioDeviceModule;
        private final Object factory;
        private final Object peerConnection;
        private final Object localTrack;
        /**
         * Local ICE candidates, in the JSON form made by iceToJson, that wait until the call has a
         * participant token. Every access synchronizes on the list itself.
         */
        private final java.util.List<String> pendingLocalIce = new java.util.ArrayList<>();

        private Session(VoiceCall call, ClassLoader loader, Object audioDeviceModule, Object factory, Object peerConnection, Object localTrack) {
            this.call = call;
            this.loader = loader;
            this.audioDeviceModule = audioDeviceModule;
            this.factory = factory;
            this.peerConnection = peerConnection;
            this.localTrack = localTrack;
        }

        /**
         * This builds the audio device module, the factory, the peer connection and the local
         * audio track, all by reflection through the loader returned by ensureLoaded. It returns
         * null if the library is not loaded or any step throws. Objects already created before the
         * failure are stopped and disposed here.
         */
        static Session create(VoiceCall call) {
            // Declared outside the try so the catch block can release whatever was created before
            // the step that threw.
            Object adm = null;
            Object factory = null;
            Object pc = null;
            try {
                ClassLoader loader = WebRTCBinaryManager.ensureLoaded();
                if (loader == null) {
                    LOGGER.warn("[WebRTCBridge] webrtc-java is not installed/loaded");
                    return null;
                }
                Class<?> admClass = cls(loader, "dev.onvoid.webrtc.media.audio.AudioDeviceModule");
                Class<?> factoryClass = cls(loader, "dev.onvoid.webrtc.PeerConnectionFactory");
                Class<?> cfgClass = cls(loader, "dev.onvoid.webrtc.RTCConfiguration");
                Class<?> iceServerClass = cls(loader, "dev.onvoid.webrtc.RTCIceServer");
                Class<?> pcObserverClass = cls(loader, "dev.onvoid.webrtc.PeerConnectionObserver");
                Class<?> audioOptionsClass = cls(loader, "dev.onvoid.webrtc.media.audio.AudioOptions");
                Class<?> mediaTrackClass = cls(loader, "dev.onvoid.webrtc.media.MediaStreamTrack");

                // Devices are chosen and the module started before the factory is built, because
                // the factory constructor receives this module.
                adm = admClass.getConstructor().newInstance();
                selectAudioDevices(adm);
                startAudioModule(adm);
                factory = factoryClass.getConstructor(admClass).newInstance(adm);
                Object cfg = cfgClass.getConstructor().newInstance();
                Field iceServers = cfgClass.getField("iceServers");
                java.util.List<Object> servers = new java.util.ArrayList<>();
                // Each default STUN URL becomes its own RTCIceServer whose urls list holds that
                // single URL. For example, three default URLs give three server entries in the
                // configuration.
                for (String url : StunServers.DEFAULT_URLS) {
                    Object server = iceServerClass.getConstructor().newInstance();
                    iceServerClass.getField("urls").set(server, java.util.List.of(url));
                    servers.add(server);
                }
                iceServers.set(cfg, servers);

                // The proxy forwards every PeerConnectionObserver callback by method name to
                // handlePeerObserver and returns null for each one.
                Object observer = Proxy.newProxyInstance(
                        loader,
                        new Class<?>[] {pcObserverClass},
                        (proxy, method, args) -> {
                            handlePeerObserver(call, method.getName(), args, loader);
                            return null;
                        });

                pc = factoryClass.getMethod("createPeerConnection", cfgClass, pcObserverClass).invoke(factory, cfg, observer);
                Object audioOptions = audioOptionsClass.getConstructor().newInstance();
                // setBool swallows a missing field, so an option the loaded library lacks keeps
                // its default instead of aborting creation.
                setBool(audioOptionsClass, audioOptions, "echoCancellation", true);
                setBool(audioOptionsClass, audioOptions, "autoGainControl", true);
                setBool(audioOptionsClass, audioOptions, "noiseSuppression", true);
                setBool(audioOptionsClass, audioOptions, "highpassFilter", true);
                Object source = factoryClass.getMethod("createAudioSource", audioOptionsClass).invoke(factory, audioOptions);
                Object track = factoryClass.getMethod("createAudioTrack", String.class, source.getClass())
                        .invoke(factory, "vrrw-audio-" + call.callId(), source);
                // The track starts enabled or disabled to match the call's current mute flag, so a
                // mute set before the session existed still applies.
                mediaTrackClass.getMethod("setEnabled", boolean.class).invoke(track, !call.isMuted());
                Class<?> pcClass = cls(loader, "dev.onvoid.webrtc.RTCPeerConnection");
                pcClass.getMethod("addTrack", mediaTrackClass, java.util.List.class)
                        .invoke(pc, track, java.util.List.of("vrrw-stream-" + call.callId()));
                return new Session(call, loader, adm, factory, pc, track);
            } catch (Throwable t) {
                LOGGER.error("[WebRTCBridge] create failed for {}: {}", call.callId(), t.toString());
                // Release runs in this order: the peer connection is closed, then the device
                // module stops recording and playout and is disposed, then the factory is
                // disposed. Each call has its own try, so one failed release never skips the
                // others.
                if (pc != null) {
                    try { pc.getClass().getMethod("close").invoke(pc); } catch (Throwable ignored) {}
                }
                if (adm != null) {
                    for (String m : java.util.List.of("stopRecording", "stopPlayout", "dispose")) {
                        try { adm.getClass().getMethod(m).invoke(adm); } catch (Throwable ignored) {}
                    }
                }
                if (factory != null) {
                    try { factory.getClass().getMethod("dispose").invoke(factory); } catch (Throwable ignored) {}
                }
                return null;
            }
        }

        void createOffer() {
            try {
                Class<?> optionsClass = cls(loader, "dev.onvoid.webrtc.RTCOfferOptions");
                Object options = optionsClass.getConstructor().newInstance();
                // The offer arrives later through this observer, which sets it as the local
                // description and then sends it. A reflective error here fails and closes the
                // whole session.
                Object observer = createSdpObserver("offer");
                peerConnection.getClass().getMethod("createOffer", optionsClass, cls(loader, "dev.onvoid.webrtc.CreateSessionDescriptionObserver"))
                        .invoke(peerConnection, options, observer);
            } catch (Throwable t) {
                fail("createOffer", t);
            }
        }

        void setRemoteOffer(String sdp) {
            setRemoteDescription("OFFER", sdp, () -> LOGGER.info("[WebRTCBridge] remote offer set {}", call.callId()));
        }

        void createAnswer() {
            try {
                Class<?> optionsClass = cls(loader, "dev.onvoid.webrtc.RTCAnswerOptions");
                Object options = optionsClass.getConstructor().newInstance();
                Object observer = createSdpObserver("answer");
                peerConnection.getClass().getMethod("createAnswer", optionsClass, cls(loader, "dev.onvoid.webrtc.CreateSessionDescriptionObserver"))
                        .invoke(peerConnection, options, observer);
            } catch (Throwable t) {
                fail("createAnswer", t);
            }
        }

        void setRemoteAnswer(String sdp) {
            setRemoteDescription("ANSWER", sdp, () -> {
                LOGGER.info("[WebRTCBridge] remote answer set {}", call.callId());
                // Only the answering path moves the call to CONNECTING, and only after the library
                // confirms the remote description.
                call.transition(VoiceCall.State.CONNECTING);
            });
        }

        /**
         * Reads the fields written by iceToJson. A missing sdpMid becomes "" and a missing
         * sdpMLineIndex becomes 0; for example, {"candidate":"a","sdpMid":"0"} yields
         * RTCIceCandidate("0", 0, "a"). Errors are only debug-logged, so one bad candidate never
         * ends the call.
         */
        void addIceCandidate(String json) {
            try {
                if (json == null || json.isBlank()) {
                    return;
                }
                com.google.gson.JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                String candidate = str(o, "candidate");
                if (candidate.isBlank()) {
                    return;
                }
                String sdpMid = str(o, "sdpMid");
                int sdpMLineIndex = o.has("sdpMLineIndex") ? o.get("sdpMLineIndex").getAsInt() : 0;
                Class<?> iceClass = cls(loader, "dev.onvoid.webrtc.RTCIceCandidate");
                Object ice = iceClass.getConstructor(String.class, int.class, String.class)
                        .newInstance(sdpMid, sdpMLineIndex, candidate);
                peerConnection.getClass().getMethod("addIceCandidate", iceClass).invoke(peerConnection, ice);
            } catch (Throwable t) {
                LOGGER.debug("[WebRTCBridge] addIceCandidate failed {}: {}", call.callId(), t.toString());
            }
        }

        void setMuted(boolean muted) {
            try {
                // The local track is disabled and the microphone is also muted at the device
                // module. If the track call throws, the module call is skipped and only a debug
                // log remains.
                cls(loader, "dev.onvoid.webrtc.media.MediaStreamTrack").getMethod("setEnabled", boolean.class).invoke(localTrack, !muted);
                audioDeviceModule.getClass().getMethod("setMicrophoneMute", boolean.class).invoke(audioDeviceModule, muted);
            } catch (Throwable t) {
                LOGGER.debug("[WebRTCBridge] setMuted failed {}: {}", call.callId(), t.toString());
            }
        }

        void sendOrQueueIce(String iceJson) {
            if (iceJson == null || iceJson.isBlank()) {
                return;
            }
            // A candidate produced before the call has a participant token is queued instead of
            // sent. flushPendingIce later sends the queue in arrival order.
            if (call.participantToken() == null || call.participantToken().isBlank()) {
                synchronized (pendingLocalIce) {
                    pendingLocalIce.add(iceJson);
                }
                LOGGER.debug("[WebRTCBridge] queued ICE until participant token arrives {}", call.callId());
                return;
            }
            WebRTCSignaling.sendIce(call, iceJson);
        }

        void flushPendingIce() {
            if (call.participantToken() == null || call.participantToken().isBlank()) {
                return;
            }
            java.util.List<String> copy;
            // The queue is copied and cleared under the lock, then sent outside it, so
            // sendOrQueueIce never waits on WebRTCSignaling.sendIce.
            synchronized (pendingLocalIce) {
                if (pendingLocalIce.isEmpty()) {
                    return;
                }
                copy = new java.util.ArrayList<>(pendingLocalIce);
                pendingLocalIce.clear();
            }
            for (String ice : copy) {
                WebRTCSignaling.sendIce(call, ice);
            }
        }

        /**
         * Releases the peer connection, the track, the device module and the factory, in that
         * order. Each step is isolated, so a release that fails or repeats is ignored and the rest
         * still run.
         */
        void close() {
            try { peerConnection.getClass().getMethod("close").invoke(peerConnection); } catch (Throwable ignored) {}
            try { localTrack.getClass().getMethod("dispose").invoke(localTrack); } catch (Throwable ignored) {}
            try { audioDeviceModule.getClass().getMethod("stopRecording").invoke(audioDeviceModule); } catch (Throwable ignored) {}
            try { audioDeviceModule.getClass().getMethod("stopPlayout").invoke(audioDeviceModule); } catch (Throwable ignored) {}
            try { audioDeviceModule.getClass().getMethod("dispose").invoke(audioDeviceModule); } catch (Throwable ignored) {}
            try { factory.getClass().getMethod("dispose").invoke(factory); } catch (Throwable ignored) {}
        }

        /**
         * On onSuccess with one argument, the proxy applies the created description locally and,
         * once that succeeds, reads its sdp field and sends it as an offer or an answer according
         * to kind. onFailure fails the session, and every other method is ignored.
         */
        private Object createSdpObserver(String kind) throws Exception {
            Class<?> observerClass = cls(loader, "dev.onvoid.webrtc.CreateSessionDescriptionObserver");
            return Proxy.newProxyInstance(loader, new Class<?>[] {observerClass}, (proxy, method, args) -> {
                String name = method.getName();
                if ("onSuccess".equals(name) && args != null && args.length == 1) {
                    Object desc = args[0];
                    setLocalDescription(desc, () -> {
                        String sdp;
                        try {
                            sdp = readStringField(desc, "sdp");
                        } catch (Exception e) {
                            fail("read local SDP", e);
                            return;
                        }
                        if ("offer".equals(kind)) {
                            WebRTCSignaling.sendOffer(call, sdp);
                        } else {
                            WebRTCSignaling.sendAnswer(call, sdp);
                        }
                    });
                } else if ("onFailure".equals(name)) {
                    fail("create " + kind + " failed: " + String.valueOf(args == null ? "" : args[0]), null);
                }
                return null;
            });
        }

        private void setLocalDescription(Object desc, Runnable onSuccess) {
            try {
                Object observer = setSdpObserver("setLocalDescription", onSuccess);
                peerConnection.getClass().getMethod("setLocalDescription", cls(loader, "dev.onvoid.webrtc.RTCSessionDescription"), cls(loader, "dev.onvoid.webrtc.SetSessionDescriptionObserver"))
                        .invoke(peerConnection, desc, observer);
            } catch (Throwable t) {
                fail("setLocalDescription", t);
            }
        }

        /**
         * sdpType must be the name of an RTCSdpType constant, and the callers here pass "OFFER" or
         * "ANSWER". Enum.valueOf throws for any other name, which ends in fail through the catch.
         */
        private void setRemoteDescription(String sdpType, String sdp, Runnable onSuccess) {
            try {
                // This is the same "v=0" check as prepareIncoming, so a null or malformed answer
                // fails the session.
                if (sdp == null || !sdp.startsWith("v=0")) {
                    fail("remote SDP missing", null);
                    return;
                }
                Class<?> sdpTypeClass = cls(loader, "dev.onvoid.webrtc.RTCSdpType");
                Object type = Enum.valueOf(sdpTypeClass.asSubclass(Enum.class), sdpType);
                Class<?> descClass = cls(loader, "dev.onvoid.webrtc.RTCSessionDescription");
                Object desc = descClass.getConstructor(sdpTypeClass, String.class).newInstance(type, sdp);
                Object observer = setSdpObserver("setRemoteDescription", onSuccess);
                peerConnection.getClass().getMethod("setRemoteDescription", descClass, cls(loader, "dev.onvoid.webrtc.SetSessionDescriptionObserver"))
                        .invoke(peerConnection, desc, observer);
            } catch (Throwable t) {
                fail("setRemoteDescription", t);
            }
        }

        /**
         * onSuccess may be null, in which case success is simply ignored.
         */
        private Object setSdpObserver(String op, Runnable onSuccess) throws Exception {
            Class<?> observerClass = cls(loader, "dev.onvoid.webrtc.SetSessionDescriptionObserver");
            return Proxy.newProxyInstance(loader, new Class<?>[] {observerClass}, (proxy, method, args) -> {
                if ("onSuccess".equals(method.getName())) {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else if ("onFailure".equals(method.getName())) {
                    fail(op + " failed: " + String.valueOf(args == null ? "" : args[0]), null);
                }
                return null;
            });
        }

        /**
         * The session is removed from the map before it is closed, so queued tasks and later
         * observer callbacks for this call no longer find it. The call is moved to
         * ENDED_FAILED_OTHER last.
         */
        private void fail(String op, Throwable t) {
            if (t == null) {
                LOGGER.warn("[WebRTCBridge] {} for {}", op, call.callId());
            } else {
                LOGGER.warn("[WebRTCBridge] {} failed for {}: {}", op, call.callId(), t.toString());
            }
            SESSIONS.remove(call.callId());
            close();
            call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
        }
    }

    private static void handlePeerObserver(VoiceCall call, String methodName, Object[] args, ClassLoader loader) {
        try {
            if ("onIceCandidate".equals(methodName) && args != null && args.length == 1) {
                // If no session is stored yet, the candidate is sent at once and skips the
                // participant-token queue.
                Session session = SESSIONS.get(call.callId());
                String iceJson = iceToJson(args[0]);
                if (session != null) {
                    session.sendOrQueueIce(iceJson);
                } else {
                    WebRTCSignaling.sendIce(call, iceJson);
                }
                return;
            }
            if (("onConnectionChange".equals(methodName) || "onIceConnectionChange".equals(methodName)) && args != null && args.length == 1) {
                String state = String.valueOf(args[0]);
                // The state object is compared by its string form against CONNECTED, COMPLETED,
                // FAILED and DISCONNECTED. The same comparison serves both connection-state and
                // ICE-connection-state callbacks. DISCONNECTED is only logged and does not change
                // the call.
                if ("CONNECTED".equals(state) || "COMPLETED".equals(state)) {
                    VoiceCallManager.getInstance().markConnected(call.callId());
                } else if ("FAILED".equals(state)) {
                    VoiceCallManager.getInstance().markFailed(call.callId(), true);
                } else if ("DISCONNECTED".equals(state)) {
                    LOGGER.info("[WebRTCBridge] peer disconnected {}", call.callId());
                }
                return;
            }
            if ("onAddTrack".equals(methodName) || "onTrack".equals(methodName)) {
                LOGGER.debug("[WebRTCBridge] remote track event {}", call.callId());
            }
        } catch (Throwable t) {
            LOGGER.debug("[WebRTCBridge] observer {} failed: {}", methodName, t.toString());
        }
    }

    /**
     * The candidate's sdp field is written under the key "candidate", matching what
     * addIceCandidate reads back. serverUrl is included, but addIceCandidate never reads it. An
     * unreadable index becomes 0.
     */
    private static String iceToJson(Object candidate) throws Exception {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("candidate", readStringField(candidate, "sdp"));
        o.addProperty("sdpMid", readStringField(candidate, "sdpMid"));
        o.addProperty("sdpMLineIndex", readIntField(candidate, "sdpMLineIndex"));
        o.addProperty("serverUrl", readStringField(candidate, "serverUrl"));
        return o.toString();
    }

    /**
     * An empty device name leaves the library's default device in place. Any reflective error is
     * debug-logged and skipped, so device choice never stops a session from being created.
     */
    private static void selectAudioDevices(Object adm) {
        try {
            String mic = VoiceChatConfig.MIC_DEVICE_NAME.get();
            if (mic != null && !mic.isBlank()) {
                Object dev = findAudioDevice(adm, "getRecordingDevices", mic);
                if (dev != null) {
                    adm.getClass().getMethod("setRecordingDevice", dev.getClass()).invoke(adm, dev);
                }
            }
            String out = VoiceChatConfig.OUTPUT_DEVICE_NAME.get();
            if (out != null && !out.isBlank()) {
                Object dev = findAudioDevice(adm, "getPlayoutDevices", out);
                if (dev != null) {
                    adm.getClass().getMethod("setPlayoutDevice", dev.getClass()).invoke(adm, dev);
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("[WebRTCBridge] audio device selection skipped: {}", t.toString());
        }
    }

    /**
     * Returns the first device whose name or descriptor exactly equals the wanted string. It
     * returns null when there is no match or when the getter does not return an Iterable.
     */
    private static Object findAudioDevice(Object adm, String getter, String wanted) throws Exception {
        Object list = adm.getClass().getMethod(getter).invoke(adm);
        if (!(list instanceof Iterable<?> iterable)) {
            return null;
        }
        for (Object dev : iterable) {
            String name = String.valueOf(dev.getClass().getMethod("getName").invoke(dev));
            String desc = String.valueOf(dev.getClass().getMethod("getDescriptor").invoke(dev));
            if (wanted.equals(name) || wanted.equals(desc)) {
                return dev;
            }
        }
        return null;
    }

    private static void startAudioModule(Object adm) {
        // Each step is tried separately and its failure ignored. For example, if playout fails to
        // start, recording is still initialized and started.
        for (String method : java.util.List.of("initPlayout", "startPlayout", "initRecording", "startRecording")) {
            try { adm.getClass().getMethod(method).invoke(adm); } catch (Throwable ignored) {}
        }
    }

    private static Class<?> cls(ClassLoader loader, String name) throws ClassNotFoundException {
        // The class is loaded and initialized through the library's loader rather than the
        // caller's loader.
        return Class.forName(name, true, loader);
    }

    private static void setBool(Class<?> type, Object target, String field, boolean value) {
        try {
            type.getField(field).setBoolean(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static String readStringField(Object target, String field) throws Exception {
        Object value = target.getClass().getField(field).get(target);
        // A null field value reads as an empty string, never as null.
        return value == null ? "" : String.valueOf(value);
    }

    private static int readIntField(Object target, String field) {
        try {
            return target.getClass().getField(field).getInt(target);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static String str(com.google.gson.JsonObject o, String key) {
        // An absent key or a JSON null both give "", which is why callers test isBlank instead of
        // null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
