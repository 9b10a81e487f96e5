/*
 * Hands out utterance ids and sends begin, transcript and cancel packets to the server through a
 * shared atomic counter. A caller gets an id from beginUtterance, then either submits a transcript
 * or abandons the id. A rejected transcript sends a cancel for that id.
 */
package com.fenravan.iv.client.voice;

import com.fenravan.iv.net.IVNetwork;
import com.fenravan.iv.net.c2s.voicechat.BeginVoiceUtteranceC2S;
import com.fenravan.iv.net.c2s.voicechat.CancelVoiceUtteranceC2S;
import com.fenravan.iv.net.c2s.voicechat.VoiceTranscriptC2S;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Client-side sender for voice utterance packets. */
@OnlyIn(Dist.CLIENT)
public final class VoiceUtteranceClient {
    /**
     * Ids from nextUtteranceId start at 1, so any id at or below zero counts as not begun.
     */
    public static final long NO_UTTERANCE = 0L;
    private static final AtomicLong NEXT_UTTERANCE_ID = new AtomicLong();

    private VoiceUtteranceClient() {
    }

    public static long beginUtterance() {
        if (!isConnected()) {
            return NO_UTTERANCE;
        }
        long utteranceId = nextUtteranceId();
        IVNetwork.sendToServer(new BeginVoiceUtteranceC2S(utteranceId));
        return utteranceId;
    }

    public static boolean submitTranscript(long utteranceId, String rawTranscript) {
        // A rejected transcript still cancels the utterance, so a begun id is not left open. 256
        // caps the character count.
        if (utteranceId <= NO_UTTERANCE
                || rawTranscript == null
                || rawTranscript.isBlank()
                || rawTranscript.length() > 256
                || !isConnected()) {
            abandonUtterance(utteranceId);
            return false;
        }
        IVNetwork.sendToServer(new VoiceTranscriptC2S(utteranceId, rawTranscript));
        return true;
    }

    public static void abandonUtterance(long utteranceId) {
        if (utteranceId <= NO_UTTERANCE) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Runnable cancel = () -> {
            if (isConnected()) {
                IVNetwork.sendToServer(new CancelVoiceUtteranceC2S(utteranceId));
            }
        };
        // Off the client thread, the cancel is queued with execute, and the connection is checked
        // when it runs.
        if (minecraft.isSameThread()) {
            cancel.run();
        } else {
            minecraft.execute(cancel);
        }
    }

    private static boolean isConnected() {
        return Minecraft.getInstance().getConnection() != null;
    }

    private static long nextUtteranceId() {
        // Wraps from Long.MAX_VALUE back to 1, skipping 0, so ids stay positive. The first call
        // yields 1.
        return NEXT_UTTERANCE_ID.updateAndGet(previous ->
                previous >= Long.MAX_VALUE ? 1L : previous + 1L);
    }
}
