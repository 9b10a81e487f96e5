/*
 * Runs after each client tick and turns held keys into server packets for whatever the local
 * player is riding. Movement keys go through the shared INPUT_JOURNAL in syncVehicleInput, which
 * sends only when the vehicle or the key set changes, or on the heartbeat. Turret and weapon aim
 * go out on every even entity tick, or whenever a trigger is pressed. One-shot keys are read with
 * consumeClick. Each path that does not act on the engine-start or AA-toggle keys drains them, so
 * queued clicks cannot fire on a later mount. The journal is reset whenever the player has no
 * level or rides no VehicleEntity, so the next mount sends at once.
 */
package com.fenravan.iv.client.vehicle;

import com.fenravan.iv.client.data.ClientVehicleTracker;
import com.fenravan.iv.client.input.ModKeyMappings;
import com.fenravan.iv.net.c2s.BulldozerControlC2S;
import com.fenravan.iv.net.c2s.DrillVehicleControlC2S;
import com.fenravan.iv.net.c2s.EnderPearlCannonInputC2S;
import com.fenravan.iv.net.c2s.OpenVehicleInventoryC2S;
import com.fenravan.iv.net.c2s.TankInputC2S;
import com.fenravan.iv.net.c2s.VehicleEntityInputC2S;
import com.fenravan.iv.net.c2s.WeaponAimC2S;
import com.fenravan.iv.net.c2s.WeaponModeC2S;
import com.fenravan.iv.world.entity.WeaponOperatorEntity;
import com.fenravan.iv.world.entity.vehicle.BulldozerEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.EnderPearlCannonEntity;
import com.fenravan.iv.world.entity.vehicle.TankEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side tick handler for vehicle keyboard input and vehicle packets.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class VehicleClientTickHandler {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(VehicleClientTickHandler.class);
    /**
     * Holds the last vehicle id and movement state sent, across ticks; without it the same input
     * would be resent every tick.
     */
    private static final VehicleInputSendPolicy.Journal INPUT_JOURNAL =
            new VehicleInputSendPolicy.Journal();

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // With no player or level, all client vehicle state is cleared, and the journal reset
        // forces a send after rejoining even if the numeric entity id is reused.
        if (player == null || mc.level == null) {
            INPUT_JOURNAL.reset();
            VehicleKeyBindingManager.resetState();
            ClientVehicleTracker.clear();
            // Passing null matches no vehicle, so queued engine-start clicks are consumed and
            // dropped.
            drainDrillToggleClicks(null);
            drainWeaponToggleClicks();
            return;
        }

        Entity mounted = player.getVehicle();
        // The key-binding manager runs before the screen check, so it still ticks while a GUI is
        // open.
        VehicleKeyBindingManager.onClientTick(event);
        if (mc.screen != null) {
            if (mounted instanceof VehicleEntity vehicle) {
                // While a screen is open, movement is forced to NEUTRAL so the vehicle does not
                // keep driving on the last keys; the journal sends it at once if it differs, then
                // repeats it on the heartbeat.
                syncVehicleInput(vehicle, VehicleInputSendPolicy.State.NEUTRAL);
            } else {
                INPUT_JOURNAL.reset();
            }
            drainDrillToggleClicks(null);
            drainWeaponToggleClicks();
            return;
        }
        // Off any VehicleEntity, the journal goes back to NO_VEHICLE, so remounting even the same
        // entity sends immediately.
        if (!(mounted instanceof VehicleEntity)) {
            INPUT_JOURNAL.reset();
        }

        // Engine-toggle key: used by a mounted drill or bulldozer, dropped otherwise.
        drainDrillToggleClicks(mounted);

        // The AA-mode toggle is only read while on a weapon operator, so drain it
        // otherwise to keep clicks from piling up.
        if (!(mounted instanceof WeaponOperatorEntity)) {
            drainWeaponToggleClicks();
        }

        Entity vehicle = mounted;
        if (vehicle instanceof VehicleEntity ventity) {
            VehicleEntity vv = ventity;
            // All six movement axes; the journal decides whether a packet goes out.
            boolean forward = mc.options.keyUp.isDown();
            boolean backward = mc.options.keyDown.isDown();
            boolean left = mc.options.keyLeft.isDown();
            boolean right = mc.options.keyRight.isDown();
            boolean up = ModKeyMappings.PLANE_UP.isDown();
            boolean down = ModKeyMappings.PLANE_DOWN.isDown();

            // State is a record, so a tick with the same six keys compares equal to the last one
            // sent and is suppressed until the heartbeat.
            syncVehicleInput(vv, new VehicleInputSendPolicy.State(forward, backward, left, right, up, down));

            // Vehicle inventory hotkey
            if (ModKeyMappings.VEHICLE_INVENTORY.consumeClick()) {
                // consumeClick gives one open request per press, not one per tick held.
                OpenVehicleInventoryC2S packet =
                    new OpenVehicleInventoryC2S(vv.getId());
                PacketDistributor.sendToServer(packet);
            }

            if (vv instanceof TankEntity tank) {
                // Yaw is sent relative to the hull and is not wrapped; for example player 90 and
                // tank 30 give 60, while player 10 and tank 350 give -340. Pitch is negated so
                // that looking up is positive.
                float turretTargetYaw = player.getYRot() - tank.getYRot();
                float gunTargetPitch = -player.getXRot();
                boolean fireButton = mc.options.keyAttack.isDown();
                // Crew-hatch toggle on the drop key; consumeClick so each press
                // counts once even if the key is held.
                boolean hatchButton = mc.options.keyDrop.consumeClick();
                // Aim is throttled to even tank ticks, but a held trigger or a hatch press sends
                // on any tick; otherwise a hatch click consumed on an odd tick would be lost.
                if (tank.tickCount % 2 == 0 || fireButton || hatchButton) {
                    TankInputC2S packet =
                        new TankInputC2S(tank.getId(), turretTargetYaw, gunTargetPitch, fireButton, hatchButton);
                    PacketDistributor.sendToServer(packet);
                }
            }

            // The cannon uses the same relative-yaw, negated-pitch and throttling rules as the
            // tank.
            if (vv instanceof EnderPearlCannonEntity ender) {
                float turretTargetYaw = player.getYRot() - ender.getYRot();
                float gunTargetPitch = -player.getXRot();
                boolean fireButton = mc.options.keyAttack.isDown();
                boolean hatchButton = mc.options.keyDrop.consumeClick();
                if (ender.tickCount % 2 == 0 || fireButton || hatchButton) {
                    EnderPearlCannonInputC2S packet =
                        new EnderPearlCannonInputC2S(ender.getId(), turretTargetYaw, gunTargetPitch, fireButton, hatchButton);
                    PacketDistributor.sendToServer(packet);
                }
            }

            // Shift (crouch) dismounts.
            if (player.isShiftKeyDown()) {
                // The dismount comes after this tick's packets, so they still go out first.
                player.stopRiding();
            }
        } else if (vehicle instanceof WeaponOperatorEntity op) {
            // AA-mode toggle: flip the client-side flag and tell the server.
            while (ModKeyMappings.WEAPON_AAA_TOGGLE.consumeClick()) {
                // Each queued click flips the flag and sends the new state, so two clicks in one
                // tick send two packets and end on the starting mode.
                WeaponAAAClientState.toggle();
                WeaponModeC2S modePkt =
                    new WeaponModeC2S(op.getWeaponPos(), 0,
                        WeaponAAAClientState.isActive());
                PacketDistributor.sendToServer(modePkt);
            }

            // Aim and fire, sent every other tick or while firing.
            float yaw = player.getYRot();
            // Unlike the tank, yaw here is the player's absolute yaw, not relative to the entity.
            float pitch = -player.getXRot();
            boolean fire = mc.options.keyAttack.isDown();
            boolean aaaMode = WeaponAAAClientState.isActive();
            // The operator's own tickCount drives the every-other-tick throttle; holding attack
            // sends every tick.
            if (op.tickCount % 2 == 0 || fire) {
                WeaponAimC2S pkt = new WeaponAimC2S(op.getWeaponPos(), 0, yaw, pitch, fire, aaaMode);
                PacketDistributor.sendToServer(pkt);
            }
            // Shift dismounts.
            if (player.isShiftKeyDown()) {
                player.stopRiding();
            }
        } else if (vehicle instanceof VehicleMountingEntity) {
        }
    }

    private static void syncVehicleInput(
            VehicleEntity vehicle,
            VehicleInputSendPolicy.State state) {
        // The journal is keyed by the numeric entity id, so switching straight between two
        // vehicles with the same keys still counts as a change.
        int vehicleId = vehicle.getId();
        if (!INPUT_JOURNAL.shouldSend(vehicleId, state)) {
            return;
        }
        PacketDistributor.sendToServer(new VehicleEntityInputC2S(
                vehicleId,
                state.forward(),
                state.backward(),
                state.left(),
                state.right(),
                state.up(),
                state.down()));
        // The state is recorded only after the packet is sent, which also restarts the heartbeat
        // count from zero.
        INPUT_JOURNAL.markSent(vehicleId, state);
    }

    /** Drain {@link ModKeyMappings#VEHICLE_ENGINE_START} clicks. A control packet
     *  is sent when mounted on a drill or bulldozer; otherwise the clicks are
     *  dropped. */
    private static void drainDrillToggleClicks(Entity mounted) {
        // Drains every queued click, sending one packet per click on a drill or bulldozer;
        // continue skips the bulldozer check once the drill packet is sent.
        while (ModKeyMappings.VEHICLE_ENGINE_START.consumeClick()) {
            if (mounted instanceof DrillVehicleEntity drillVc) {
                PacketDistributor.sendToServer(new DrillVehicleControlC2S(drillVc.getId()));
                continue;
            }
            if (mounted instanceof BulldozerEntity bullVc) {
                PacketDistributor.sendToServer(new BulldozerControlC2S(bullVc.getId()));
            }
        }
    }

    /** Drain {@link ModKeyMappings#WEAPON_AAA_TOGGLE} clicks while the player is
     *  not riding a weapon operator, so unread clicks don't toggle the mode
     *  later. */
    private static void drainWeaponToggleClicks() {
        // consumeClick clears the latch itself, so the empty loop body simply empties the queue.
        while (ModKeyMappings.WEAPON_AAA_TOGGLE.consumeClick()) {
            // Consume the latch; caller discards (player is not on a weapon).
        }
    }
}
