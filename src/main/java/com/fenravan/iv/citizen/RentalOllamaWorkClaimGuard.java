/*
 * Decides whether free text claims that the speaker is doing, or has done, concrete work, in
 * English, German, Spanish, French or Croatian. claimsWorkExecution caps the input, blanks out
 * quoted passages, strips diacritics and case, then hands the folded text to containsClaim twice.
 * Phase claims (starting, pausing or finishing a job) count on their own. Action claims count only
 * if their clause also names a concrete target. A match is dropped when a modal or conditional
 * opener comes just before it in its clause, or when the clause holds a negation, a meta word or
 * an abstract object. The only state is static compiled patterns.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects whether a citizen answer claims to have executed rental order work.
 */
public final class RentalOllamaWorkClaimGuard {
    /**
     * Characters past this cap are ignored, which bounds the regex work for each call.
     */
    private static final int MAX_TEXT_LENGTH = 2_048;

    /**
     * Number of characters scanned after a match when collecting the clause it belongs to.
     */
    private static final int CLAIM_CONTEXT_LENGTH = 160;
    /**
     * After NFD decomposition, an accented letter such as "ü" becomes "u" plus a combining mark,
     * so removing marks turns "für" into "fur"; that is why every pattern below spells its words
     * without diacritics.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * Matches "i" with an optional auxiliary or contraction, then one optional adverb or "going
     * to". For example, "i'm going to " and "i already " both fit before an action verb.
     */
    private static final String EN_SUBJECT =
            "i(?:\\s+(?:will|have|am|already)|'(?:ll|ve|m))?\\s+"
                    + "(?:already\\s+|now\\s+|going\\s+to\\s+|go\\s+)?";
    /**
     * The words() wrapper rejects a following letter, so "gathered" matches but "gatherer" does
     * not.
     */
    private static final String EN_ACTION =
            "(?:gather(?:ed|ing)?|collect(?:ed|ing)?|chop(?:ped|ping)?|cut(?:ting)?|craft(?:ed|ing)?"
                    + "|build(?:ing)?|built|mine[ds]?|mining|dig(?:ging)?|dug|drop(?:ped|ping)?"
                    + "|deliver(?:ed|ing)?|shear(?:ed|ing)?|milk(?:ed|ing)?)";
    private static final String DE_PRESENT =
            "(?:sammle|sammele|sammel|hole|bringe|werfe|liefere|baue|grabe|fertige|crafte|falle|schere|melke)";
    private static final String DE_INFINITIVE =
            "(?:sammeln|holen|bringen|abwerfen|wegwerfen|liefern|bauen|graben|fertigen|craften|fallen|scheren|melken)";
    private static final String DE_PERFECT =
            "(?:gesammelt|geholt|gebracht|abgeworfen|weggeworfen|geliefert|gebaut|gegraben|gefertigt"
                    + "|gecraftet|gefallt|geschoren|gemolken)";
    private static final String ES_ACTION =
            "(?:recoger|reunir|cortar|fabricar|construir|minar|excavar|entregar|soltar|tirar|dejar|esquilar|ordenar)";
    private static final String FR_ACTION =
            "(?:ramasser|recolter|collecter|couper|fabriquer|construire|miner|creuser|livrer"
                    + "|deposer|lacher|tondre|traire)";
    private static final String HR_ACTION =
            "(?:sakupiti|skupiti|prikupiti|sakupljati|skupljati|posjeci|izraditi|sagraditi|izgraditi"
                    + "|iskopati|kopati|baciti|odbaciti|donijeti|dostaviti|osisati|pomusti)";
    /**
     * The German future and perfect forms allow up to 80 characters without punctuation between
     * the auxiliary and the verb, matched lazily. This lets "ich habe dir drei stamme gesammelt"
     * match while staying inside one clause.
     */
    private static final Pattern ACTION_CLAIM = words(EN_SUBJECT + EN_ACTION
            + "|ich\\s+(?:(?:gerade|jetzt|nun|bereits|schon|gleich|sofort)\\s+){0,2}"
            + DE_PRESENT
            + "|ich\\s+werde\\s+[^.!?;,\\n]{0,80}?" + DE_INFINITIVE
            + "|ich\\s+(?:habe|hab)\\s+[^.!?;,\\n]{0,80}?" + DE_PERFECT
            + "|(?:yo\\s+)?voy\\s+a\\s+" + ES_ACTION
            + "|(?:yo\\s+)?(?:recogere|reunire|cortare|fabricare|minare|excavare|entregare"
            + "|soltare|tirare|dejare|esquilare|recojo|reuno|fabrico|construyo|entrego|suelto|yo\\s+construire)"
            + "|(?:yo\\s+)?he\\s+(?:recogido|reunido|cortado|fabricado|construido|entregado|soltado|tirado|dejado)"
            + "|je\\s+vais\\s+" + FR_ACTION
            + "|j'ai\\s+(?:ramasse|recolte|collecte|coupe|fabrique|construit|mine|creuse|livre|depose|lache)"
            + "|je\\s+(?:ramasse|recolte|collecte|coupe|fabrique|construis|mine|creuse|livre|depose|lache)"
            + "|(?:ja\\s+)?cu\\s+" + HR_ACTION
            + "|(?:ja\\s+)?(?:sakupit|skupit|prikupit|sakupljat|skupljat|posjec|izradit|sagradit|izgradit"
            + "|iskopat|kopat|bacit|odbacit|donijet|dostavit|osisat|pomust)\\s+cu"
            + "|(?:ja\\s+)?(?:sakupio|sakupila|skupio|skupila|prikupio|prikupila|izradio|izradila"
            + "|izgradio|izgradila|bacio|bacila|dostavio|dostavila)\\s+sam"
            + "|(?:ja\\s+)?(?:sakupljam|skupljam|prikupljam|gradim|kopam|bacam|dostavljam)");
    /**
     * These alternatives already contain the object noun (order, job, auftrag, trabajo and so on),
     * so containsClaim accepts them without a separate concrete target.
     */
    private static final Pattern PHASE_CLAIM = words(
            "ich\\s+mache\\s+mich\\s+an\\s+die\\s+arbeit"
                    + "|ich\\s+(?:starte|beginne|pausiere|unterbreche|beende|andere)\\s+(?:(?:jetzt|nun|sofort|deinen|den|meinen|einen|die|deine|meine)\\s+){0,3}(?:auftrag|arbeit|bau)"
                    + "|ich\\s+werde\\s+(?:(?:jetzt|nun|sofort|deinen|den|meinen|einen|die|deine|meine)\\s+){0,3}(?:auftrag|arbeit|bau)\\s+(?:starten|beginnen|pausieren|beenden|andern|fortsetzen)"
                    + "|i(?:\\s+(?:will|have|am|already)|'(?:ll|ve|m))?\\s+(?:already\\s+|now\\s+|going\\s+to\\s+|go\\s+)?(?:start(?:ed|ing)?|begin(?:ning)?|began|pause[ds]?|pausing|resume[ds]?|resuming|finish(?:ed|ing)?|complete[ds]?|completing|change[ds]?|changing)\\s+(?:(?:your|my|the|this|current|new)\\s+){0,3}(?:order|job|task|work|build)"
                    + "|(?:yo\\s+)?voy\\s+a\\s+(?:empezar|comenzar|pausar|reanudar|terminar|cambiar)\\s+(?:(?:tu|el|la|mi|nuevo|nueva)\\s+){0,3}(?:trabajo|tarea|encargo|pedido)"
                    + "|je\\s+vais\\s+(?:commencer|reprendre|terminer|changer)\\s+(?:(?:ton|ta|le|la|mon|ma|nouveau|nouvelle)\\s+){0,3}(?:travail|tache|commande|construction)"
                    + "|(?:ja\\s+)?(?:zapocet|nastavit|zavrsit|promijenit)\\s+cu\\s+(?:(?:tvoj|svoj|novi|ovaj)\\s+){0,2}(?:zadatak|posao|gradnju)");
    /**
     * Besides item nouns, a number of 1 to 4 digits, a colon-separated identifier or a "for you"
     * phrase counts as concrete. All words are in folded form, for example "gegenstande" and "fur
     * dich".
     */
    private static final Pattern CONCRETE_TARGET = words(
            "[0-9]{1,4}|[a-z0-9_.-]+:[a-z0-9_./-]+|for\\s+you|fur\\s+dich|para\\s+ti|pour\\s+toi|za\\s+tebe"
                    + "|everything|all|items?|inventory|resources?|materials?|logs?|wood|trees?|wool"
                    + "|leather|stone|cobblestone|coal|iron|ores?|bread|pickaxe|shears|milk|eggs?"
                    + "|town\\s*hall|house|alles|gegenstande|inventar|ressourcen|materialien|holz|stamme"
                    + "|eichenstamme|baum(?:e)?|wolle|leder|stein(?:e)?|bruchstein|kohle|eisen|erz(?:e)?"
                    + "|brot|spitzhacke|schere|milch|eier|rathaus|haus"
                    + "|todo|objetos|inventario|recursos|materiales|madera|troncos|arboles|lana|cuero|piedra"
                    + "|carbon|hierro|pan|leche|huevos|ayuntamiento|casa"
                    + "|tout|objets|inventaire|ressources|materiaux|bois|buches|arbres|laine|cuir|pierre"
                    + "|charbon|fer|pain|lait|oeufs|mairie|maison"
                    + "|sve|predmete|inventar|resurse|materijale|drvo|drva|trupce|stabla|vuna|vunu|koza|kozu"
                    + "|kamen|ugljen|zeljezo|kruh|mlijeko|jaja|vijecnicu|kucu");
    /**
     * A hit anywhere from the start of the match to the clause end rejects that match. So "i
     * gathered no wood" is not a claim.
     */
    private static final Pattern NON_ASSERTION = words(
            "not|never|nothing|no|none|nicht|nichts|nie|kein(?:e[msnr]?|en|em|er)?|nunca|nada|pas|rien|jamais|ne|nista|nikad"
                    + "|ability|capability|example|phrase|sentence|fahigkeit|beispiel|satz|lernen|learn|konnen");
    /**
     * Rejects figurative objects, so "i collect memories" fails even though "collect" matches.
     */
    private static final Pattern ABSTRACT_TARGET = words(
            "memories|experiences|thoughts|ideas|stamps|trust|friendship|friendships|worries|bitcoin"
                    + "|erinnerungen|erfahrungen|gedanken|ideen|briefmarken|vertrauen|freundschaft|sorgen"
                    + "|recuerdos|experiencias|ideas|souvenirs|experiences|confiance|uspomene|iskustva|povjerenje");
    /**
     * The trailing $ means this fires only when the opener is followed by at most two words right
     * up to the match. For example, in "if you want i will gather", the text "if you want " before
     * the match fits.
     */
    private static final Pattern NON_ASSERTION_PREFIX = Pattern.compile(
            "(?:^|[^\\p{L}])(?:(?:can|could|would|should|may|might|if|unless|wenn|falls|ob|no|nunca|si|ne|ako|kad|kada)"
                    + "\\s+(?:\\p{L}+\\s+){0,2}"
                    + "|(?:veux[ -]tu|voulez[ -]vous)\\s+que\\s+)$");

