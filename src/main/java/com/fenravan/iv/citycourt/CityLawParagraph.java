package com.fenravan.iv.citycourt;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Ein einzelner Paragraph des Stadtgesetzes, speicherbar ueber NBT.
 *
 * Beschreibt Geltungsbereich, Strafmass, Verfahrensart und Schweregrad
 * eines Paragraphen.
 */
public class CityLawParagraph {

	private UUID paragraphId;
	private int paragraphNumber;
	private String title;
	private String description;
	private CityLawScope scope = CityLawScope.BOTH;
	private CityPenalty penalty = new CityPenalty();

	/** Optionales, vom NPC-Strafmass getrenntes Strafmass NUR fuer Spieler. */
	private CityPenalty playerPenaltyOverride = null;

	/**
	 * Optionale Zuordnung auf einen NPC-Straftatbestand.
	 * null = keine Zuordnung.
	 */
	private CityCourtCase.CrimeType mappedNpcCrimeType = null;

	private ProcedureMode procedureMode = ProcedureMode.TRIAL_REQUIRED;
	private boolean ownerConfirmsVerdict = false;
	private double severity = 3.5;

	public CityLawParagraph() {
		// Each new paragraph gets a random id; load replaces it when the tag carries one.
		this.paragraphId = UUID.randomUUID();
		this.paragraphNumber = 1;
		this.title = "";
		this.description = "";
	}

	public CityLawParagraph(int paragraphNumber, String title, String description) {
		this();
		this.paragraphNumber = paragraphNumber;
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
	}

	// --- Getter ---

	public UUID getParagraphId() { return this.paragraphId; }
	public int getParagraphNumber() { return this.paragraphNumber; }
	public String getTitle() { return this.title; }
	public String getDescription() { return this.description; }
	public CityLawScope getScope() { return this.scope; }
	public CityPenalty getPenalty() { return this.penalty; }

	/**
	 * Kann {@code null} sein - dann gilt fuer Spieler das gleiche allgemeine
	 * Strafmass wie fuer NPCs. Nicht {@code null} ersetzt fuer Spieler das
	 * allgemeine Strafmass.
	 */
	public CityPenalty getPlayerPenaltyOverride() { return this.playerPenaltyOverride; }

	/** Konvenienz: liefert true solange {@link #getPlayerPenaltyOverride()} nicht null ist. */
	public boolean hasPlayerPenaltyOverride() { return this.playerPenaltyOverride != null; }

	public CityCourtCase.CrimeType getMappedNpcCrimeType() { return this.mappedNpcCrimeType; }
	public ProcedureMode getProcedureMode() { return this.procedureMode; }
	public boolean ownerConfirmsVerdict() { return this.ownerConfirmsVerdict; }
	public double getSeverity() { return this.severity; }

	// --- Setter (mit Bereichsgrenzen versehen) ---

	public void setParagraphNumber(int n) { this.paragraphNumber = Math.max(1, n); }
	public void setTitle(String t) { this.title = t != null ? t : ""; }
	public void setDescription(String d) { this.description = d != null ? d : ""; }
	public void setScope(CityLawScope s) { this.scope = s != null ? s : CityLawScope.BOTH; }
	public void setPenalty(CityPenalty p) { this.penalty = p != null ? p : new CityPenalty(); }
	public void setMappedNpcCrimeType(CityCourtCase.CrimeType t) { this.mappedNpcCrimeType = t; }
	public void setProcedureMode(ProcedureMode m) { this.procedureMode = m != null ? m : ProcedureMode.TRIAL_REQUIRED; }
	public void setOwnerConfirmsVerdict(boolean b) { this.ownerConfirmsVerdict = b; }
	/**
	 * Example: 12.0 becomes 10.0 and -1.0 becomes 0.0.
	 */
	public void setSeverity(double s) { this.severity = Math.max(0.0, Math.min(10.0, s)); }
	public void setPlayerPenaltyOverride(CityPenalty p) { this.playerPenaltyOverride = p; }

