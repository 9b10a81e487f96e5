/*
 * Handles a tutorial voice request on the server thread and drops it unless the sender is a
 * ServerPlayer. A stop request only writes a debug log. A play request resolves the text on the
 * server and speaks it to that same player through CitizenSpeechSystem. Only tutorial id 0 has
 * text: it is rendered for the player, and any other id ends in a warning.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.intro.IntroSceneManager;
import com.fenravan.iv.net.c2s.TutorialVoicePlayC2S;
import com.fenravan.iv.tts.CitizenSpeechSystem;

import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for TutorialVoicePlayC2S packets.
 * Resolves the tutorial text on the server and speaks it to the requesting player.
 */
public class TutorialVoicePlayC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TutorialVoicePlayC2SHandler.class);

    public static void handle(TutorialVoicePlayC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player pRaw = ctx.player();
            if (!(pRaw instanceof ServerPlayer sp)) return;
            
            if (!packet.play()) {
                // Stop requests are only logged
                LOGGER.debug("Tutorial voice stop requested by {} (clip {})", sp.getName().getString(), packet.tutorialId());
                return;
            }

            // Server-authoritative tutorial lookup
            String text = resolveTutorialText(packet.tutorialId(), sp);
            
            if (text != null && !text.isEmpty()) {
                // The speaker name comes from the id, and the player is passed both as listener
                // and as the last argument.
                CitizenSpeechSystem.speakToPlayer(sp, speakerName(packet.tutorialId()), text, sp);
            } else {
                LOGGER.warn("Unknown tutorial voice id {} requested by {}", packet.tutorialId(), sp.getName().getString());
            }
        });
    }

    /**
     * Only id 0 reaches this call with text, since resolveTutorialText returns null for every
     * other id, so the "Tutorial" branch is not reached from handle.
     */
    private static String speakerName(int tutorialId) {
        return switch (tutorialId) {
            case 0 -> "Albert";
            default -> "Tutorial";
        };
    }

    private static String resolveTutorialText(int tutorialId, ServerPlayer player) {
        if (tutorialId == 0) {
            try {
                return IntroSceneManager.renderDefaultIntroStoryFor(player);
            } catch (Throwable t) {
                // Catching Throwable means any failure while rendering the intro still produces
                // spoken text, taken from the server's Language table.
                return Language.getInstance().getOrDefault("intelligentvillagers.tutorial.voice.albert_fallback");
            }
        }
        return null;
    }
}
