/*
 * Runs a standalone main that checks which ladder face ShaftSupportFacePolicy picks, using
 * hand-built body boxes and no world. Each check method returns how many assertions it made, main
 * adds them up and prints the total, and the first failed require throws an AssertionError that
 * ends the run.
 */
package com.fenravan.iv.citizen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Prueft die reine Seiten-Wahl von {@link ShaftSupportFacePolicy} — ohne Welt.
 */
public final class ShaftSupportFaceSelfTest {

    private static final double BODY_WIDTH = 0.6;
    private static final double BODY_HEIGHT = 1.95;

    private ShaftSupportFaceSelfTest() {}

    public static void main(String[] args) {
        int checks = 0;
        // The body box spans x 967.885 to 968.485, so it reaches into the cell west of the rung (x
        // 967 to 968). That cell is where an east-face support would sit, so only EAST is blocked.
        checks += gretaCannotBuildEastButCanBuildTheOtherThree();
        checks += aBodyInTheCentreBlocksNothing();
        checks += aFreeFaceIsAlwaysFound();
        System.out.println("ShaftSupportFaceSelfTest: OK (" + checks + " checks)");
    }

    /** Ein seitlich versetzter Koerper blockiert nur die Ostseite. */
    private static int gretaCannotBuildEastButCanBuildTheOtherThree() {
        // Koerper eine Zelle unter der Leiter (968,72,-562), nach Westen versetzt.
        AABB greta = body(968.1850895752989, 71.0, -561.5433404520853);
        BlockPos rung = new BlockPos(968, 72, -562);

        require(ShaftSupportFacePolicy.bodyBlocksSupport(greta, rung, Direction.EAST),
                "Osten müsste blockiert sein — genau daran ist sie hängen geblieben");
        require(!ShaftSupportFacePolicy.bodyBlocksSupport(greta, rung, Direction.WEST), "Westen ist frei");
        require(!ShaftSupportFacePolicy.bodyBlocksSupport(greta, rung, Direction.NORTH), "Norden ist frei");
        require(!ShaftSupportFacePolicy.bodyBlocksSupport(greta, rung, Direction.SOUTH), "Süden ist frei");

        Direction chosen = ShaftSupportFacePolicy.firstFaceWithFreeSupport(greta, rung);
        require(chosen != null, "es wurde gar keine Seite gefunden");
        require(chosen != Direction.EAST,
                "die Auswahl nimmt weiter die blockierte Seite");
        return 6;
    }

    /** Steht der Koerper mittig in der Leiterzelle, blockiert er keine Seite. */
    private static int aBodyInTheCentreBlocksNothing() {
        // A 0.6-wide body centred in the cell spans 968.2 to 968.8 and -561.8 to -561.2. It stays
        // inside the rung column and touches no neighbour cell.
        AABB centred = body(968.5, 72.0, -561.5);
        BlockPos rung = new BlockPos(968, 72, -562);
        int checks = 0;
        for (Direction face : Direction.Plane.HORIZONTAL) {
            require(!ShaftSupportFacePolicy.bodyBlocksSupport(centred, rung, face),
                    "mittig stehend blockiert der Körper " + face);
            checks++;
        }
        return checks;
    }

    /** Egal wohin der Koerper ausweicht — eine Seite bleibt. */
    private static int aFreeFaceIsAlwaysFound() {
        BlockPos rung = new BlockPos(0, 64, 0);
        int checks = 0;
        // A 0.6-wide box cannot reach both opposite neighbours, which are one full block apart. So
        // at most one of east and west, and one of north and south, is ever blocked.
        for (double x = -0.9; x <= 0.9; x += 0.1) {
            for (double z = -0.9; z <= 0.9; z += 0.1) {
                AABB moved = body(0.5 + x, 64.0, 0.5 + z);
                require(ShaftSupportFacePolicy.firstFaceWithFreeSupport(moved, rung) != null,
                        "bei Versatz (" + round(x) + "," + round(z) + ") wurde keine freie Seite gefunden");
                checks++;
            }
        }
        return checks;
    }

    /**
     * Builds a box 0.6 wide and BODY_HEIGHT tall, with x and z at its centre and y at the feet.
     */
    private static AABB body(double x, double y, double z) {
        double half = 0.3;
        return new AABB(x - half, y, z - half, x + half, y + BODY_HEIGHT, z + half);
    }

    /**
     * Rounds to two decimals, so offsets built up by repeated 0.1 steps print cleanly in failure
     * messages.
     */
    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("ShaftSupportFaceSelfTest: " + message);
        }
    }
}
