package com.fenravan.iv.client.voice;

import java.util.Locale;

/**
 * Rules for letting the local model tidy up a speech-to-text transcript: only short, non-empty
 * transcripts are sent, the model is told to fix recognition errors and nothing else, and its
 * answer is used only when it still looks like the same sentence; otherwise the raw transcript
 * stands.
 */
final class VoiceTranscriptCorrectionPolicy {
    /** Longer transcripts are used as recognised; correcting them would take too long. */
    private static final int MAX_CHARS = 400;

    private VoiceTranscriptCorrectionPolicy() {}

    static boolean canRequest(String rawTranscript) {
        // Null, blank or longer-than-400-character transcripts are never sent.
        return rawTranscript != null && !rawTranscript.isBlank() && rawTranscript.length() <= MAX_CHARS;
    }

    static String systemPrompt(String languageCode) {
        // Any code starting with "de" (de, de_de, DE-AT) gets the German prompt; every other code
        // gets English.
        boolean german = languageCode != null && languageCode.toLowerCase(Locale.ROOT).startsWith("de");
        return german
                ? "Du korrigierst Spracherkennungs-Fehler in einem kurzen Satz eines Minecraft-Spielers. "
                  + "Korrigiere nur falsch erkannte Woerter, Gross-/Kleinschreibung und Satzzeichen. "
                  + "Aendere weder Sinn noch Wortwahl. Antworte nur mit dem korrigierten Satz."
                : "You fix speech-recognition errors in a short sentence spoken by a Minecraft player. "
                  + "Correct only misheard words, capitalisation and punctuation. "
                  + "Do not change the meaning or wording. Reply with the corrected sentence only.";
    }

    static String whisperPrompt(String rawTranscript, String languageCode) {
        // A null language becomes "en". rawTranscript must be non-null.
        return "[" + (languageCode == null ? "en" : languageCode) + "] " + rawTranscript.strip();
    }

    /**
     * The model's sentence when it is a single line of similar length without quotes or
     * commentary, else the raw transcript.
     */
    static String validateOrRaw(String rawTranscript, String modelOutput, String languageCode) {
        if (modelOutput == null) return rawTranscript;
        String out = modelOutput.strip();
        // Exactly one pair of surrounding quotes is removed. The length check keeps a lone quote
        // character from being cut.
        if (out.length() >= 2 && out.startsWith("\"") && out.endsWith("\"")) out = out.substring(1, out.length() - 1).strip();
        String raw = rawTranscript.strip();
        // For a 40-character transcript, output between 20 and 100 characters is accepted.
        // Rejections return the transcript unstripped.
        if (out.isEmpty() || out.contains("\n") || out.length() > raw.length() * 2 + 20 || out.length() < raw.length() / 2) {
            return rawTranscript;
        }
        String lower = out.toLowerCase(Locale.ROOT);
        // An answer that opens with a preamble in English or German counts as commentary, not the
        // sentence.
        if (lower.startsWith("corrected") || lower.startsWith("korrigiert") || lower.startsWith("here is") || lower.startsWith("hier ist")) {
            return rawTranscript;
        }
        return out;
    }
}
