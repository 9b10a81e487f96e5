/*
 * Registers three client-to-server voice payloads under the intelligentvillagers namespace, and
 * each one is handled by its own class's static handle method. The annotation subscribes this
 * class on the mod bus, so no manual init call is needed.
 */
package com.fenravan.iv.net;

import com.fenravan.iv.net.c2s.voicechat.BeginVoiceUtteranceC2S;
import com.fenravan.iv.net.c2s.voicechat.CancelVoiceUtteranceC2S;
import com.fenravan.iv.net.c2s.voicechat.VoiceTranscriptC2S;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.MOD)
public final class VoiceUtterancePayloads {
    private VoiceUtterancePayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // playToServer accepts these payloads only from clients during the play phase, and each
        // lambda passes payload and context straight through.
        PayloadRegistrar registrar = event.registrar("intelligentvillagers");
        registrar.playToServer(BeginVoiceUtteranceC2S.TYPE, BeginVoiceUtteranceC2S.STREAM_CODEC,
                (payload, context) -> BeginVoiceUtteranceC2S.handle(payload, context));
        registrar.playToServer(CancelVoiceUtteranceC2S.TYPE, CancelVoiceUtteranceC2S.STREAM_CODEC,
                (payload, context) -> CancelVoiceUtteranceC2S.handle(payload, context));
        registrar.playToServer(VoiceTranscriptC2S.TYPE, VoiceTranscriptC2S.STREAM_CODEC,
                (payload, context) -> VoiceTranscriptC2S.handle(payload, context));
    }
}
