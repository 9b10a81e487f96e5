/*
 * Decides whether a citizen chat line must stay conversation instead of being run as a command,
 * using small fixed lexicons over a normalized form of the text. mustRemainChat strips one leading
 * filler via stripConversationLead and normalizes the text. It keeps the line as chat on blank
 * text or a possible negation. Otherwise it removes polite prefixes via commandBody and tests the
 * rest against question, explanation and social-request patterns. Null or overlong input also
 * stays chat.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministische Trennung zwischen chatbarer Konversation und knappen
 * Autonomiebefehlen. Die Regeln sind sprachlexikon-gestützt, aber bewusst klein
 * gehalten; unsichere Grenzfälle bleiben Chat statt falsch ausgeführter Aktion.
 */
public final class RentalCitizenChatIntent {
    /**
     * Combining marks left by NFD decomposition are removed so that accented letters reduce to
     * their base letter.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * Any run of characters outside a-z and 0-9 collapses to one space, which is why the word
     * patterns below use a space or the string edge as word boundary.
     */
    private static final Pattern WORDS = Pattern.compile("[^a-z0-9]+");
    private static final String LEAD_SEPARATOR = "(?:[ \\t]+|[ \\t]*,[ \\t]*)";
    /**
     * The closing lookahead requires non-space text after the filler, so a bare "okay" or "then"
     * is left untouched; the atomic group stops backtracking into another alternative once one has
     * matched. Example: "Okay, then tell me a joke" yields "tell me a joke".
     */
    private static final Pattern CONVERSATION_LEAD = Pattern.compile(
            "(?iu)^[ \\t]*(?>" +
                    "(?:ok(?:ay)?)(?:" + LEAD_SEPARATOR + "(?:dann|then|entonces|alors|onda))?|" +
                    "alles[ \\t]+klar(?:" + LEAD_SEPARATOR + "dann)?|" +
                    "(?:all[ \\t]+right|alright)(?:" + LEAD_SEPARATOR + "then)?|" +
                    "vale(?:" + LEAD_SEPARATOR + "entonces)?|" +
                    "d['’]accord(?:" + LEAD_SEPARATOR + "alors)?|" +
                    "u[ \\t]+redu(?:" + LEAD_SEPARATOR + "onda)?|" +
                    "dann|then|entonces|alors|onda" +
                    ")(?:[ \\t]+|[ \\t]*,[ \\t]*)(?=\\S)");
    /**
     * Entries are in normalized form; "don't" normalizes to "don t" and is therefore checked
     * separately in hasPossibleNegation.
     */
    private static final Pattern NEGATION = Pattern.compile(
            "(?:^| )(?:not|never|dont|nicht|nie|kein|keine|keinen|keiner|no|nunca|non|pas|jamais|ne|" +
                    "nemoj)(?: |$)");
    private static final Pattern LIKELY_NEGATION_TYPO = Pattern.compile(
            "(?:^| )(?:nciht|nitch|nicth|nihct|nict|nich|keien|kiene|kien|keinn|keinenn|nto|nott|donot|" +
                    "dnot|nev er|nevre|nver|nucna|nmeoj)(?: |$)");
    /**
     * Anchored at the start, so it only inspects the first words of the command body after polite
     * prefixes are gone; entries are accent-free to match normalize.
     */
    private static final Pattern CHAT_START = Pattern.compile(
            "^(?:how|why|what|where|when|which|who|should|would it|could i|can i|do you|did|" +
            "have you|explain|tell me|i (?:like|love|hate|think|wonder|said|told|was|am|will)|if|imagine|" +
            "wie|warum|was|wo|wann|welche\\w*|wer|soll|sollte|erklare|erzahl|ich (?:mag|liebe|denke|frage|habe|hatte|werde|bin)|wenn|stell dir|stelle dir|" +
            "como|por que|que|donde|cuando|deberia|explica|cuentame|me gusta|" +
            "comment|pourquoi|quel\\w*|ou|quand|explique|raconte|je (?:pense|veux savoir|vais)|" +
            "kako|zasto|sto|gdje|kada|koji|objasni|reci mi|volim)(?: |$)");
    private static final Pattern EXPLANATION = Pattern.compile(
            "(?:^| )(?:explain|expliquer|erklaren|objasniti|explicar|whether|ob|whether you|how to|wie man|" +
            "comment on|wissen|to know|savoir|without|ohne|sans|sin|bez)(?: |$)");
    // Imperativ-nahe Gesprächswünsche, die denselben Verben wie eine Rohstofforder
    // ähneln, aber keine konkrete Produktion benennen („mach mich glücklich“).
    private static final Pattern SOCIAL_REQUEST = Pattern.compile(
            "(?:^| )(?:a story|a joke|advice|me laugh|me smile|me happy|mir tipps|mir einen tipp|" +
            "eine geschichte|einen witz|consejos|une histoire|un conseil|savjet|pricu)(?: |$)");
    /**
     * Accent-free normalized prefixes; longer forms such as "ich mochte dass du" come before their
     * shorter prefix "ich mochte" because the first match in a pass wins.
     */
    private static final String[] POLITE = {
            "please", "bitte", "por favor", "s il te plait", "molim te", "can you", "could you",
            "would you", "kannst du", "konntest du", "wurdest du", "puedes", "peux tu",
            "pourrais tu", "mozes li", "ich mochte dass du", "ich mochte", "ich will",
            "i want you to", "i would like you to"
    };

