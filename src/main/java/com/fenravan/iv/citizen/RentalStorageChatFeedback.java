/*
 * Builds the chat reply for each outcome of the shared storage command in German, French, Spanish,
 * Croatian or English. text turns the caller's language code into one of five short codes, picks
 * that language's template for the key, and fills in the arguments with String.format. Any
 * unrecognised or null code falls back to English.
 */
package com.fenravan.iv.citizen;

import java.util.Locale;

/**
 * Localized chat replies for the shared storage command.
 */
public final class RentalStorageChatFeedback {
	/**
	 * Every language method switches over all keys without a default, so adding a key requires a
	 * case in each of them before the code compiles.
	 */
	public enum Key {
		ASSIGNED,
		UNASSIGNED,
		NO_NEARBY,
		LOOK_AT_STORAGE,
		ASSIGN_FAILED,
		STATUS_NONE,
		STATUS_AT
	}

	private RentalStorageChatFeedback() {
	}

	/**
	 * Returns the message for the given key in the given language,
	 * formatted with the arguments.
	 */
	public static String text(String languageCode, Key key, Object... args) {
		// Example: "fr_ca" and "FR" both normalise to "fr" and select the French template; "it_it"
		// falls to English.
		String template = switch (normalizeLanguage(languageCode)) {
			case "de" -> german(key);
			case "fr" -> french(key);
			case "es" -> spanish(key);
			case "hr" -> croatian(key);
			default -> english(key);
		};
		// ASSIGNED and STATUS_AT hold one %s and need one argument; the other templates have no
		// placeholder, so extra arguments are ignored. Locale.ROOT keeps number formatting the
		// same whatever the server locale is.
		return String.format(java.util.Locale.ROOT, template, args);
	}

	/**
	 * Unlike English, the German NO_NEARBY and ASSIGN_FAILED texts repeat the 64-block and 5-block
	 * limits as literal numbers, so changing a limit means editing every language.
	 */
	private static String german(Key key) {
		return switch (key) {
			case ASSIGNED ->
				"Alles klar. Ich nutze jetzt das gemeinsame Lager bei %s.";
			case UNASSIGNED ->
				"Alles klar. Ich nutze vorerst kein fest zugewiesenes Lager.";
			case NO_NEARBY ->
				"Ich finde innerhalb von 64 Blöcken kein registriertes Lager. Baue oder markiere zuerst eine Truhe oder ein Fass.";
			case LOOK_AT_STORAGE ->
				"Schau eine Truhe oder ein Fass innerhalb von 5 Blöcken an und sage den Befehl erneut.";
			case ASSIGN_FAILED ->
				"Dieses Lager kann ich nicht sicher zuordnen. Es muss geladen, höchstens 64 Blöcke entfernt und für dich nutzbar sein.";
			case STATUS_NONE ->
				"Mir ist derzeit kein gemeinsames Lager fest zugewiesen.";
			case STATUS_AT ->
				"Mein gemeinsames Lager ist bei %s.";
		};
	}

	private static String english(Key key) {
		return switch (key) {
			case ASSIGNED ->
				"All right. I will now use the shared storage at %s.";
			case UNASSIGNED ->
				"All right. I will not use a fixed assigned storage for now.";
			case NO_NEARBY ->
				"I cannot find registered storage within 64 blocks. Build or mark a chest or barrel first.";
			case LOOK_AT_STORAGE ->
				"Look at a chest or barrel within 5 blocks and say the command again.";
			case ASSIGN_FAILED ->
				"I cannot safely assign that storage. It must be loaded, within 64 blocks, and available to you.";
			case STATUS_NONE ->
				"I currently have no shared storage assigned.";
			case STATUS_AT ->
				"My shared storage is at %s.";
		};
	}

	private static String spanish(Key key) {
		return switch (key) {
			case ASSIGNED ->
				"De acuerdo. Ahora usaré el almacén compartido en %s.";
			case UNASSIGNED ->
				"De acuerdo. Por ahora no usaré un almacén fijo asignado.";
			case NO_NEARBY ->
				"No encuentro un almacén registrado en un radio de 64 bloques. Primero construye o marca un cofre o barril.";
			case LOOK_AT_STORAGE ->
				"Mira un cofre o barril a menos de 5 bloques y repite la orden.";
			case ASSIGN_FAILED ->
				"No puedo asignar ese almacén de forma segura. Debe estar cargado, a menos de 64 bloques y disponible para ti.";
			case STATUS_NONE ->
				"Ahora mismo no tengo un almacén compartido asignado.";
			case STATUS_AT ->
				"Mi almacén compartido está en %s.";
		};
	}

	private static String french(Key key) {
		return switch (key) {
			case ASSIGNED ->
				"D'accord. J'utiliserai désormais le stockage partagé en %s.";
			case UNASSIGNED ->
				"D'accord. Je n'utiliserai pas de stockage fixe assigné pour le moment.";
			case NO_NEARBY ->
				"Je ne trouve aucun stockage enregistré dans un rayon de 64 blocs. Construis ou marque d'abord un coffre ou un tonneau.";
			case LOOK_AT_STORAGE ->
				"Regarde un coffre ou un tonneau à moins de 5 blocs, puis répète la commande.";
			case ASSIGN_FAILED ->
				"Je ne peux pas assigner ce stockage en toute sécurité. Il doit être chargé, à moins de 64 blocs et utilisable par toi.";
			case STATUS_NONE ->
				"Aucun stockage partagé ne m'est actuellement assigné.";
			case STATUS_AT ->
				"Mon stockage partagé se trouve en %s.";
		};
	}

	private static String croatian(Key key) {
		return switch (key) {
			case ASSIGNED ->
				"U redu. Sada ću koristiti zajedničko skladište na %s.";
			case UNASSIGNED ->
				"U redu. Zasad neću koristiti dodijeljeno stalno skladište.";
			case NO_NEARBY ->
				"Ne nalazim registrirano skladište unutar 64 bloka. Najprije izgradi ili označi škrinju ili bačvu.";
			case LOOK_AT_STORAGE ->
				"Pogledaj škrinju ili bačvu unutar 5 blokova i ponovno izgovori naredbu.";
			case ASSIGN_FAILED ->
				"Ne mogu sigurno dodijeliti to skladište. Mora biti učitano, unutar 64 bloka i dostupno tebi.";
			case STATUS_NONE ->
				"Trenutačno mi nije dodijeljeno zajedničko skladište.";
			case STATUS_AT ->
				"Moje zajedničko skladište nalazi se na %s.";
		};
	}

	/**
	 * Matches by prefix after lowercasing with Locale.ROOT, so region suffixes in either case are
	 * ignored; a null code gives "en".
	 */
	private static String normalizeLanguage(String languageCode) {
		if (languageCode == null)
			return "en";
		String lower = languageCode.toLowerCase(java.util.Locale.ROOT);
		if (lower.startsWith("de"))
			return "de";
		if (lower.startsWith("fr"))
			return "fr";
		if (lower.startsWith("es"))
			return "es";
		if (lower.startsWith("hr"))
			return "hr";
		return "en";
	}
}