	/**
	 * Aktiviert ein Spieler-Override durch Kopieren des aktuellen
	 * Basis-Strafmasses, falls noch keines existiert. Liefert das
	 * (neu oder bestehend) aktive Override.
	 */
	public CityPenalty enablePlayerPenaltyOverride() {
		if (this.playerPenaltyOverride == null) {
			// The override starts as a copy, so later edits to the base penalty no longer reach
			// players once it exists.
			this.playerPenaltyOverride = this.penalty.copy();
		}
		return this.playerPenaltyOverride;
	}

	/** Liefert das fuer eine Partei zuständige Strafmass (Override falls vorhanden, sonst Basis). */
	public CityPenalty penaltyFor(boolean playerDefendant) {
		// NPC defendants always get the base penalty; the override is read only for players.
		if (playerDefendant && this.playerPenaltyOverride != null) return this.playerPenaltyOverride;
		return this.penalty;
	}

	/** Ob dieser Paragraph ueberhaupt fuer die gegebene Partei gilt. */
	public boolean appliesTo(boolean playerDefendant) {
		return playerDefendant ? this.scope.appliesToPlayer() : this.scope.appliesToNpc();
	}

	public String getFormattedLabel() {
		return "\u00A7 " + this.paragraphNumber + " \u2013 " + this.title;
	}

	// --- NBT-Serialisierung ---

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Id", this.paragraphId);
		tag.putInt("Num", this.paragraphNumber);
		tag.putString("Title", this.title);
		tag.putString("Desc", this.description);
		tag.putInt("Scope", this.scope.ordinal());
		tag.put("Penalty", this.penalty.save());
		// The override and crime type are written only when set; load treats an absent key as
		// null.
		if (this.playerPenaltyOverride != null) {
			tag.put("PlayerPenalty", this.playerPenaltyOverride.save());
		}
		if (this.mappedNpcCrimeType != null) {
			tag.putString("NpcCrime", this.mappedNpcCrimeType.name());
		}
		tag.putInt("Procedure", this.procedureMode.ordinal());
		tag.putBoolean("OwnerConfirms", this.ownerConfirmsVerdict);
		tag.putDouble("Severity", this.severity);
		return tag;
	}

	/**
	 * A null tag yields a fresh default paragraph with a new random id, so a missing tag never
	 * leaves the caller with null.
	 */
	public static CityLawParagraph load(CompoundTag tag) {
		CityLawParagraph p = new CityLawParagraph();
		if (tag == null) return p;
		// Without a stored id the random id from the constructor stays, so old data gets a new
		// identity on every load.
		if (tag.hasUUID("Id")) p.paragraphId = tag.getUUID("Id");
		// A missing or zero "Num" reads as 0 and is raised to 1, matching setParagraphNumber's
		// lower bound.
		p.paragraphNumber = Math.max(1, tag.getInt("Num"));
		p.title = tag.getString("Title");
		p.description = tag.getString("Desc");
		// Scope and procedure are stored as ordinals, so reordering or inserting enum constants
		// changes what saved paragraphs mean; out-of-range values fall back to BOTH.
		p.scope = CityLawScope.byOrdinal(tag.getInt("Scope"));
		p.penalty = CityPenalty.load(tag.getCompound("Penalty"));
		if (tag.contains("PlayerPenalty")) {
			p.playerPenaltyOverride = CityPenalty.load(tag.getCompound("PlayerPenalty"));
		}
		// The crime type is stored by name and matched by hand, so an unknown or renamed name
		// leaves the mapping null instead of throwing as valueOf would.
		if (tag.contains("NpcCrime")) {
			String raw = tag.getString("NpcCrime");
			for (CityCourtCase.CrimeType t : CityCourtCase.CrimeType.values()) {
				if (t.name().equals(raw)) {
					p.mappedNpcCrimeType = t;
					break;
				}
			}
		}
		p.procedureMode = ProcedureMode.byOrdinal(tag.getInt("Procedure"));
		p.ownerConfirmsVerdict = tag.getBoolean("OwnerConfirms");
		// Severity is set only when present, so older data keeps the default 3.5 rather than
		// reading 0; the setter clamps it to 0..10.
		if (tag.contains("Severity")) p.setSeverity(tag.getDouble("Severity"));
		return p;
	}
}
