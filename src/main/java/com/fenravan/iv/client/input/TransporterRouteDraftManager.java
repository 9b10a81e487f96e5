/*
 * Collects a courier route on the client. Looking at a block with an inventory and pressing the
 * route hotkey binds the nearest TransporterEntity on the first press and opens
 * TransporterRoutePointScreen for that block; the screen's result comes back through commitPoint
 * as a sanitized draft point. Points live only in the static list until finishRoute sends them all
 * in one TransporterStationRouteC2S packet and clears the draft, while abort and abortSilently
 * discard it. transporterId doubles as the active flag, with -1 meaning no route is being
 * recorded.
 */
package com.fenravan.iv.client.input;

import com.fenravan.iv.client.screen.TransporterRoutePointScreen;
import com.fenravan.iv.net.c2s.transporter.TransporterStationRouteC2S;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.TransporterEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Courier/Transporter-Routenaufnahme: Mit M auf ein Fass/einen Container
 * schauen, Routenpunkte sammeln und erst zum Abschluss komplett an den Server
 * senden. Es wird kein Zwischenfinish gespeichert.
 */
public final class TransporterRouteDraftManager {
    /**
     * Added to each side of the player's bounding box when searching for a transporter, so the
     * search box reaches 16 blocks beyond the player on every axis.
     */
    private static final double SELECT_RANGE = 16.0D;
    /**
     * This cap is checked both before opening the point screen and again in commitPoint.
     */
    private static final int MAX_POINTS = 32;

    private static final List<RoutePointDraft> points = new ArrayList<>();
    private static int transporterId = -1;
    private static String transporterName = "";

    private TransporterRouteDraftManager() {}

    /**
     * One unsent route point: a block position, item keys, an amount clamped to 0..1024, and an
     * action code passed through unchanged.
     */
    public record RoutePointDraft(BlockPos pos, List<String> keys, int amount, int action) {}

    public static boolean isActive() {
        return transporterId >= 0;
    }

    public static int pointCount() {
        return points.size();
    }

    /** M: aktuelles Ziel uebernehmen oder neue Route starten und Punkt-GUI oeffnen. */
    public static boolean handleRouteHotkey(Minecraft mc) {
        // Returns false only when there is no world or player or a screen is open; every other
        // path returns true, even after an error message.
        if (mc == null || mc.player == null || mc.level == null) return false;
        if (mc.screen != null) return false;

        HitResult hit = mc.hitResult;
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            message(mc, "§cSchaue auf ein Fass, eine Kiste oder einen Container.");
            return true;
        }

        BlockPos pos = blockHit.getBlockPos();
        if (!isInventoryBlock(mc, pos)) {
            message(mc, "§cDieser Block hat kein Inventar fuer eine Courier-Route.");
            return true;
        }

        // The transporter is picked only when a route starts; later presses keep adding to the
        // same transporter's route.
        if (!isActive()) {
            TransporterEntity transporter = findNearestTransporter(mc);
            if (transporter == null) {
                message(mc, "§cKein Courier/Transporter in der Naehe.");
                return true;
            }
            transporterId = transporter.getId();
            transporterName = transporter.getDisplayName().getString();
            points.clear();
            message(mc, "§aRoute fuer " + transporterName + " gestartet.");
        } else if (points.size() >= MAX_POINTS) {
            message(mc, "§cDiese Courier-Route hat bereits " + MAX_POINTS + " Punkte.");
            return true;
        }

