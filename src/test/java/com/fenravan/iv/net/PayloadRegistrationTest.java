/*
 * Checks payload registration without booting a game. It builds a bare mod event bus, lets
 * IVNetwork.init attach its listeners, and posts the registration event. It then reads the static
 * registration table and round-trips a farm sync through its registered codec.
 */
package com.fenravan.iv.net;

import java.util.List;
import java.util.Map;

import com.fenravan.iv.net.s2c.farm.FarmSyncS2C;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod bus's payload event registers the mod's payloads, and a registered codec carries a farm sync intact.
 */
class PayloadRegistrationTest {

    @Test
    @SuppressWarnings("unchecked")
    void modBusRegistersPayloadsAndFarmSyncRoundTrips() {
        // A fresh bus, so only the listeners that init adds respond to the event.
        IEventBus modBus = BusBuilder.builder().build();
        IVNetwork.init(modBus);
        // Posting the event is what fills PayloadRegistrar.registrations() for the lookups below.
        modBus.post(new RegisterPayloadHandlersEvent());

        Map<?, PayloadRegistrar.Registration<?>> registered = PayloadRegistrar.registrations();
        // This only checks that more than 100 payloads are registered; it names none of them.
        assertTrue(registered.size() > 100, "payloads registered: " + registered.size());
        PayloadRegistrar.Registration<?> farmSync = registered.get(FarmSyncS2C.TYPE.id());
        // A client-bound registration reports toServer() as false.
        assertTrue(farmSync != null && !farmSync.toServer(), "farm sync is client-bound");

        // area2 is null so the round trip also covers an absent optional position.
        FarmSyncS2C sent = new FarmSyncS2C(new BlockPos(4, 70, -9), List.of("Anna", "Bert"),
                Map.of("wheat", 12, "carrot", 3), new BlockPos(0, 70, 0), null);
        // The registry access is built only from the root registry, since no game or server runs
        // in this test.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        StreamCodec<RegistryFriendlyByteBuf, FarmSyncS2C> codec =
                (StreamCodec<RegistryFriendlyByteBuf, FarmSyncS2C>) farmSync.codec();
        codec.encode(buf, sent);
        FarmSyncS2C received = codec.decode(buf);

        assertEquals(sent.farmPos(), received.farmPos());
        assertEquals(sent.farmers(), received.farmers());
        assertEquals(sent.cropCounts(), received.cropCounts());
        assertEquals(sent.area1(), received.area1());
        assertNull(received.area2());
        // Zero leftover bytes shows that encoding and decoding stayed in step.
        assertEquals(0, buf.readableBytes());
    }
}
