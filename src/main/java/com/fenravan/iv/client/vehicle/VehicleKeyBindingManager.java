/*
 * While the local player sits in a vehicle seat they control, builds an input state each client
 * tick from movement and mod keys. It sends a VehicleInputPacket only when the journal admits that
 * state, and then records it as sent. The dismount key sends a dismount packet followed by a
 * neutral input. Any other situation resets the journal and the active id. All state is static and
 * relies on onClientTick being called every client tick.
 */
package com.fenravan.iv.client.vehicle;

import com.fenravan.iv.client.input.ModKeyMappings;
import com.fenravan.iv.net.packet.VehicleDismountPacket;
import com.fenravan.iv.net.packet.VehicleInputPacket;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public final class VehicleKeyBindingManager {
    /**
     * The journal is shared across ticks and decides from the vehicle id and state whether another
     * packet is due.
     */
    private static final BlockVehicleInputJournal JOURNAL = new BlockVehicleInputJournal();
    private static UUID currentVehicleId;

    private VehicleKeyBindingManager() {}

    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null
                || !(mc.player.getVehicle() instanceof VehicleMountingEntity seat)
                || seat.getVehicleId() == null
                || !mc.player.getUUID().equals(seat.getControllingPlayer())) {
            resetState();
            return;
        }
        final UUID id = seat.getVehicleId();
        currentVehicleId = id;
        // With a screen open the state is forced to neutral, so keys held when the menu opened are
        // released on the server.
        final boolean screenOpen = mc.screen != null;
        // Dismount clicks are not consumed while a screen is open, so they stay queued. The early
        // return skips the regular input send for that tick.
        if (!screenOpen && ModKeyMappings.VEHICLE_DISMOUNT.consumeClick()) {
            PacketDistributor.sendToServer(new VehicleDismountPacket(id));
            send(id, BlockVehicleInputJournal.State.NEUTRAL);
            return;
        }
        // Pressing forward and left gives throttle 1 and steering -1.
        final BlockVehicleInputJournal.State state = screenOpen
                ? BlockVehicleInputJournal.State.NEUTRAL
                : new BlockVehicleInputJournal.State(
                        axis(mc.options.keyUp.isDown(), mc.options.keyDown.isDown()),
                        axis(mc.options.keyRight.isDown(), mc.options.keyLeft.isDown()),
                        axis(ModKeyMappings.PLANE_UP.isDown(), ModKeyMappings.PLANE_DOWN.isDown()),
                        ModKeyMappings.VEHICLE_ENGINE_START.isDown(),
                        ModKeyMappings.VEHICLE_BRAKE.isDown(),
                        ModKeyMappings.VEHICLE_HANDBRAKE.isDown(),
                        (byte) (ModKeyMappings.VEHICLE_PRECISION.isDown() ? 2 : 0));
        send(id, state);
    }

    private static float axis(final boolean positive, final boolean negative) {
        // Both keys pressed cancel out to 0.
        return (positive ? 1 : 0) - (negative ? 1 : 0);
    }

    private static void send(final UUID id, final BlockVehicleInputJournal.State state) {
        // The journal is asked before sending and updated only after the packet is submitted.
        if (!JOURNAL.shouldSend(id, state)) return;
        PacketDistributor.sendToServer(new VehicleInputPacket(id,
                state.throttle(), state.steering(), state.vertical(),
                state.engineKey(), state.brake(), state.handbrake(), state.modifier()));
        JOURNAL.markSent(id, state);
    }

    /**
     * Clearing the journal means the next mount starts without a previous send on record.
     */
    public static void resetState() {
        JOURNAL.reset();
        currentVehicleId = null;
    }

    public static void setActiveVehicle(final UUID ignoredSelection) {
        // Intentionally a no-op: the mounted seat determines the active vehicle.
    }

    /**
     * Holds the last controlled vehicle id, or null after a reset.
     */
    public static UUID getActiveVehicle() { return currentVehicleId; }
}
