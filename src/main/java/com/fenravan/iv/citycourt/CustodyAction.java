package com.fenravan.iv.citycourt;

/**
 * Massnahmen, die gegenueber einem Festgehaltenen ergriffen werden koennen.
 * Ob eine Massnahme zulaessig ist, haengt von
 * {@link CityLawParagraph#getProcedureMode()} und {@link CityPenalty} ab.
 */
public enum CustodyAction {
	/** An ein Verfahren uebergeben. */
	TO_TRIAL,
	/** Sofort inhaftieren - braucht allowsPrison + Schnellverfahren. */
	IMPRISON_NOW,
	/** Sofort Geldstrafe verhaengen - braucht allowsFine + Schnellverfahren. */
	FINE_NOW,
	/** Sofort hinrichten - braucht allowsDeath + Schnellverfahren. */
	EXECUTE_NOW,
	/** Freilassen. */
	RELEASE,
	/** Urteil bestaetigen. */
	CONFIRM_VERDICT,
	/** Begnadigen. */
	PARDON;

	/**
	 * Unknown ordinals fall back to RELEASE, the action that imposes nothing.
	 */
	public static CustodyAction byOrdinal(int ordinal) {
		CustodyAction[] v = values();
		return ordinal >= 0 && ordinal < v.length ? v[ordinal] : RELEASE;
	}

	/** true falls diese Massnahme fuer den Paragraphen und das Strafmass erlaubt ist:
	 * <ul>
	 * <li>{@link #RELEASE}, {@link #CONFIRM_VERDICT} und {@link #PARDON} immer.</li>
	 * <li>{@link #TO_TRIAL} wenn die Verfahrensart eine Verhandlung zulaesst.</li>
	 * <li>{@link #IMPRISON_NOW}/{@link #FINE_NOW}/{@link #EXECUTE_NOW} wenn ein Schnellverfahren
	 * erlaubt ist und das Strafmass die jeweilige Strafe vorsieht.</li>
	 * </ul>
	 * Ohne Paragraph gilt {@link ProcedureMode#TRIAL_REQUIRED}. */
	public boolean isAllowed(CityLawParagraph paragraph, CityPenalty penalty) {
		// These three actions never depend on the procedure mode or the penalty.
		if (this == RELEASE || this == CONFIRM_VERDICT || this == PARDON) return true;
		// Without a paragraph only a trial is possible, since TRIAL_REQUIRED allows no summary
		// action.
		ProcedureMode mode = paragraph != null ? paragraph.getProcedureMode() : ProcedureMode.TRIAL_REQUIRED;
		if (this == TO_TRIAL) return mode.allowsTrial();
		// Every summary action needs a penalty; a null penalty forbids all of them.
		if (!mode.allowsSummary() || penalty == null) return false;
		return switch (this) {
			case IMPRISON_NOW -> penalty.allowsPrison();
			case FINE_NOW -> penalty.allowsFine();
			case EXECUTE_NOW -> penalty.allowsDeath();
			default -> false;
		};
	}
}