    private RentalCitizenChatIntent() {}

    /** Entfernt nur einen führenden Gesprächsfüller, ohne ihn als Wort zu entstellen. */
    public static String stripConversationLead(String raw) {
        if (raw == null) return "";
        // Ein Befehlselement ist deutlich kürzer. Längere Eingaben früh als Chat
        // behandeln und den teuren Regex nicht mit attackergroßen Texten belasten.
        if (raw.length() > 4096) return raw;
        Matcher lead = CONVERSATION_LEAD.matcher(raw);
        return lead.find() ? raw.substring(lead.end()) : raw;
    }

    public static boolean mustRemainChat(String raw) {
        if (raw == null || raw.length() > 4096) return true;
        raw = stripConversationLead(raw);
        String text = normalize(raw);
        if (text.isBlank()) return true;
        if (hasPossibleNegation(raw)) return true;

        String body = commandBody(text);
        return CHAT_START.matcher(body).find()
                || EXPLANATION.matcher(body).find() || SOCIAL_REQUEST.matcher(body).find();
    }

    /**
     * Findet echte Negation sowie häufige Tippfehler einer abgetrennten
     * Negationspartikel, z. B. „nciht“ statt „nicht“.
     */
    public static boolean hasPossibleNegation(String raw) {
        String text = normalize(raw);
        return NEGATION.matcher(text).find() || LIKELY_NEGATION_TYPO.matcher(text).find()
                || text.equals("don t") || text.contains("don t ");
    }

    /**
     * Runs up to five passes, each removing the first POLITE prefix followed by a space, so "bitte
     * kannst du ..." loses "bitte" and then "kannst du"; it stops as soon as a pass changes
     * nothing, and a body equal to a bare prefix stays as it is.
     */
    static String commandBody(String normalized) {
        String body = stripConversationLead(normalized);
        for (int pass = 0; pass < 5; pass++) {
            String next = body;
            for (String prefix : POLITE) {
                if (body.startsWith(prefix + " ")) {
                    next = body.substring(prefix.length() + 1);
                    break;
                }
            }
            if (body.equals(next)) break;
            body = next;
        }
        return body;
    }

    static String normalize(String raw) {
        if (raw == null) return "";
        // Lowercases with Locale.ROOT and decomposes accents; ß and đ are mapped by hand because
        // NFD does not split them into a base letter plus a mark. Example: "Érige un hôtel de
        // ville" becomes "erige un hotel de ville".
        String text = Normalizer.normalize(raw.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replace("ß", "ss")
                .replace('đ', 'd');
        return WORDS.matcher(MARKS.matcher(text).replaceAll("")).replaceAll(" ").strip();
    }
}
