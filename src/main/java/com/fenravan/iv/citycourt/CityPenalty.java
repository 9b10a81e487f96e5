package com.fenravan.iv.citycourt;

import net.minecraft.nbt.CompoundTag;

/**
 * Das fuer einen Paragraph definierte Strafmass-Schema.
 *
 * Ein Strafmass beschreibt, WELCHES Strafmass verhaengt werden DARF
 * (Haft ja/nein und falls ja wieviele Tage, Geldstrafe ja/nein und falls ja
 * wieviel, Hinrichtung ja/nein) und WIE VIEL Ermessensspielraum zwischen
 * Untergrenze und Obergrenze besteht.
 */
public class CityPenalty {

	public enum PenaltyMode {
		/** Immer gleich festgesetztes Strafmass, kein Ermessensspielraum. */
		FIXED("Immer gleich"),
		/** Gewisser Ermessens-/Verhandlungsspielraum zwischen Unter- und Obergrenze. */
		RANGE("Verhandlungsspielraum");

		private final String displayName;

		PenaltyMode(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return this.displayName;
		}

		public static PenaltyMode byOrdinal(int ordinal) {
			PenaltyMode[] v = values();
			return ordinal >= 0 && ordinal < v.length ? v[ordinal] : RANGE;
		}
	}

	private PenaltyMode mode = PenaltyMode.RANGE;

	private boolean allowsPrison = true;
	private int minPrisonDays = 1;
	private int maxPrisonDays = 7;

	private boolean allowsFine = false;
	private long minFine = 0L;
	private long maxFine = 0L;

	private boolean allowsDeath = false;

	/**
	 * 0..100 (Prozent): wie weit ein AI-Wert vom vorgegebenen Ausgangswert
	 * abweichen darf (0 = deterministisch, 100 = voller Spielraum).
	 */
	private int aiDiscretion = 50;
	/**
	 * Vorgegebene Grundchance zu verurteilen
	 * (0.0 ... 1.0).
	 */
	private float baseConvictionChance = 0.68f;

	// --- Getter ---

	public PenaltyMode getMode() { return this.mode; }
	public boolean allowsPrison() { return this.allowsPrison; }
	public int getMinPrisonDays() { return this.minPrisonDays; }
	public int getMaxPrisonDays() { return this.maxPrisonDays; }
	public boolean allowsFine() { return this.allowsFine; }
	public long getMinFine() { return this.minFine; }
	public long getMaxFine() { return this.maxFine; }
	public boolean allowsDeath() { return this.allowsDeath; }
	public int getAiDiscretion() { return this.aiDiscretion; }
	public float getBaseConvictionChance() { return this.baseConvictionChance; }

	// --- Setter (mit Bereichsgrenzen versehen) ---

	public void setMode(PenaltyMode m) { this.mode = m != null ? m : PenaltyMode.RANGE; }
	public void setAllowsPrison(boolean b) { this.allowsPrison = b; }
	public void setMinPrisonDays(int d) {
		this.minPrisonDays = Math.max(0, d);
		// Raising the minimum drags the maximum along, so min <= max always holds after either
		// setter.
		if (this.maxPrisonDays < this.minPrisonDays) this.maxPrisonDays = this.minPrisonDays;
	}
	public void setMaxPrisonDays(int d) {
		// A maximum below the current minimum is raised to it; set the minimum first when lowering
		// both.
		this.maxPrisonDays = Math.max(this.minPrisonDays, d);
	}
	public void setAllowsFine(boolean b) { this.allowsFine = b; }
	public void setMinFine(long f) {
		this.minFine = Math.max(0L, f);
		if (this.maxFine < this.minFine) this.maxFine = this.minFine;
	}
	public void setMaxFine(long f) { this.maxFine = Math.max(this.minFine, f); }
	public void setAllowsDeath(boolean b) { this.allowsDeath = b; }
	public void setAiDiscretion(int d) { this.aiDiscretion = Math.max(0, Math.min(100, d)); }
	public void setBaseConvictionChance(float c) {
		this.baseConvictionChance = Math.max(0f, Math.min(1f, c));
	}

	// --- Ermessensspielraum-Anzeige / -Berechnung ---

	/* Im FIXED-Modus sind Unter- und Obergrenze bewusst identisch ausgewertet -
	 * es gibt keinen Ermessensspielraum, egal welche Grenzen beim Umschalten
	 * noch gespeichert waren. */

	public int effectiveMinPrisonDays() {
		return this.minPrisonDays;
	}
	public int effectiveMaxPrisonDays() {
		// In FIXED mode the maximum collapses to the minimum, so a stored larger maximum is
		// ignored until the mode is switched back to RANGE.
		return this.mode == PenaltyMode.FIXED ? this.minPrisonDays : this.maxPrisonDays;
	}
	public long effectiveMinFine() {
		return this.minFine;
	}
	public long effectiveMaxFine() {
		return this.mode == PenaltyMode.FIXED ? this.minFine : this.maxFine;
	}

	/** Gibt es bei der Haftstrafe ueberhaupt einen verhandelbaren Bereich? */
	public boolean hasPrisonDiscretion() {
		return this.allowsPrison && this.mode == PenaltyMode.RANGE
				&& this.maxPrisonDays > this.minPrisonDays;
	}

	/** Gibt es bei der Geldstrafe ueberhaupt einen verhandelbaren Bereich? */
	public boolean hasFineDiscretion() {
		return this.allowsFine && this.mode == PenaltyMode.RANGE
				&& this.maxFine > this.minFine;
	}

	/** Ist ueberhaupt irgendeine Strafe moeglich? */
	public boolean hasAnyPenalty() {
		return this.allowsPrison || this.allowsFine || this.allowsDeath;
	}

