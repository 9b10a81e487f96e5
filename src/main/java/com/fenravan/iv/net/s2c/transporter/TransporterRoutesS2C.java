/*
 * Sends a transporter's routes to the client as parallel per-station lists, with each route
 * flattened into two stations, source then destination. fromCompat and fromWarehouse build the
 * lists on the server from the entity's compat routes or a warehouse's indexed routes. toRouteDTOs
 * pairs the stations back into RouteDTO objects. handle hands both the raw payload and those pairs
 * to client code. RouteDTO is also the entry type of the overlay payload.
 */
package com.fenravan.iv.net.s2c.transporter;

import com.fenravan.iv.client.net.TransporterClientHandlers;
import com.fenravan.iv.client.screen.TransporterScreen;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.level.block.entity.warehouse.RouteManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Index i means the same station in all five lists; action 0 marks an enabled source, -1 a
 * disabled source and 1 a destination, as set by both builders.
 */
public record TransporterRoutesS2C(
        int transporterId,
        String routeName,
        List<BlockPos> stationPos,
        List<String> stationNames,
        List<String> stationKeys,      // <- items / tags per station
        List<Integer> stationAmounts,   // <- amount per station
        List<Integer> stationActions    // <- actions per station (withdraw/deposit)
) implements CustomPacketPayload {
    public static final Type<TransporterRoutesS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_routes"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterRoutesS2C> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public TransporterRoutesS2C decode(RegistryFriendlyByteBuf buf) {
                    int ent = buf.readVarInt();
                    String name = buf.readUtf();
                    // A single count drives all five lists, which are filled in exactly the
                    // per-station order that encode writes.
                    int n = buf.readVarInt();
                    List<BlockPos> pos = new java.util.ArrayList<>(n);
                    List<String> names = new java.util.ArrayList<>(n);
                    List<String> keys = new java.util.ArrayList<>(n);
                    List<Integer> amts = new java.util.ArrayList<>(n);
                    List<Integer> acts = new java.util.ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        pos.add(buf.readBlockPos());
                        names.add(buf.readUtf());
                        keys.add(buf.readUtf());
                        amts.add(buf.readVarInt());
                        acts.add(buf.readVarInt());
                    }
                    return new TransporterRoutesS2C(ent, name, pos, names, keys, amts, acts);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, TransporterRoutesS2C v) {
                    buf.writeVarInt(v.transporterId);
                    // A null route name goes out as "" and a null stationPos as zero stations, so
                    // decode always finds a string and a count.
                    buf.writeUtf(v.routeName == null ? "" : v.routeName);
                    int n = v.stationPos != null ? v.stationPos.size() : 0;
                    buf.writeVarInt(n);
                    // The loop is sized by stationPos alone and indexes the other four lists with
                    // it, so each must hold at least that many entries.
                    for (int i = 0; i < n; i++) {
                        buf.writeBlockPos(v.stationPos.get(i));
                        buf.writeUtf(v.stationNames.get(i));
                        buf.writeUtf(v.stationKeys.get(i));
                        buf.writeVarInt(v.stationAmounts.get(i));
                        buf.writeVarInt(v.stationActions.get(i));
                    }
                }
            };

    @Override
    public Type<TransporterRoutesS2C> type() {
        return TYPE;
    }

    public static void handle(TransporterRoutesS2C payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            TransporterClientHandlers.onRoutes(payload);
            // The screen receives the pairs rebuilt by toRouteDTOs plus the transporter id, while
            // TransporterClientHandlers gets the raw payload.
            TransporterScreen.handleRoutes(toRouteDTOs(payload), 0L, 0L, payload.transporterId());
        });
    }

    /**
     * Mutable holder for one route, with source and destination positions, item or tag key, amount
     * and enabled flag.
     */
    public static class RouteDTO {
        public BlockPos src;
        public BlockPos dst;
        public String item;
        public int amount;
        public boolean enabled;

        public RouteDTO() {}

        public RouteDTO(BlockPos src, BlockPos dst, String item, int amount, boolean enabled) {
            this.src = src;
            this.dst = dst;
            this.item = item;
            this.amount = amount;
            this.enabled = enabled;
        }
    }

    /**
     * Bundles a route list with tempSrc and tempDst; buildDTO sets both to 0.
     */
    public static class TransporterDTO {
        public List<TransporterRoutesS2C.RouteDTO> routes;
        public int tempSrc;
        public int tempDst;

        public TransporterDTO(List<TransporterRoutesS2C.RouteDTO> routes, int tempSrc, int tempDst) {
            this.routes = routes;
            this.tempSrc = tempSrc;
            this.tempDst = tempDst;
        }

        public List<TransporterRoutesS2C.RouteDTO> routes() {
            return routes;
        }

        public int tempSrc() {
            return tempSrc;
        }

        public int tempDst() {
            return tempDst;
        }
    }

    // Construye el DTO con rutas actuales del transportador
    public static TransporterDTO buildDTO(TransporterEntity t) {
        // Copies compat routes field for field, with none of the null substitutions that
        // fromCompat applies.
        var routes = new java.util.ArrayList<RouteDTO>();
        for (var r : t.getRoutes()) {
            routes.add(new RouteDTO(r.src, r.dst, r.itemId, r.amount, r.enabled));
        }
        return new TransporterDTO(routes, 0, 0);
    }

    /** From TransporterEntity rules. */
    public static TransporterRoutesS2C fromCompat(TransporterEntity t) {
        var pos = new ArrayList<BlockPos>();
        var names = new ArrayList<String>();
        var keys = new ArrayList<String>();
        var amounts = new ArrayList<Integer>();
        var actions = new ArrayList<Integer>();
        // Each compat route adds two stations, so n routes give 2n entries, all named "src" or
        // "dst".
        for (var r : t.getRoutes()) {                        // TransporterEntity.CompatRoute
            pos.add(r.src != null ? r.src : BlockPos.ZERO);
            names.add("src");
            keys.add(r.itemId != null ? r.itemId : "");
            amounts.add(r.amount);
            // Only the source station records the enabled state; the destination is always 1,
            // which is why toRouteDTOs reads actions at even indices only.
            actions.add(r.enabled ? 0 : -1);
            pos.add(r.dst != null ? r.dst : BlockPos.ZERO);
            names.add("dst");
            keys.add(r.itemId != null ? r.itemId : "");
            amounts.add(r.amount);
            actions.add(1);                               // +1 deposit
        }
        return new TransporterRoutesS2C(t.getId(), "Routes", pos, names, keys, amounts, actions);
    }

    /** From WarehouseBlockEntity rules (src -> dst). */
    public static TransporterRoutesS2C fromWarehouse(TransporterEntity t, WarehouseBlockEntity warehouse) {
        var pos = new ArrayList<BlockPos>();
        var names = new ArrayList<String>();
        var keys = new ArrayList<String>();
        var amounts = new ArrayList<Integer>();
        var actions = new ArrayList<Integer>();

        var chests = warehouse.getChests();
        for (var r : warehouse.getRoutes()) {                // RouteManager.Route
            // Routes with a chest index outside the warehouse's chest list are skipped, the same
            // way the overlay payload skips them.
            if (r.srcIndex < 0 || r.srcIndex >= chests.size()) continue;
            if (r.dstIndex < 0 || r.dstIndex >= chests.size()) continue;

            // Both stations of a pair share these values; for example amount -3 becomes 16 and a
            // null key becomes "*".
            int amt = r.amount > 0 ? r.amount : 16;
            String key = r.itemOrTag != null ? r.itemOrTag : "*";

            // src (withdraw)
            pos.add(chests.get(r.srcIndex));
            // A route's non-blank name labels its source station; the destination is always "dst".
            names.add(r.name != null && !r.name.isBlank() ? r.name : "src");
            keys.add(key);
            amounts.add(amt);
            actions.add(r.enabled ? 0 : -1);

            // dst (deposit)
            pos.add(chests.get(r.dstIndex));
            names.add("dst");
            keys.add(key);
            amounts.add(amt);
            actions.add(1);
        }
        return new TransporterRoutesS2C(t.getId(), "Warehouse Routes", pos, names, keys, amounts, actions);
    }

    /** Convenience: rebuild src/dst pairs. */
    public static List<RouteDTO> toRouteDTOs(TransporterRoutesS2C payload) {
        var out = new ArrayList<RouteDTO>();
        if (payload == null || payload.stationPos == null) return out;
        // Steps by two and stops when no partner remains, so with five stations the pairs are
        // (0,1) and (2,3) and station 4 is dropped.
        for (int i = 0; i + 1 < payload.stationPos.size(); i += 2) {
            String key = (payload.stationKeys != null && i < payload.stationKeys.size())
                    ? payload.stationKeys.get(i) : "";
            // Missing data falls back to key "", amount 1 and enabled, and key, amount and action
            // are all read from the source index.
            int amt = (payload.stationAmounts != null && i < payload.stationAmounts.size())
                    ? payload.stationAmounts.get(i) : 1;
            boolean enabled = payload.stationActions == null
                    || i >= payload.stationActions.size()
                    || payload.stationActions.get(i) >= 0; // -1 = disabled
            out.add(new RouteDTO(
                    payload.stationPos.get(i),
                    payload.stationPos.get(i + 1),
                    key, amt, enabled));
        }
        return out;
    }

    /**
     * Produces one text line per compat route, such as "[2] minecraft:stone x32" for index 2 and
     * amount 32, with "?" for a null item; this is distinct from the DTO list built by the overlay
     * payload's method of the same name.
     */
    public static List<String> buildOverlay(TransporterEntity t) {
        var out = new ArrayList<String>();
        var rules = t.getRoutes();
        for (int i = 0; i < rules.size(); i++) {
            var r = rules.get(i);
            String k = (r.itemId == null ? "?" : r.itemId);
            String line = "[" + i + "] " + k + " x" + r.amount;
            out.add(line);
        }
        return out;
    }
}
