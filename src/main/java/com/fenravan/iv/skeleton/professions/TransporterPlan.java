/*
 * Keeps two maps, one of chest references and one of routes, each keyed by a random UUID made when
 * the object is created. registerChest and addRoute build entries and return their ids, and routes
 * point to chests only through those ids. addRoute stores the source and destination ids as given.
 * removeRoute and toggleRoute find a route by id and report whether one existed.
 */
package com.fenravan.iv.skeleton.professions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Transport routes between registered chests, with an optional item filter. */
public class TransporterPlan {

    public static class P {
        public int x, y, z; public P() {} public P(int x, int y, int z){this.x=x;this.y=y;this.z=z;}
    }

    public static class ChestRef {
        public final UUID id = UUID.randomUUID(); public P pos; public String label = "";
    }

    public static class Route {
        public final UUID id = UUID.randomUUID(); public UUID sourceChest; public UUID destChest; public final List<P> waypoints = new ArrayList<>(); public final Set<String> itemFilter = new HashSet<>();
        public boolean enabled = true;
    }

    private final Map<UUID, ChestRef> chests = new HashMap<>();
    private final Map<UUID, Route> routes = new HashMap<>();

    /**
     * A null label is stored as an empty string, so label is never null for registered chests.
     */
    public UUID registerChest(P pos, String label){ ChestRef c = new ChestRef(); c.pos = pos; c.label = label != null ? label : ""; chests.put(c.id, c); return c.id; }
    /**
     * A null filter leaves itemFilter empty, and duplicate filter strings collapse into one
     * because itemFilter is a set.
     */
    public UUID addRoute(UUID src, UUID dst, Collection<String> filter){ Route r = new Route(); r.sourceChest = src; r.destChest = dst; if (filter != null) r.itemFilter.addAll(filter); routes.put(r.id, r); return r.id; }
    public boolean removeRoute(UUID routeId){ return routes.remove(routeId) != null; }
    public boolean toggleRoute(UUID routeId, boolean on){ Route r = routes.get(routeId); if (r == null) return false; r.enabled = on; return true; }
    /**
     * Returns the map's live values view rather than a copy, so later registrations and removals
     * show up in a collection already handed out.
     */
    public Collection<ChestRef> allChests(){ return chests.values(); }
    public Collection<Route> allRoutes(){ return routes.values(); }
}