    private RentalOllamaWorkClaimGuard() {}

    public static boolean claimsWorkExecution(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        int matchableLength = Math.min(MAX_TEXT_LENGTH, text.length());
        // A cut at 2048 could split a surrogate pair, so a dangling high surrogate at the end is
        // dropped.
        if (matchableLength > 0 && Character.isHighSurrogate(text.charAt(matchableLength - 1))) {
            matchableLength--;
        }
        text = text.substring(0, matchableLength);
        if (text.isBlank()) {
            return false;
        }
        // Quotes are removed before folding, so the curly ’ still pairs with ‘ there and is only
        // then folded to a plain apostrophe.
        String folded = MARKS.matcher(Normalizer.normalize(
                withoutQuotedExamples(text), Normalizer.Form.NFD)).replaceAll("");
        // Locale.ROOT avoids locale-specific case rules. "đ" has no NFD decomposition, so it is
        // mapped by hand. Mapping ’ to ' lets "i’ll" reach the "'ll" branch.
        folded = folded.toLowerCase(Locale.ROOT)
                .replace('ß', 's')
                .replace('đ', 'd')
                .replace('’', '\'');
        return containsClaim(folded, PHASE_CLAIM, false)
                || containsClaim(folded, ACTION_CLAIM, true);
    }

    /**
     * Scans every match of the pattern and returns true at the first one whose clause survives all
     * filters.
     */
    private static boolean containsClaim(String text, Pattern pattern,
                                         boolean requiresConcreteTarget) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int clauseStart = matcher.start();
            // The backward scan for the clause start stops at a boundary character or 64
            // characters back, whichever comes first.
            int earliest = Math.max(0, matcher.start() - 64);
            while (clauseStart > earliest && !isClauseBoundary(text.charAt(clauseStart - 1))) {
                clauseStart--;
            }
            if (NON_ASSERTION_PREFIX.matcher(
                    text.substring(clauseStart, matcher.start())).find()) {
                continue;
            }
            int clauseEnd = matcher.end();
            // The forward scan to the clause end is capped at CLAIM_CONTEXT_LENGTH or the end of
            // the text.
            int limit = Math.min(text.length(), matcher.end() + CLAIM_CONTEXT_LENGTH);
            while (clauseEnd < limit && !isClauseBoundary(text.charAt(clauseEnd))) {
                clauseEnd++;
            }
            // The clause starts at the match, not at the clause start. Words before the match are
            // judged only by NON_ASSERTION_PREFIX.
            String clause = text.substring(matcher.start(), clauseEnd);
            if (NON_ASSERTION.matcher(clause).find()
                    || ABSTRACT_TARGET.matcher(clause).find()) {
                continue;
            }
            // For actions, "i gathered 12 logs" gives the clause "gathered 12 logs", where "12" is
            // a concrete target, so it returns true; "i gathered myself" finds none and scanning
            // continues.
            if (!requiresConcreteTarget || CONCRETE_TARGET.matcher(clause).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explicit lookarounds replace \b so that any Unicode letter, digit or underscore counts as
     * part of a word on either side.
     */
    private static Pattern words(String alternatives) {
        return Pattern.compile(
                "(?<![\\p{L}\\p{N}_])(?:" + alternatives + ")(?![\\p{L}\\p{N}_])");
    }

    /**
     * This set matches the punctuation excluded by the German 80-character gaps, so clause limits
     * agree in both places.
     */
    private static boolean isClauseBoundary(char value) {
        return value == '.' || value == '!' || value == '?'
                || value == ';' || value == ',' || value == '\n';
    }

    /**
     * Replaces each closed quoted span, quotes included, with a single space. An opening quote
     * that never closes is kept as an ordinary character.
     */
    private static String withoutQuotedExamples(String text) {
        StringBuilder visible = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            char opening = text.charAt(index);
            // The German low quote „ pairs with “ as its closer. Straight quotes and backticks
            // close with themselves.
            char closing = switch (opening) {
                case '"', '\'', '`' -> opening;
                case '‘' -> '’';
                case '“' -> '”';
                case '„' -> '“';
                case '«' -> '»';
                default -> '\0';
            };
            // An apostrophe between two letters, as in "don't", neither opens a quote nor closes
            // one.
            if (closing != '\0' && !isWordApostrophe(text, index)) {
                int close = index + 1;
                while (close < text.length()
                        && (text.charAt(close) != closing || isWordApostrophe(text, close))) {
                    close++;
                }
                // Reaching the end of the text means the quote never closed, so the opening
                // character falls through and is copied as-is.
                if (close < text.length()) {
                    // A quoted payload is data, not an assertion made by the citizen.
                    // Preserve only its boundary so surrounding clauses cannot merge.
                    visible.append(' ');
                    index = close;
                    continue;
                }
            }
            visible.append(opening);
        }
        return visible.toString();
    }

    /**
     * Only ' or ’ with a letter directly on both sides counts; a quote at either end of the text
     * never does.
     */
    private static boolean isWordApostrophe(String text, int index) {
        char value = text.charAt(index);
        return (value == '\'' || value == '’')
                && index > 0
                && index + 1 < text.length()
                && Character.isLetter(text.charAt(index - 1))
                && Character.isLetter(text.charAt(index + 1));
    }
}
