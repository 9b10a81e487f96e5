/*
 * Ordered work phases, each carrying an integer id; fromId maps an id back by linear search and
 * returns IDLE for any unknown id.
 */
package com.fenravan.iv.world.entity.tailor;

public enum TailorWorkPhase {
	IDLE(0),
	PREPARING(1),
	WEAVING(2),
	CUTTING(3),
	SEWING(4),
	PUNCHING(5),
	STITCHING(6),
	FINISHING(7),
	INSPECTING(8),
	PACKING(9),
	CLEANING(10);

	private final int id;

	TailorWorkPhase(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}

	public static TailorWorkPhase fromId(int id) {
		for (TailorWorkPhase phase : values()) {
			if (phase.id == id) return phase;
		}
		return IDLE;
	}
}
