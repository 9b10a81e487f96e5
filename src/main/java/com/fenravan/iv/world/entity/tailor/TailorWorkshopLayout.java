/*
 * Builds a square fixture grid for one level, together with the cells where a worker stands to use
 * a fixture. The constructor clamps the level and places the desk, looms with chairs, tables,
 * leather benches, storage and decor at coordinates derived from the width. Then validate throws
 * if a fixture leaves the interior, shares a cell, sits in the two aisle columns or covers a work
 * side other than as a chair. Every forLevel call builds a new layout, and a bad coordinate edit
 * fails at that call.
 */
package com.fenravan.iv.world.entity.tailor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Fixture plan of the tailor workshop for levels 1 to 5. */
public final class TailorWorkshopLayout {
	public enum Kind {
		LOOM,
		CHAIR,
		TABLE,
		LEATHER_BENCH,
		MANAGEMENT,
		CHEST,
		BARREL,
		FABRIC_RACK,
		PATTERN_SHELF,
		MANNEQUIN
	}

	public record Cell(int x, int z) {
	}

	public record Fixture(Kind kind, int x, int z) {
	}

	private final int level;
	private final int width;
	private final List<Fixture> fixtures;
	private final Set<Cell> workSides;

	private TailorWorkshopLayout(int level) {
		// The level is clamped to 1..5, so width runs from 9 to 17 and is always odd; e.g. level 3
		// gives 13.
		this.level = Math.max(1, Math.min(5, level));
		this.width = 7 + this.level * 2;
		List<Fixture> plan = new ArrayList<>();
		Set<Cell> sides = new HashSet<>();

		// The desk sits just left of the aisle, e.g. at x 5 when width is 13, and its work side is
		// the cell in front at z 1.
		add(plan, Kind.MANAGEMENT, width / 2 - 1, 2);
		sides.add(new Cell(width / 2 - 1, 1));

		int[] loomXs = switch (this.level) {
			case 1 -> new int[]{2};
			case 2, 3 -> new int[]{2, width - 3};
			case 4 -> new int[]{2, 5, width - 3};
			default -> new int[]{2, 5, width - 6, width - 3};
		};
		for (int x : loomXs) {
			// Each loom sits at z width-3 with its chair one row nearer; the chair cell is a work
			// side, which validate allows only because it holds a chair.
			add(plan, Kind.LOOM, x, width - 3);
			add(plan, Kind.CHAIR, x, width - 4);
			sides.add(new Cell(x, width - 4));
		}

		int tables = this.level < 3 ? 1 : this.level < 5 ? 2 : 3;
		int tableX = this.level == 1 ? 2 : 3;
		for (int i = 0; i < tables; i++) {
			int z = 3 + i * 3;
			add(plan, Kind.TABLE, tableX, z);
			sides.add(new Cell(tableX, z - 1));
		}

		int benches = this.level < 2 ? 0 : this.level < 4 ? 1 : 2;
		for (int i = 0; i < benches; i++) {
			// Benches step down by 3 rows from width-5, e.g. z 10 and 7 at width 15, and are
			// worked from the cell between the bench and the x border.
			int z = width - 5 - i * 3;
			add(plan, Kind.LEATHER_BENCH, width - 3, z);
			sides.add(new Cell(width - 2, z));
		}

		add(plan, Kind.CHEST, 1, 1);
		add(plan, Kind.CHEST, width - 2, 1);
		if (this.level >= 2) add(plan, Kind.BARREL, 1, 2);
		if (this.level >= 3) {
			add(plan, Kind.BARREL, 1, width - 2);
			add(plan, Kind.MANNEQUIN, width - 3, 3);
		}
		if (this.level >= 4) add(plan, Kind.BARREL, width - 2, width - 2);
		if (this.level >= 5) add(plan, Kind.MANNEQUIN, width / 2 + 2, 2);

		// Racks run along x 1 on every other row, e.g. z 4 only at width 9 and z 4 to 12 (five
		// racks) at width 17.
		for (int z = 4; z <= width - 5; z += 2) add(plan, Kind.FABRIC_RACK, 1, z);
		add(plan, Kind.PATTERN_SHELF, width - 2, 3);
		if (this.level >= 3) add(plan, Kind.PATTERN_SHELF, width - 2, 4);

		this.fixtures = List.copyOf(plan);
		this.workSides = Set.copyOf(sides);
		validate();
	}

	private static void add(List<Fixture> plan, Kind kind, int x, int z) {
		plan.add(new Fixture(kind, x, z));
	}

	public static TailorWorkshopLayout forLevel(int level) {
		return new TailorWorkshopLayout(level);
	}

	public int level() {
		return this.level;
	}

	public int width() {
		return this.width;
	}

	public int depth() {
		return this.width;
	}

	public int height() {
		return this.level < 3 ? 6 : this.level < 5 ? 7 : 8;
	}

	public List<Fixture> fixtures() {
		return this.fixtures;
	}

	public Set<Cell> workSides() {
		return this.workSides;
	}

	public boolean isMainAisle(int x) {
		// With an odd width the aisle is the centre column and the one after it, e.g. 6 and 7 for
		// width 13.
		return x == this.width / 2 || x == this.width / 2 + 1;
	}

	private void validate() {
		Set<Cell> occupied = new HashSet<>();
		for (Fixture f : this.fixtures) {
			Cell cell = new Cell(f.x, f.z);
			// The interior excludes the one-cell border, so both coordinates must lie in
			// 1..width-2.
			if (f.x < 1 || f.x >= this.width - 1 || f.z < 1 || f.z >= this.width - 1) {
				throw new IllegalStateException("Tailor fixture outside interior: " + f);
			}
			if (!occupied.add(cell)) throw new IllegalStateException("Overlapping tailor fixtures: " + f);
			if (isMainAisle(f.x)) throw new IllegalStateException("Blocked tailor main aisle: " + f);
			if (this.workSides.contains(cell) && f.kind != Kind.CHAIR) {
				throw new IllegalStateException("Blocked tailor working side: " + f);
			}
		}
	}
}
