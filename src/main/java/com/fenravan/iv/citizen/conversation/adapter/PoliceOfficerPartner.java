/*
 * Presents a police officer entity as a conversation partner that answers from fixed text instead
 * of forwarding messages. Starting a conversation speaks a greeting, and each later message gets
 * one fixed reply. Both are chosen by ConfirmationMatcher.detectLanguage and spoken with the
 * officer as speaker through CitizenSpeechSystem.speakToPlayer.
 */
package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.conversation.ConfirmationMatcher;
import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps a {@link PoliceOfficerEntity} as a
 * {@link ConversationPartner}. Officers greet with a canned localized line
 * in {@link #onStartConversation} and answer every message in
 * {@link #dispatch} with a canned localized reply, both spoken via
 * {@link CitizenSpeechSystem#speakToPlayer}. No Ollama routing.
 */
public final class PoliceOfficerPartner implements ConversationPartner {

    private final PoliceOfficerEntity officer;

    public PoliceOfficerPartner(PoliceOfficerEntity officer) {
        this.officer = officer;
    }

    @Override public UUID getPartnerKey() { return officer.getUUID(); }
    @Override public int getEntityIdOrMinusOne() { return officer.getId(); }
    @Override public Vec3 getPosition() { return officer.position(); }
    @Override public String getDisplayName() {
        String n = officer.getOfficerName();
        // Null or empty names fall back to "Officer" for display only; the greeting takes
        // getOfficerName directly and skips this fallback.
        return (n == null || n.isEmpty()) ? "Officer" : n;
    }
    @Override public String getIconPrefix() { return "\uD83D\uDC6E"; }
    @Override public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // Valid while the officer is alive, not removed, and still the instance the level returns
        // for its numeric id.
        return officer.isAlive()
                && !officer.isRemoved()
                && level.getEntity(officer.getId()) == officer;
    }

    /** Canned localized greeting. */
    @Override
    public void onStartConversation(ServerPlayer player) {
        // The greeting embeds the officer's name, so a player detected as "de" hears "Hallo, ich
        // bin Officer " followed by that name.
        String greeting = greetingFor(player, officer.getOfficerName());
        CitizenSpeechSystem.speakToPlayer(officer, officer.getOfficerName(), greeting, player);
    }

    /** Canned localized reply (no Ollama). */
    @Override
    public void dispatch(ServerPlayer player, String message) {
        // The message text is never read; the reply depends only on the detected language.
        String response = replyFor(player);
        CitizenSpeechSystem.speakToPlayer(officer, officer.getOfficerName(), response, player);
    }

    private static String greetingFor(ServerPlayer player, String name) {
        // Four codes have translations: fr, de, es and hr. Other codes fall to the English
        // default.
        return switch (ConfirmationMatcher.detectLanguage(player)) {
            case "fr" -> "Bonjour, je suis l'Officier " + name + ". Comment puis-je t'aider?";
            case "de" -> "Hallo, ich bin Officer " + name + ". Wie kann ich dir helfen?";
            case "es" -> "Hola, soy el Oficial " + name + ". ¿En qué puedo ayudarte?";
            case "hr" -> "Bok, ja sam Officer " + name + ". Kako ti mogu pomoći?";
            default   -> "Hello, I am Officer " + name + ". How can I help you?";
        };
    }

    private static String replyFor(ServerPlayer player) {
        // Uses the same language codes as greetingFor, so a given detection result picks the same
        // language for greeting and reply.
        return switch (ConfirmationMatcher.detectLanguage(player)) {
            case "fr" -> "Compris. Si tu vois quelque chose de suspect, fais-le-moi savoir.";
            case "de" -> "Verstanden. Wenn du etwas Verdächtiges siehst, melde es mir.";
            case "es" -> "Entendido. Si ves algo sospechoso, házmelo saber.";
            case "hr" -> "Razumijem. Ako vidiš nešto sumnjivo, javi mi.";
            default   -> "Understood. If you see anything suspicious, let me know.";
        };
    }
}
