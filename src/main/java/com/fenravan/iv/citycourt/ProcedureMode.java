package com.fenravan.iv.citycourt;

/**
 * Ob ein Paragraph eine Verhandlung braucht oder ein Schnellverfahren
 * erlaubt - Baustein von {@link CityLawParagraph#getProcedureMode()}.
 */
public enum ProcedureMode {
	TRIAL_REQUIRED("Nur mit Verhandlung"),
	SUMMARY_ALLOWED("Schnellverfahren erlaubt"),
	/** Nur Schnellverfahren, keine Verhandlung. */
	SUMMARY_ONLY("Nur Schnellverfahren");

	private final String displayName;

	ProcedureMode(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public boolean allowsSummary() {
		return this == SUMMARY_ALLOWED || this == SUMMARY_ONLY;
	}

	public boolean allowsTrial() {
		// SUMMARY_ALLOWED permits both paths; only SUMMARY_ONLY rules out a trial.
		return this != SUMMARY_ONLY;
	}

	public static ProcedureMode byOrdinal(int ordinal) {
		ProcedureMode[] v = values();
		// Unknown ordinals fall back to TRIAL_REQUIRED, which allows no summary action.
		return ordinal >= 0 && ordinal < v.length ? v[ordinal] : TRIAL_REQUIRED;
	}
}
