package com.fenravan.iv.world.route;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Shared data models for Transporter routes and stations.
 *
 * All fields are public so callers can mutate instances directly.
 */
public final class RouteModels {

    private RouteModels() {
    }

    /** What happens at a Station. */
    public enum Action { PICKUP, DEPOSIT }

    /**
     * One stop on a Transporter route: every station is either a pickup or a deposit.
     */
    public static class Station {
        public BlockPos pos;
        public String name;
        /** Item / container key. */
        public String key;
        /** Unit quantity; on load any negative value becomes -1 and others are capped at 1024. */
        public int amount;
        public Action action;

        public Station() {
        }

        public Station(BlockPos pos, String name, String key, int amount, Action action) {
            this.pos = pos;
            this.name = name;
            this.key = key;
            this.amount = amount;
            this.action = action;
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            if (pos != null) t.putLong("p", pos.asLong());
            if (name != null) t.putString("n", name);
            if (key != null) t.putString("k", key);
            t.putInt("a", amount);
            t.putInt("ac", action == null ? 0 : action.ordinal());
            return t;
        }

        public static Station load(CompoundTag t) {
            Station s = new Station();
            // A missing "p" key leaves pos null, matching save(), which omits the key when pos is
            // null.
            s.pos = t.contains("p") ? BlockPos.of(t.getLong("p")) : null;
            s.name = t.getString("n");
            s.key = t.getString("k");
            int raw = t.getInt("a");
            // Negative amounts collapse to -1 and larger ones are capped, so a loaded amount
            // always lies in -1..1024; for example 5000 loads as 1024 and -7 loads as -1.
            s.amount = raw < 0 ? -1 : Math.min(raw, 1024);
            // Clamps the stored ordinal into the enum range, so an out-of-range value (say 9)
            // falls back to DEPOSIT and a negative one to PICKUP instead of throwing.
            s.action = Action.values()[Math.max(0, Math.min(Action.values().length - 1, t.getInt("ac")))];
            return s;
        }
    }

    /** A named Transporter route: an ordered list of {@link Station}s. */
    public static class TransporterRoute {
        public String name = "Route";
        public final List<Station> stations = new ArrayList<>();

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            // A null name is written as "Route", so a saved route always carries a name.
            t.putString("name", name == null ? "Route" : name);
            ListTag lst = new ListTag();
            for (Station s : stations) lst.add(s.save());
            t.put("stations", lst);
            return t;
        }

        public static TransporterRoute load(CompoundTag t) {
            TransporterRoute r = new TransporterRoute();
            r.name = t.getString("name");
            // Type 9 is a list tag and type 10 a compound tag; a missing or wrong-typed "stations"
            // entry yields a route with no stations.
            if (t.contains("stations", 9)) {
                ListTag lst = t.getList("stations", 10);
                for (int i = 0; i < lst.size(); i++) {
                    r.stations.add(Station.load((CompoundTag) lst.get(i)));
                }
            }
            return r;
        }
    }
}
