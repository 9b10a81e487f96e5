/*
 * Decides whether the blocks around a door form one enclosed single cell, reading every block
 * through the Grid interface. inspect checks the door itself, then runs side on the tile in front
 * of the door and on the tile behind it. Exactly one side must pass; the other side is taken as
 * the corridor. side flood-fills the floor level from the entry tile and checks the walls, a flat
 * ceiling, one complete bed and a connected walking area. It returns the entry tile, the bed head
 * and the filled cells. Every failure comes back as a Result carrying a message, not as an
 * exception.
 */
package com.fenravan.iv.prison;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CellGeometry {
    private CellGeometry() {
    }

    public record Pos(int x, int y, int z) {
        public Pos add(int ox, int oy, int oz) {
            return new Pos(x + ox, y + oy, z + oz);
        }
    }

    public enum Tile {
        AIR,
        SOLID,
        FURNITURE,
        BED_HEAD,
        BED_FOOT,
        DOOR_LOWER,
        DOOR_UPPER,
        HAZARD,
        UNKNOWN
    }

    public interface Grid {
        Tile tile(Pos pos);

        /**
         * Whether the block at pos can carry something resting on it. The checks call it on the
         * block under each floor cell and on each ceiling block.
         */
        boolean supports(Pos pos);

        /**
         * dx and dz give a block's facing as x and z offsets. inspect requires a unit step, and
         * side compares them between the two bed halves.
         */
        int dx(Pos pos);

        int dz(Pos pos);

        boolean sameBed(Pos head, Pos foot);

        boolean pairedDoor(Pos lower);
    }

    public record Result(boolean valid, String reason, Pos stand, Pos bed, Set<Pos> interior) {
        public static Result fail(String message) {
            return new Result(false, message, null, null, Set.of());
        }
    }

    /**
     * The four horizontal neighbour offsets as {x, z}. The fill never moves up or down, so the
     * whole cell lies on the entry tile's level.
     */
    private static final int[][] DIR = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Reaching a 73rd distinct cell fails the room as too large or open.
     */
    private static final int MAX_AREA = 72;
    /**
     * Largest x or z distance of a filled cell from the door, so a leak into open terrain stops
     * inside a 21 by 21 square.
     */
    private static final int MAX_RADIUS = 10;

    public static boolean clear(Tile tile) {
        return tile == Tile.AIR;
    }

    /**
     * Solid blocks and furniture both count as wall material; air, beds, doors and hazards do not.
     */
    private static boolean barrier(Tile tile) {
        return tile == Tile.SOLID || tile == Tile.FURNITURE;
    }

    public static boolean safe(Grid grid, Pos pos) {
        return clear(grid.tile(pos)) && clear(grid.tile(pos.add(0, 1, 0))) && grid.supports(pos.add(0, -1, 0));
    }

    public static Result inspect(Grid grid, Pos door) {
        if (grid.tile(door) != Tile.DOOR_LOWER || !grid.pairedDoor(door)) {
            return Result.fail("Türhälften fehlen oder passen nicht zusammen");
        }
        // The door needs a supported block beneath it and wall material two blocks above its lower
        // half, right over the upper half.
        if (!grid.supports(door.add(0, -1, 0)) || !barrier(grid.tile(door.add(0, 2, 0)))) {
            return Result.fail("Türschwelle oder geschlossener Sturz fehlt");
        }
        int outX = grid.dx(door);
        int outZ = grid.dz(door);
        // Rejects diagonal and zero facings, so exactly one of outX and outZ is ±1.
        if (Math.abs(outX) + Math.abs(outZ) != 1) return Result.fail("Ungültige Türausrichtung");
        Result first = side(grid, door, door.add(outX, 0, outZ));
        Result second = side(grid, door, door.add(-outX, 0, -outZ));
        // If both sides qualify, the door joins two cells. If neither qualifies, both reasons are
        // joined with a slash.
        if (first.valid && second.valid) return Result.fail("Tür verbindet zwei Zellen statt Zelle und Gang");
        if (first.valid) return first;
        if (second.valid) return second;
        return Result.fail(first.reason + " / " + second.reason);
    }

    private static Result side(Grid grid, Pos door, Pos start) {
        if (!safe(grid, start)) return Result.fail("Eintritt hat keinen freien, sicheren Standplatz");
        // The roof is the first supported solid block 2 to 5 above the entry. For example, air at
        // +2 and a supported solid block at +3 give roof 3, and every interior cell must then
        // match that height.
        int roof = 0;
        for (int h = 2; h <= 5; h++) {
            if (grid.tile(start.add(0, h, 0)) == Tile.SOLID && grid.supports(start.add(0, h, 0))) {
                roof = h;
                break;
            }
        }
        if (roof == 0) return Result.fail("Geschlossene Decke fehlt");

        Set<Pos> visited = new LinkedHashSet<>();
        ArrayDeque<Pos> queue = new ArrayDeque<>();
        queue.add(start);
        Pos bed = null;
        int bedFeet = 0;
        while (!queue.isEmpty()) {
            Pos pos = queue.removeFirst();
            if (visited.contains(pos)) continue;
            // Checked before a cell is added, so a room that leaks past the radius or passes 72
            // cells fails instead of flooding on.
            if (Math.abs(pos.x - door.x) > MAX_RADIUS || Math.abs(pos.z - door.z) > MAX_RADIUS || visited.size() >= MAX_AREA) {
                return Result.fail("Raum ist offen oder zu groß");
            }
            Tile feet = grid.tile(pos);
            Tile head = grid.tile(pos.add(0, 1, 0));
            if (feet == Tile.UNKNOWN || head == Tile.UNKNOWN) return Result.fail("Bauteile sind nicht geladen");
            if (feet == Tile.HAZARD || head == Tile.HAZARD || !grid.supports(pos.add(0, -1, 0))) {
                return Result.fail("Unsicherer oder unvollständiger Boden");
            }
            if (!clear(head)) return Result.fail("Innenraum hat keine Kopffreiheit");
            // Each cell needs a supported solid block at exactly the entry's roof height and
            // nothing solid below it, which forces one flat ceiling.
            Pos ceiling = pos.add(0, roof, 0);
            if (grid.tile(ceiling) != Tile.SOLID || !grid.supports(ceiling)) {
                return Result.fail("Durchgehende massive Decke fehlt");
            }
            for (int h = 2; h < roof; h++) {
                Tile tile = grid.tile(pos.add(0, h, 0));
                if (tile == Tile.UNKNOWN || tile == Tile.HAZARD) return Result.fail("Decke ist nicht sicher prüfbar");
                if (tile == Tile.SOLID) return Result.fail("Deckenfläche ist nicht durchgehend eben");
            }
            visited.add(pos);
            if (feet == Tile.BED_FOOT) bedFeet++;
            if (feet == Tile.BED_HEAD) {
                if (bed != null && !bed.equals(pos)) return Result.fail("Mehrere Betten in einer Einzelzelle");
                // The foot is expected one step against the head's facing. A head with dx 1 and dz
                // 0 expects its foot at x minus 1.
                Pos expectedFoot = pos.add(-grid.dx(pos), 0, -grid.dz(pos));
                if (grid.tile(expectedFoot) != Tile.BED_FOOT || !grid.sameBed(pos, expectedFoot)
                        || grid.dx(pos) != grid.dx(expectedFoot) || grid.dz(pos) != grid.dz(expectedFoot)) {
                    return Result.fail("Bett ist unvollständig oder falsch ausgerichtet");
                }
                bed = pos;
            }
            for (int[] d : DIR) {
                Pos next = pos.add(d[0], 0, d[1]);
                // The door tile is never filled into. Instead, the blocks above it up to the
                // ceiling must be wall material, so no gap opens over the door.
                if (next.equals(door)) {
                    for (int h = 2; h < roof; h++) {
                        if (!barrier(grid.tile(door.add(0, h, 0)))) return Result.fail("Zellöffnung oberhalb der Tür");
                    }
                    continue;
                }
                Tile nf = grid.tile(next);
                Tile nh = grid.tile(next.add(0, 1, 0));
                if (nf == Tile.UNKNOWN || nh == Tile.UNKNOWN) return Result.fail("Raumgrenze ist nicht geladen");
                if (nf == Tile.DOOR_LOWER || nh == Tile.DOOR_UPPER) return Result.fail("Zusätzliche ungesicherte Raumöffnung");
                // A neighbour with wall material at head height is wall and must also be closed at
                // foot height and up to the ceiling. Any other neighbour, including one with
                // furniture at the feet, is queued as room.
                if (barrier(nh)) {
                    if (!barrier(nf)) return Result.fail("Zellwand auf Fußhöhe offen");
                    for (int h = 2; h < roof; h++) if (!barrier(grid.tile(next.add(0, h, 0)))) return Result.fail("Zellwand oberhalb der Kopfhöhe offen");
                } else if (!visited.contains(next)) {
                    queue.add(next);
                }
            }
        }
        // Foot halves were only counted, so this catches a stray foot without a head as well as a
        // missing bed.
        if (bed == null || bedFeet != 1) return Result.fail("Genau ein vollständiges Bett erforderlich");
        Set<Pos> walkable = new HashSet<>();
        // The queue is already empty here, because the fill loop only ends by draining it, so it
        // is reused for the walk.
        queue.add(start);
        boolean bedReachable = false;
        // Walks from the entry over interior cells that are safe standing spots. The bed counts as
        // reachable once a walked cell borders an interior bed half.
        while (!queue.isEmpty()) {
            Pos pos = queue.removeFirst();
            if (!walkable.add(pos)) continue;
            for (int[] d : DIR) {
                Pos next = pos.add(d[0], 0, d[1]);
                if (visited.contains(next) && (grid.tile(next) == Tile.BED_HEAD || grid.tile(next) == Tile.BED_FOOT)) {
                    bedReachable = true;
                }
                if (visited.contains(next) && safe(grid, next) && !walkable.contains(next)) queue.add(next);
            }
        }
        if (walkable.size() < 4 || !bedReachable) return Result.fail("Zu wenig zusammenhängende Lauffläche oder Bett nicht erreichbar");
        // A safe interior cell the walk never reached is a standing area cut off from the entry,
        // for example behind a row of furniture.
        for (Pos pos : visited) {
            if (safe(grid, pos) && !walkable.contains(pos)) return Result.fail("Abgetrennter, nicht erreichbarer Zellbereich");
        }
        return new Result(true, "Baulich gültige Einzelzelle", start, bed, Set.copyOf(visited));
    }
}
