/*
 * Names whom a law paragraph covers: BOTH passes both the appliesToNpc and appliesToPlayer checks,
 * and byOrdinal turns a saved ordinal back into a constant.
 */
package com.fenravan.iv.citycourt;

/**
 * Fuer wen ein Stadtgesetz-Paragraph gilt (Baustein von
 * {@link CityLawParagraph#getScope()}).
 */
public enum CityLawScope {
	NPC_ONLY("Nur NPCs"),
	PLAYER_ONLY("Nur Spieler"),
	BOTH("NPCs und Spieler");

	private final String displayName;

	CityLawScope(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public boolean appliesToNpc() {
		return this == NPC_ONLY || this == BOTH;
	}

	public boolean appliesToPlayer() {
		return this == PLAYER_ONLY || this == BOTH;
	}

	public static CityLawScope byOrdinal(int ordinal) {
		CityLawScope[] v = values();
		// Any ordinal outside 0..2, such as -1, falls back to BOTH.
		return ordinal >= 0 && ordinal < v.length ? v[ordinal] : BOTH;
	}
}
