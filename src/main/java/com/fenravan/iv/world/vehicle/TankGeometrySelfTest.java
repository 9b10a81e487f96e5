package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;

/**
 * Self-test of the tank hull geometry.
 */
public final class TankGeometrySelfTest {
	private static final double TOLERANCE = 1.0e-4;
	/** A 0.6 x 1.8 x 0.6 player. */
	private static final double PLAYER_WIDTH = 0.6;
	private static final double PLAYER_HEIGHT = 1.8;

	private TankGeometrySelfTest() {
	}

	private static final double[] AXIS_ALIGNED = {1, 0, 0, 0, 1, 0, 0, 0, 1};

	public static void main(String[] args) {
		VehicleHull hull = TankGeometry.buildHull();
		int checks = 0;
		checks += boundsMatchTheModel(hull);
		checks += theDeckCarriesAPlayer(hull);
		checks += nothingBlocksBesideTheTracks(hull);
		checks += theHatchAnswersClicks(hull);
		reportQueryCost(hull);
		System.out.println("TankGeometrySelfTest: OK (" + checks + " checks)");
	}

	/** The hull's extent must match the model's extent. */
	private static int boundsMatchTheModel(VehicleHull hull) {
		TriangleMesh.Box box = hull.bounds();
		require(near(box.minX(), -3.25) && near(box.maxX(), 3.25),
				"Länge weicht ab: " + box.minX() + " .. " + box.maxX());
		double widest = TankGeometry.widestHalfWidth();
		require(near(box.minZ(), -widest) && near(box.maxZ(), widest),
				"Breite weicht ab: " + box.minZ() + " .. " + box.maxZ() + ", erwartet ±" + widest);
		// Tracks on the ground, lightning rod tip at the top.
		require(box.minY() < 0.05 && box.minY() > -0.1,
				"Unterkante " + box.minY() + " — die Ketten stehen nicht auf dem Boden");
		// Written as the double widening of a float, so the top of the bounds is compared against
		// the value the mesh actually stores rather than a rounded decimal.
		double rodTip = 5.559999942779541;
		require(near(box.maxY(), rodTip),
				"Oberkante " + box.maxY() + " statt der Ableiterspitze " + rodTip);
		return 4;
	}

	/**
	 * A player who falls onto the hull roof lands on it rather than falling
	 * inside, and a player walking into the front is stopped.
	 */
	private static int theDeckCarriesAPlayer(VehicleHull hull) {
		// 1 << 16 = 65536 entries of scratch space, which is enough for a single player-sized
		// sweep against this hull.
		TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(1 << 16);

		// Falling from above onto the hull roof: the roof must end the fall.
		TriangleMesh.Sweep landing = hull.sweep(2.0, 3.75, 0.0,
				PLAYER_WIDTH / 2, PLAYER_HEIGHT / 2, PLAYER_WIDTH / 2,
				AXIS_ALIGNED, 0, -3.0, 0, scratch);
		// A fall of 3.0 that starts 3.75 up, with a 0.9 half-height, reaches down past the roof,
		// so only a missing or open roof lets the sweep finish without a hit.
		require(landing.hit(), "man fällt durch das Wannendach");

		// Approaching from the front: the glacis must answer.
		TriangleMesh.Sweep intoGlacis = hull.sweep(-4.25, 1.25, 0.0,
				PLAYER_WIDTH / 2, PLAYER_HEIGHT / 2, PLAYER_WIDTH / 2,
				AXIS_ALIGNED, 2, 0, 0, scratch);
		// Starting at x = -4.25 with a 0.3 half-width, the body's front face is at -3.95. A move
		// of +2 carries it well past the bow end at -3.25.
		require(intoGlacis.hit(), "die Bugschräge hält nichts auf");
		return 2;
	}

	/** Beside a track the player must be able to stand and walk. */
	private static int nothingBlocksBesideTheTracks(VehicleHull hull) {
		TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(1 << 16);
		// This is a float widened to double. The 0.3 half-width of the body is added to it, so the
		// side of the body sits at z ≈ 2.3, and the test only passes if the hull's collision
		// surface ends before that.
		double besideZ = 2.6000000476837157; // just outside the hull
		TriangleMesh.Sweep alongside = hull.sweep(-3.0, 0.9, besideZ,
				PLAYER_WIDTH / 2, PLAYER_HEIGHT / 2, PLAYER_WIDTH / 2,
				AXIS_ALIGNED, 6, 0, 0, scratch);
		// The walk goes from x = -3.0 to x = 3.0, which covers almost the whole 6.5 length. Any
		// solid triangle that sticks out past the tracks on the side will stop the walk.
		require(!alongside.hit(), "neben der Kette steht immer noch etwas im Weg — die Hülle ist zu breit");
		return 1;
	}

	/**
	 * A ray straight down onto the hatch must hit the hatch section, and the
	 * turret roof must carry a player.
	 */
	private static int theHatchAnswersClicks(VehicleHull hull) {
		double hatchY = 2.6000000476837157;
		double hatchX = 0.44999998807907104;
		// A ray straight down through the hatch.
		int section = hull.raycastSection(hatchX, hatchY + 3.0, 0,
				hatchX, hatchY - 0.5, 0);
		// Section 0 is the one the hatch is expected to belong to. If another section is hit
		// first, clicks land on that section instead of the hatch.
		require(section == 0,
				"die Luke ist nicht anklickbar, getroffen wurde Abschnitt " + section);

		// And a player falling onto the turret roof stops there.
		TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(1 << 16);
		TriangleMesh.Sweep onTurret = hull.sweep(hatchX, hatchY + 2.0, 0,
				PLAYER_WIDTH / 2, PLAYER_HEIGHT / 2, PLAYER_WIDTH / 2,
				AXIS_ALIGNED, 0, -3.0, 0, scratch);
		require(onTurret.hit(), "man fällt durch das Turmdach");
		return 2;
	}

	/** Prints how many triangles an ordinary step tests. */
	private static void reportQueryCost(VehicleHull hull) {
		// 1 << 20 gives room so that a costly query is still measured in full rather than cut off
		// by the scratch capacity.
		TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(1 << 20);
		// Clears the counter so that triangleTests() counts only the single sweep below.
		scratch.reset();
		// A realistic player sweep: a 0.6-wide, 1.8-tall body steps 0.4 blocks.
		hull.sweep(0, 1, 0, PLAYER_WIDTH / 2, PLAYER_HEIGHT / 2, PLAYER_WIDTH / 2,
				AXIS_ALIGNED, 0.4, 0, 0, scratch);
		int step = scratch.triangleTests();
		System.out.printf("  Panzer: %d Dreiecke fuer Strahlen, %d fuer Koerper. "
				+ "Ein normaler Schritt prueft %d (%.1f%%).%n",
				hull.triangleCount(), hull.solidTriangleCount(), step,
				100.0 * step / Math.max(1, hull.solidTriangleCount()));
	}

	private static boolean near(double a, double b) {
		// The comparison is strict, so a difference of exactly 1e-4 counts as a mismatch.
		return Math.abs(a - b) < TOLERANCE;
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			// AssertionError is thrown even when assertions are disabled, so a failed check always
			// stops main.
			throw new AssertionError("TankGeometrySelfTest: " + message);
		}
	}
}
