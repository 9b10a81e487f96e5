/*
 * Holds an NPC's five trait scores, which are meant to lie between 0 and 1, along with a
 * backstory, years of experience, a specialization, a voice name and a speech speed. Factory
 * methods build either a random profile or a fixed preset. generateSystemPrompt and getGreeting
 * turn these values into text by testing them against fixed thresholds, and the result is a chat
 * prompt or a greeting in German or English. save and load move every field to and from an NBT
 * CompoundTag under matching keys.
 */
package com.fenravan.iv.citizen.character;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;

/**
 * Character personality system for NPCs.
 * Defines personality traits, speaking style, backstory, and expertise.
 */
public class CharacterPersonality {

    // Personality traits (0.0 to 1.0)
    private float friendliness = 0.7f;
    private float professionalism = 0.8f;
    private float patience = 0.6f;
    private float humor = 0.3f;
    private float strictness = 0.5f;

    // Backstory and expertise
    private String backstory = "";
    /**
     * The prompts mention experience only above 10 years, so this default of 5 adds nothing to
     * them.
     */
    private int yearsExperience = 5;
    private String specialization = "";

    // Voice settings
    private String preferredVoice = "de_DE-thorsten-medium";
    /**
     * The setter keeps this between 0.5 and 1.5.
     */
    private float speechSpeed = 1.0f;

    /**
     * A single unseeded Random is shared by all instances, so createRandom gives different
     * profiles on each run and they cannot be reproduced.
     */
    private static final Random RANDOM = new Random();

    /**
     * A new instance keeps the field defaults, with friendliness 0.7, professionalism 0.8,
     * patience 0.6, humor 0.3, strictness 0.5 and empty backstory and specialization.
     */
    public CharacterPersonality() {
    }

    /**
     * Create a randomized personality.
     */
    public static CharacterPersonality createRandom() {
        CharacterPersonality p = new CharacterPersonality();
        // nextFloat returns a value in [0, 1), so each range is half-open at the top: friendliness
        // falls in [0.4, 0.9), and a draw of 0.5 gives 0.65.
        p.friendliness = 0.4f + RANDOM.nextFloat() * 0.5f;  // 0.4-0.9
        p.professionalism = 0.5f + RANDOM.nextFloat() * 0.4f; // 0.5-0.9
        p.patience = 0.3f + RANDOM.nextFloat() * 0.6f; // 0.3-0.9
        p.humor = RANDOM.nextFloat() * 0.5f; // 0-0.5
        p.strictness = 0.3f + RANDOM.nextFloat() * 0.5f; // 0.3-0.8
        // nextInt(20) returns 0 to 19, so the result is 1 to 20 inclusive.
        p.yearsExperience = 1 + RANDOM.nextInt(20); // 1-20 years
        // The fields are assigned directly, not through the clamping setters, and every range here
        // already lies inside the setter limits.
        p.speechSpeed = 0.9f + RANDOM.nextFloat() * 0.2f; // 0.9-1.1
        return p;
    }

    /**
     * Create a banker personality (professional, trustworthy).
     */
    public static CharacterPersonality createBanker() {
        // Traced through the text methods: friendliness 0.75 is above 0.7, so the prompt gets the
        // warm line, but it is not above 0.8, so the greeting falls to the professionalism branch,
        // where 0.9 qualifies. Strictness 0.7 is not strictly above 0.7, so no rules line is
        // added.
        CharacterPersonality p = new CharacterPersonality();
        p.friendliness = 0.75f;
        p.professionalism = 0.9f;
        p.patience = 0.7f;
        p.humor = 0.2f;
        p.strictness = 0.7f;
        p.specialization = "Banking & Finance";
        p.preferredVoice = "de_DE-thorsten-medium";
        return p;
    }

    /**
     * Create a shopkeeper personality (friendly, welcoming).
     */
    public static CharacterPersonality createShopkeeper() {
        // preferredVoice is left at its default here. Friendliness 0.9 selects the first greeting
        // branch, and humor 0.6 adds the joke line to the prompt.
        CharacterPersonality p = new CharacterPersonality();
        p.friendliness = 0.9f;
        p.professionalism = 0.5f;
        p.patience = 0.8f;
        p.humor = 0.6f;
        p.strictness = 0.3f;
        p.specialization = "Trade & Commerce";
        return p;
    }

