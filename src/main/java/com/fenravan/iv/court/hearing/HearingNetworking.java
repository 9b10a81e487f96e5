/*
 * Registers the court hearing packets under version "court-hearing-1". Client actions are passed
 * to CourtHearingActionC2S.handle on the server. Hearing updates sent to the client are queued
 * onto the main thread and passed to CourtHearingClient.receive.
 */
package com.fenravan.iv.court.hearing;

import com.fenravan.iv.client.court.CourtHearingClient;
import com.fenravan.iv.net.c2s.court.CourtHearingActionC2S;
import com.fenravan.iv.net.s2c.court.CourtHearingS2C;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.MOD)
public final class HearingNetworking {
    private HearingNetworking() {}
    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar=event.registrar("court-hearing-1");
        registrar.playToServer(CourtHearingActionC2S.TYPE, CourtHearingActionC2S.STREAM_CODEC,
                (payload,context)->CourtHearingActionC2S.handle(payload,context));
        registrar.playToClient(CourtHearingS2C.TYPE, CourtHearingS2C.STREAM_CODEC,(payload,context)->{
            // The dist check keeps the client-side call from running when this handler is
            // registered on a dedicated server.
            if(FMLEnvironment.dist==Dist.CLIENT) context.enqueueWork(()->CourtHearingClient.receive(payload));
        });
    }
}