	/** Waehlt aus dem zulaessigen Bereich anhand eines 0..1-Ermessens-Reglers
	 * (0 = jeweils minimal, 1 = jeweils maximal) einen konkreten Strafmass-Wert. */
	public int resolvePrisonDays(double t) {
		if (!this.allowsPrison) return 0;
		int min = effectiveMinPrisonDays();
		int max = effectiveMaxPrisonDays();
		if (max <= min) return min;
		// Example: min 1, max 7, t 0.5 gives 1 + round(3.0) = 4 days; t outside 0..1 is clamped
		// first.
		return min + (int) Math.round(clamp01(t) * (max - min));
	}

	public long resolveFine(double t) {
		if (!this.allowsFine) return 0L;
		long min = effectiveMinFine();
		long max = effectiveMaxFine();
		if (max <= min) return min;
		// Example: min 100, max 300, t 0.25 gives 100 + 50 = 150.
		return min + Math.round(clamp01(t) * (max - min));
	}

	/** Begrenzt einen angeforderten Haftstraf-Wert auf den zulaessigen
	 * Bereich. */
	public int clampPrisonDays(int days) {
		if (!this.allowsPrison) return 0;
		return Math.max(effectiveMinPrisonDays(), Math.min(effectiveMaxPrisonDays(), days));
	}

	public long clampFine(long amount) {
		if (!this.allowsFine) return 0L;
		return Math.max(effectiveMinFine(), Math.min(effectiveMaxFine(), amount));
	}

	public boolean isPrisonInRange(int days) {
		return this.allowsPrison && days >= effectiveMinPrisonDays() && days <= effectiveMaxPrisonDays();
	}

	public boolean isFineInRange(long amount) {
		return this.allowsFine && amount >= effectiveMinFine() && amount <= effectiveMaxFine();
	}

	/**
	 * Mildert einen AI-Wert ({@code aiValue}, 0..1) so, dass er vom
	 * vorgegebenen {@code baseline} nur um den konfigurierten Prozentsatz
	 * {@link #aiDiscretion} abweichen darf. Im FIXED-Modus oder ohne
	 * Ermessen gilt nur {@code baseline}.
	 */
	public double applyAiDiscretion(double baseline, double aiValue) {
		// Example for RANGE with discretion 50: baseline 0.4, aiValue 0.8 gives 0.4 + 0.4 * 0.5 =
		// 0.6.
		if (this.mode == PenaltyMode.FIXED || this.aiDiscretion <= 0) return clamp01(baseline);
		double factor = this.aiDiscretion / 100.0;
		double delta = clamp01(aiValue) - clamp01(baseline);
		return clamp01(clamp01(baseline) + delta * factor);
	}

	private static double clamp01(double v) {
		// NaN would pass through Math.max/min unchanged, so it is mapped to 0 explicitly.
		if (Double.isNaN(v)) return 0.0;
		return Math.max(0.0, Math.min(1.0, v));
	}

	/** Liefert eine tiefe Kopie. */
	public CityPenalty copy() {
		CityPenalty c = new CityPenalty();
		c.mode = this.mode;
		c.allowsPrison = this.allowsPrison;
		c.minPrisonDays = this.minPrisonDays;
		c.maxPrisonDays = this.maxPrisonDays;
		c.allowsFine = this.allowsFine;
		c.minFine = this.minFine;
		c.maxFine = this.maxFine;
		c.allowsDeath = this.allowsDeath;
		c.aiDiscretion = this.aiDiscretion;
		c.baseConvictionChance = this.baseConvictionChance;
		return c;
	}

	// --- NBT-Serialisierung ---

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putInt("Mode", this.mode.ordinal());
		tag.putBoolean("Prison", this.allowsPrison);
		tag.putInt("MinPrison", this.minPrisonDays);
		tag.putInt("MaxPrison", this.maxPrisonDays);
		tag.putBoolean("Fine", this.allowsFine);
		tag.putLong("MinFine", this.minFine);
		tag.putLong("MaxFine", this.maxFine);
		tag.putBoolean("Death", this.allowsDeath);
		tag.putInt("AiDiscretion", this.aiDiscretion);
		tag.putFloat("BaseConviction", this.baseConvictionChance);
		return tag;
	}

	public static CityPenalty load(CompoundTag tag) {
		CityPenalty p = new CityPenalty();
		if (tag == null) return p;
		// A missing "Mode" reads as 0, which is FIXED, not the field default RANGE.
		p.mode = PenaltyMode.byOrdinal(tag.getInt("Mode"));
		// Missing flags read as false, so a partial tag loses the default allowsPrison of true.
		p.allowsPrison = tag.getBoolean("Prison");
		// Loaded values are clamped the same way as the setters, keeping min <= max even for
		// hand-edited tags.
		p.minPrisonDays = Math.max(0, tag.getInt("MinPrison"));
		p.maxPrisonDays = Math.max(p.minPrisonDays, tag.getInt("MaxPrison"));
		p.allowsFine = tag.getBoolean("Fine");
		p.minFine = Math.max(0L, tag.getLong("MinFine"));
		p.maxFine = Math.max(p.minFine, tag.getLong("MaxFine"));
		p.allowsDeath = tag.getBoolean("Death");
		// Discretion and conviction chance are read only when present, so older data keeps 50 and
		// 0.68.
		if (tag.contains("AiDiscretion")) p.setAiDiscretion(tag.getInt("AiDiscretion"));
		if (tag.contains("BaseConviction")) p.setBaseConvictionChance(tag.getFloat("BaseConviction"));
		return p;
	}
}