    /**
     * Generate a system prompt for the AI based on personality.
     */
    public String generateSystemPrompt(String npcName, String npcRole, String language) {
        StringBuilder sb = new StringBuilder();

        // Only the exact string "de" selects German, so "DE", "de_DE" and null all produce the
        // English prompt; calling equals on the literal avoids a NullPointerException.
        boolean isGerman = "de".equals(language);

        if (isGerman) {
            sb.append("Du bist ").append(npcName).append(", ein ").append(npcRole)
                    .append(" in einer mittelalterlichen Fantasiewelt.\n\n");

            sb.append("PERSOENLICHKEIT:\n");
            // The comparisons are strict: friendliness of exactly 0.7, or anything from 0.4 to
            // 0.7, adds no friendliness line.
            if (friendliness > 0.7f) {
                sb.append("- Du bist sehr freundlich und warmherzig zu Kunden.\n");
            } else if (friendliness < 0.4f) {
                sb.append("- Du bist eher reserviert und geschaeftlich.\n");
            }

            if (professionalism > 0.8f) {
                sb.append("- Du sprichst sehr professionell und formell.\n");
            }

            if (patience > 0.7f) {
                sb.append("- Du bist sehr geduldig, auch bei komplizierten Fragen.\n");
            } else if (patience < 0.4f) {
                // The impatience, strictness and experience lines exist only in the German branch,
                // and the English branch checks fewer traits.
                sb.append("- Du wirst manchmal ungeduldig bei langsamen Kunden.\n");
            }

            if (humor > 0.5f) {
                sb.append("- Du machst gerne kleine Witze und Scherze.\n");
            }

            if (strictness > 0.7f) {
                sb.append("- Du nimmst Regeln und Vorschriften sehr ernst.\n");
            }

            // With exactly 10 years of experience, no line is added.
            if (yearsExperience > 10) {
                sb.append("- Mit ").append(yearsExperience).append(" Jahren Erfahrung bist du ein Experte.\n");
            }

            sb.append("\nWICHTIG:\n");
            sb.append("- Antworte IMMER auf Deutsch.\n");
            sb.append("- Halte Antworten kurz (1-3 Saetze).\n");
            sb.append("- Bleibe in deiner Rolle als ").append(npcRole).append(".\n");
            sb.append("- Du kannst Transaktionen bestaetigen wenn der Spieler Geld einzahlen oder abheben will.\n");
            sb.append("- Bei Geldtransaktionen: Frage nach dem Betrag wenn nicht genannt.\n");
            sb.append("- Benutze niemals Markdown-Formatierung.\n");

        } else {
            sb.append("You are ").append(npcName).append(", a ").append(npcRole)
                    .append(" in a medieval fantasy world.\n\n");

            sb.append("PERSONALITY:\n");
            if (friendliness > 0.7f) {
                sb.append("- You are very friendly and warm towards customers.\n");
            } else if (friendliness < 0.4f) {
                sb.append("- You are rather reserved and business-like.\n");
            }

            if (professionalism > 0.8f) {
                sb.append("- You speak very professionally and formally.\n");
            }

            if (patience > 0.7f) {
                sb.append("- You are very patient, even with complicated questions.\n");
            }

            if (humor > 0.5f) {
                sb.append("- You like to make small jokes.\n");
            }

            sb.append("\nIMPORTANT:\n");
            sb.append("- Always respond in English.\n");
            sb.append("- Keep responses short (1-3 sentences).\n");
            sb.append("- Stay in character as a ").append(npcRole).append(".\n");
            sb.append("- You can confirm transactions when the player wants to deposit or withdraw money.\n");
            sb.append("- For money transactions: Ask for the amount if not specified.\n");
            sb.append("- Never use markdown formatting.\n");
        }

        return sb.toString();
    }