        // Passes the 1-based number of the next point and whether earlier points exist; the point
        // is stored only if the screen later calls commitPoint.
        mc.setScreen(new TransporterRoutePointScreen(pos.immutable(), points.size() + 1, points.size() > 0));
        return true;
    }

    /** Hotkey: Route abschliessen und an den Server senden. */
    public static boolean finishFromHotkey(Minecraft mc) {
        if (!isActive()) return false;
        finishRoute(mc);
        return true;
    }

    public static boolean commitPoint(Minecraft mc, BlockPos pos, List<String> keys, int amount, int action) {
        if (!isActive()) {
            message(mc, "§cKeine aktive Courier-Route.");
            return false;
        }
        if (pos == null) {
            message(mc, "§cUngueltiger Routenpunkt.");
            return false;
        }
        if (points.size() >= MAX_POINTS) {
            message(mc, "§cDiese Courier-Route hat bereits " + MAX_POINTS + " Punkte.");
            return false;
        }
        // Clamps the amount, so 5000 becomes 1024 and -3 becomes 0.
        int safeAmount = Math.max(0, Math.min(1024, amount));
        List<String> safeKeys = sanitizeKeys(keys);
        points.add(new RoutePointDraft(pos.immutable(), safeKeys, safeAmount, action));
        message(mc, "§aRoutenpunkt " + points.size() + " gespeichert. Naechsten Container ansehen und M druecken.");
        return true;
    }

    public static void finishRoute(Minecraft mc) {
        if (!isActive()) {
            message(mc, "§cKeine aktive Courier-Route.");
            return;
        }
        // With fewer than two points the draft stays active, so more points can still be added.
        if (points.size() < 2) {
            message(mc, "§cEine Route braucht mindestens zwei Punkte.");
            return;
        }
        List<TransporterStationRouteC2S.RoutePoint> payloadPoints = new ArrayList<>();
        for (RoutePointDraft point : points) {
            // Keys are copied into unmodifiable lists for the packet.
            payloadPoints.add(new TransporterStationRouteC2S.RoutePoint(
                    point.pos(), List.copyOf(point.keys()), point.amount(), point.action()));
        }
        PacketDistributor.sendToServer(new TransporterStationRouteC2S(transporterId, payloadPoints));
        message(mc, "§aCourier-Route gespeichert und gestartet.");
        // Clears only after sending, so isActive is false once the route has been handed to the
        // packet.
        clear();
    }

    /**
     * Shows a message only when a route was active; abortSilently clears unconditionally without
     * feedback.
     */
    public static void abort(Minecraft mc) {
        if (isActive()) {
            clear();
            message(mc, "§eCourier-Route abgebrochen.");
        }
    }

    public static void abortSilently() {
        clear();
    }

    /**
     * Drops null, blank and "*" entries, trims the rest and removes duplicates while keeping
     * first-seen order: [" oak ", "oak", "*", null, "stone"] becomes ["oak", "stone"].
     */
    private static List<String> sanitizeKeys(List<String> keys) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        if (keys != null) {
            for (String key : keys) {
                if (key == null) continue;
                String trimmed = key.trim();
                if (!trimmed.isEmpty() && !"*".equals(trimmed)) unique.add(trimmed);
            }
        }
        return new ArrayList<>(unique);
    }

    /**
     * Accepts a block with an item handler from InventoryUtils or, failing that, a block entity
     * implementing Container.
     */
    private static boolean isInventoryBlock(Minecraft mc, BlockPos pos) {
        if (mc.level == null) return false;
        if (InventoryUtils.getItemHandlerAt(mc.level, pos) != null) return true;
        BlockEntity be = mc.level.getBlockEntity(pos);
        return be instanceof Container;
    }

    private static TransporterEntity findNearestTransporter(Minecraft mc) {
        if (mc.level == null || mc.player == null) return null;
        List<TransporterEntity> transporters = mc.level.getEntitiesOfClass(
                TransporterEntity.class, mc.player.getBoundingBox().inflate(SELECT_RANGE));
        TransporterEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (TransporterEntity transporter : transporters) {
            double dist = mc.player.distanceToSqr(transporter);
            // Compares squared distances; the strict less-than keeps the first of equally near
            // transporters in list order.
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = transporter;
            }
        }
        return nearest;
    }

    private static void clear() {
        points.clear();
        transporterId = -1;
        transporterName = "";
    }

    /**
     * Shows the text on the action bar and does nothing without a player, so callers may pass a
     * null Minecraft.
     */
    private static void message(Minecraft mc, String text) {
        if (mc != null && mc.player != null) {
            mc.player.displayClientMessage(Component.literal(text), true);
        }
    }
}
