/*
 * Polls for call signals on every client tick while a member is logged in and hands each received
 * signal to WebRTCSignaling.dispatchIncomingSignal. Only one poll runs at a time, and its callback
 * picks when the next one may start: 1.5 s while VoiceCallManager holds a call, 3.5 s when idle,
 * and 30 s after a failed poll.
 */
package com.fenravan.iv.client.voice.call;

import com.fenravan.iv.client.browser.WixGroupsApiService;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class VoiceCallSignalPoller {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceCallSignalPoller.class);
    private static final long IDLE_POLL_MS = 3_500;
    private static final long CALL_POLL_MS = 1_500;
    private static final long FAILURE_BACKOFF_MS = 30_000;

    private static volatile boolean inFlight = false;
    private static volatile long nextPollAtMs = 0;

    private VoiceCallSignalPoller() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn())) return;

        String memberToken = WixGroupsApiService.getMemberId();
        if (memberToken == null || memberToken.isBlank()) return;

        long now = System.currentTimeMillis();
        // The callback resets both fields, possibly off the tick thread, which is why they are
        // volatile; ticks before nextPollAtMs do nothing.
        if (inFlight || now < nextPollAtMs) return;
        inFlight = true;

        WixGroupsApiService.pollCallSignals((success, signals) -> {
            try {
                if (success) {
                    for (WixGroupsApiService.CallSignal signal : signals) {
                        WebRTCSignaling.dispatchIncomingSignal(signal);
                    }
                } else {
                    LOGGER.debug("[VoiceCallSignalPoller] poll failed; backing off");
                }
            } finally {
                // Done in finally so that a dispatch that throws still frees the slot; otherwise
                // inFlight would stay true and polling would stop for good.
                inFlight = false;
                // For example, a successful poll with no current call sets the next poll to now +
                // 3500 ms.
                long interval = success
                        ? (VoiceCallManager.getInstance().current() != null ? CALL_POLL_MS : IDLE_POLL_MS)
                        : FAILURE_BACKOFF_MS;
                nextPollAtMs = System.currentTimeMillis() + interval;
            }
        });
    }
}