    /**
     * Generate a greeting based on personality.
     */
    public String getGreeting(String npcName, String npcRole, boolean isGerman) {
        // Friendliness is checked first, so it wins even when professionalism is also high. The
        // defaults (0.7 and 0.8) reach the plain greeting, because neither value is strictly above
        // 0.8.
        if (isGerman) {
            if (friendliness > 0.8f) {
                return "Herzlich willkommen bei der Bank! Ich bin " + npcName + ", Ihr " + npcRole + ". Wie kann ich Ihnen heute helfen?";
            } else if (professionalism > 0.8f) {
                return "Guten Tag. Ich bin " + npcName + ", " + npcRole + ". Was kann ich fuer Sie tun?";
            } else {
                return "Willkommen. Ich bin " + npcName + ". Wie kann ich helfen?";
            }
        } else {
            if (friendliness > 0.8f) {
                return "Welcome to the bank! I'm " + npcName + ", your " + npcRole + ". How may I help you today?";
            } else if (professionalism > 0.8f) {
                return "Good day. I am " + npcName + ", " + npcRole + ". What can I do for you?";
            } else {
                return "Welcome. I'm " + npcName + ". How can I help?";
            }
        }
    }

    // Getters and setters
    public float getFriendliness() { return friendliness; }
    /**
     * Each trait setter clamps its input to [0, 1]: 1.3 is stored as 1.0 and -0.2 as 0.
     */
    public void setFriendliness(float f) { this.friendliness = Math.max(0, Math.min(1, f)); }

    public float getProfessionalism() { return professionalism; }
    public void setProfessionalism(float p) { this.professionalism = Math.max(0, Math.min(1, p)); }

    public float getPatience() { return patience; }
    public void setPatience(float p) { this.patience = Math.max(0, Math.min(1, p)); }

    public float getHumor() { return humor; }
    public void setHumor(float h) { this.humor = Math.max(0, Math.min(1, h)); }

    public float getStrictness() { return strictness; }
    public void setStrictness(float s) { this.strictness = Math.max(0, Math.min(1, s)); }

    public String getBackstory() { return backstory; }
    /**
     * The string setters store their values as given, with no checks.
     */
    public void setBackstory(String b) { this.backstory = b; }

    public int getYearsExperience() { return yearsExperience; }
    /**
     * Negative values become 0, and there is no upper limit.
     */
    public void setYearsExperience(int y) { this.yearsExperience = Math.max(0, y); }

    public String getSpecialization() { return specialization; }
    public void setSpecialization(String s) { this.specialization = s; }

    public String getPreferredVoice() { return preferredVoice; }
    public void setPreferredVoice(String v) { this.preferredVoice = v; }

    public float getSpeechSpeed() { return speechSpeed; }
    public void setSpeechSpeed(float s) { this.speechSpeed = Math.max(0.5f, Math.min(1.5f, s)); }

    // NBT serialization
    public CompoundTag save() {
        // These keys must match the ones load reads, or the values will not round-trip.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("friendliness", friendliness);
        tag.putFloat("professionalism", professionalism);
        tag.putFloat("patience", patience);
        tag.putFloat("humor", humor);
        tag.putFloat("strictness", strictness);
        tag.putString("backstory", backstory);
        tag.putInt("yearsExperience", yearsExperience);
        tag.putString("specialization", specialization);
        tag.putString("preferredVoice", preferredVoice);
        tag.putFloat("speechSpeed", speechSpeed);
        return tag;
    }

    /**
     * Each field is read only if its key is present, so missing keys keep the current values.
     * Loaded values bypass the setters' clamping.
     */
    public void load(CompoundTag tag) {
        if (tag.contains("friendliness")) friendliness = tag.getFloat("friendliness");
        if (tag.contains("professionalism")) professionalism = tag.getFloat("professionalism");
        if (tag.contains("patience")) patience = tag.getFloat("patience");
        if (tag.contains("humor")) humor = tag.getFloat("humor");
        if (tag.contains("strictness")) strictness = tag.getFloat("strictness");
        if (tag.contains("backstory")) backstory = tag.getString("backstory");
        if (tag.contains("yearsExperience")) yearsExperience = tag.getInt("yearsExperience");
        if (tag.contains("specialization")) specialization = tag.getString("specialization");
        if (tag.contains("preferredVoice")) preferredVoice = tag.getString("preferredVoice");
        if (tag.contains("speechSpeed")) speechSpeed = tag.getFloat("speechSpeed");
    }
}
