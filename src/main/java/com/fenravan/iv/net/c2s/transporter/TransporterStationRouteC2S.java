/*
 * Carries a client's route edit for one transporter entity: the entity id plus up to 32 points,
 * each with a block position, item keys, an amount and an action code. The codec trims oversized
 * lists when writing and rejects oversized counts when reading. On the server, handle checks that
 * the transporter exists and is near the player, then validates every point and expands each one
 * into one station per distinct cleaned key. The result is written into the transporter's
 * persistent data, its route progress is reset, the transporter is activated and its state is
 * synced back to the player, with each outcome reported on the action bar.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.net.s2c.transporter.TransporterSyncS2C;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.route.RouteModels;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterStationRouteC2S(int entityId, List<TransporterStationRouteC2S.RoutePoint> points) implements CustomPacketPayload {
    public static final Type<TransporterStationRouteC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_station_route"));

    /**
     * Limits shared by the writer and the reader, so data written by this codec always passes the
     * reader's count checks.
     */
    private static final int MAX_POINTS = 32;
    private static final int MAX_KEYS_PER_POINT = 9;
    private static final int MAX_KEY_LEN = 128;
    /**
     * Compared squared against the entity distance to the player: 96 gives 9216.
     */
    private static final int MAX_TRANSPORTER_DISTANCE = 96;
    /**
     * Measured from the transporter's block position to each point, squared: 160 gives 25600.
     */
    private static final int MAX_STATION_DISTANCE = 160;

    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterStationRouteC2S> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> {
                buf.writeVarInt(msg.entityId());
                // A null list is sent as zero points, and a list of 40 points is cut to its first
                // 32.
                List<RoutePoint> safePoints = msg.points() == null ? List.of() : msg.points();
                int pointCount = Math.min(safePoints.size(), MAX_POINTS);
                buf.writeVarInt(pointCount);
                for (int i = 0; i < pointCount; i++) {
                    RoutePoint p = safePoints.get(i);
                    buf.writeBlockPos(p.pos());
                    List<String> keys = p.keys() == null ? List.of() : p.keys();
                    int keyCount = Math.min(keys.size(), MAX_KEYS_PER_POINT);
                    buf.writeVarInt(keyCount);
                    for (int k = 0; k < keyCount; k++) {
                        String key = keys.get(k);
                        // A null key is sent as an empty string, which sanitizeKey later drops.
                        buf.writeUtf(key == null ? "" : key, MAX_KEY_LEN);
                    }
                    buf.writeVarInt(p.amount());
                    buf.writeVarInt(p.action());
                }
            }, buf -> {
                int entityId = buf.readVarInt();
                // A count outside 0 to the cap throws before any list is sized from it, so a
                // forged count cannot force a huge allocation.
                int pointCount = readBoundedCount(buf, MAX_POINTS, "route points");
                List<RoutePoint> points = new ArrayList<>(pointCount);
                for (int i = 0; i < pointCount; i++) {
                    BlockPos pos = buf.readBlockPos();
                    int keyCount = readBoundedCount(buf, MAX_KEYS_PER_POINT, "route point keys");
                    List<String> keys = new ArrayList<>(keyCount);
                    for (int k = 0; k < keyCount; k++) {
                        keys.add(buf.readUtf(MAX_KEY_LEN));
                    }
                    // Java evaluates arguments left to right, so amount is read before action,
                    // matching the write order.
                    points.add(new RoutePoint(pos, keys, buf.readVarInt(), buf.readVarInt()));
                }
                return new TransporterStationRouteC2S(entityId, points);
            });

    @Override
    public Type<TransporterStationRouteC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterStationRouteC2S msg, IPayloadContext ctx) {
        // Defers the work to the server thread, where the level and entity can be accessed.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            ServerLevel level = sp.serverLevel();
            Entity entity = level.getEntity(msg.entityId());
            if (!(entity instanceof TransporterEntity transporter)) {
                send(sp, "§cCourier/Transporter nicht gefunden.");
                return;
            }
            if (transporter.distanceToSqr(sp) > MAX_TRANSPORTER_DISTANCE * MAX_TRANSPORTER_DISTANCE) {
                send(sp, "§cDu bist zu weit vom Courier entfernt, um die Route zu speichern.");
                return;
            }

            // A null list counts as empty and so fails the two-point check.
            List<RoutePoint> points = msg.points() == null ? List.of() : msg.points();
            if (points.size() < 2) {
                send(sp, "§cEine Courier-Route braucht mindestens zwei Punkte.");
                return;
            }

            RouteModels.TransporterRoute route = new RouteModels.TransporterRoute();
            route.name = "Hotkey Route";
            for (int i = 0; i < points.size(); i++) {
                RoutePoint p = points.get(i);
                // A single bad point aborts the whole save, and nothing is written; the reported
                // index is 1-based.
                if (p.pos() == null || !level.isLoaded(p.pos())) {
                    send(sp, "§cRoutenpunkt " + (i + 1) + " ist nicht geladen.");
                    return;
                }
                if (distSqr(transporter.blockPosition(), p.pos()) > MAX_STATION_DISTANCE * MAX_STATION_DISTANCE) {
                    send(sp, "§cRoutenpunkt " + (i + 1) + " ist zu weit vom Courier entfernt.");
                    return;
                }
                if (InventoryUtils.getItemHandlerAt(level, p.pos()) == null) {
                    send(sp, "§cRoutenpunkt " + (i + 1) + " ist kein Container.");
                    return;
                }
                // Only the DEPOSIT ordinal gives DEPOSIT; any other value, such as 7 or -1,
                // becomes PICKUP.
                RouteModels.Action action = p.action() == RouteModels.Action.DEPOSIT.ordinal()
                        ? RouteModels.Action.DEPOSIT
                        : RouteModels.Action.PICKUP;
                // Clamps the amount to 0..1024: 5000 becomes 1024 and -3 becomes 0.
                int amount = Math.max(0, Math.min(1024, p.amount()));
                List<String> keys = sanitizeKeys(p.keys());
                // With no usable keys, the point becomes a single station with an empty key. Keys
                // such as minecraft:stone and #c:ingots give two stations with the same position
                // and name.
                if (keys.isEmpty()) {
                    route.stations.add(new RouteModels.Station(p.pos().immutable(), stationName(i), "", amount, action));
                } else {
                    for (String key : keys) {
                        route.stations.add(new RouteModels.Station(p.pos().immutable(), stationName(i), key, amount, action));
                    }
                }
            }
            if (route.stations.size() < 2) {
                send(sp, "§cDie Route hat zu wenig gueltige Stationen.");
                return;
            }

            // Progress counters are zeroed and dumpPos is removed, so state from a previous route
            // does not carry over to the new one.
            CompoundTag data = transporter.getPersistentData();
            data.put("iv.route", route.save());
            data.putInt("iv.route.station", 0);
            data.putInt("iv.route.phase", 0);
            data.putInt("iv.route.cooldown", 0);
            data.remove("iv.route.dumpPos");
            transporter.setActive(true);
            TransporterSyncS2C.send(transporter, sp);
            // Reports the number of points sent, which can be lower than the number of stations
            // stored.
            send(sp, "§aCourier-Route gespeichert: " + points.size() + " Punkte.");
        });
    }

    private static int readBoundedCount(RegistryFriendlyByteBuf buf, int max, String name) {
        int count = buf.readVarInt();
        // The negative check matters because a VarInt can decode to a negative value.
        if (count < 0 || count > max) throw new IllegalArgumentException("Too many " + name + ": " + count);
        return count;
    }

    private static List<String> sanitizeKeys(List<String> keys) {
        List<String> out = new ArrayList<>();
        if (keys == null) return out;
        for (String key : keys) {
            String safe = sanitizeKey(key);
            // Deduplicates after normalizing, so " minecraft:stone " and "minecraft:stone" produce
            // one key.
            if (!safe.isEmpty() && !out.contains(safe)) out.add(safe);
        }
        return out;
    }

    private static String sanitizeKey(String key) {
        if (key == null) return "";
        String trimmed = key.trim();
        // A lone "*" counts as no filter, the same as a blank key.
        if (trimmed.isEmpty() || "*".equals(trimmed)) return "";
        // For a tag key, the "#" is kept and only the remainder is parsed; an unparseable
        // remainder drops the key.
        if (trimmed.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.tryParse(trimmed.substring(1));
            return tag == null ? "" : "#" + tag;
        }
        // ResourceLocation parsing adds the default namespace, so "stone" becomes
        // "minecraft:stone".
        ResourceLocation item = ResourceLocation.tryParse(trimmed);
        return item == null ? "" : item.toString();
    }

    private static String stationName(int index) {
        return "Punkt " + (index + 1);
    }

    /**
     * Computes the full 3D squared distance on block coordinates, Y included.
     */
    private static double distSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static void send(ServerPlayer sp, String text) {
        // Passing true shows the text on the action bar instead of in chat.
        sp.displayClientMessage(Component.literal(text), true);
    }

    public record RoutePoint(BlockPos pos, List<String> keys, int amount, int action) {}
}
