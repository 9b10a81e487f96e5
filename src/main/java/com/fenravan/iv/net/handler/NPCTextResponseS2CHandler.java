/*
 * Client handler that shows an NPC's AI text reply, then may speak it locally. The reply goes to
 * an open CitizenScreen or RentalCitizenUIScreen if that screen belongs to the same entity id.
 * Otherwise it appears as a system chat message. When the display mode is "chat" and both TTS and
 * auto-play are enabled in the config, a speak packet is built on the client and passed to
 * ClientTTSHandler, with the NPC's position as the audio position if it can be found.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.screen.CitizenScreen;
import com.fenravan.iv.client.screen.RentalCitizenUIScreen;
import com.fenravan.iv.client.tts.ClientTTSHandler;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.net.s2c.voicechat.NPCTextResponseS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler für NPCTextResponseS2C Packets.
 * Empfängt die KI-Textantwort und zeigt sie im offenen Citizen-Fenster oder im Chat an.
 * 
 * VOLLAUTOMATISCHES TTS:
 * Wenn displayMode == "chat" und TTS sowie Auto-Play aktiviert sind,
 * wird die Text-Antwort automatisch lokal vorgelesen.
 * Der Spieler muss KEINE Taste drücken!
 */
public class NPCTextResponseS2CHandler {
    
    public static void handle(NPCTextResponseS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            String text = msg.responseText().getString();
            // The NPC name is shown in yellow (§e) and reset (§r) before the text, for example
            // "§eBob§r: Hello".
            String formatted = "\u00A7e" + msg.npcName() + "\u00A7r: " + text;

            boolean routed = false;
            // Matching the entity id keeps a reply for one NPC out of another NPC's open window,
            // and such a reply falls through to chat instead.
            if (mc.screen instanceof CitizenScreen citizenScreen
                    && citizenScreen.getMenu().entityId == msg.npcEntityId()) {
                citizenScreen.addChatMessage(formatted);
                routed = true;
            } else if (mc.screen instanceof RentalCitizenUIScreen rentalScreen
                    && rentalScreen.getMenu().getCitizenEntityId() == msg.npcEntityId()) {
                rentalScreen.addChatMessage(formatted);
                routed = true;
            }
            // With no screen match and no local player the text is not shown anywhere, but speech
            // below can still run.
            if (!routed && mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(formatted));
            }

            // Local speech is optional; any failure in it must not affect the text
            // that was already shown above.
            if ("chat".equalsIgnoreCase(msg.displayMode())
                    && VoiceChatConfig.TTS_SYSTEM_ENABLED.get()
                    && VoiceChatConfig.TTS_AUTO_PLAY.get()) {
                try {
                    LivingEntity npcEntity = null;
                    if (mc.level != null) {
                        Entity entity = mc.level.getEntity(msg.npcEntityId());
                        if (entity instanceof LivingEntity living) {
                            npcEntity = living;
                        }
                    }
                    // The audio position is the NPC's block position if it is a loaded
                    // LivingEntity, otherwise the player's, and BlockPos.ZERO when neither exists.
                    BlockPos audioPos = npcEntity != null
                            ? npcEntity.blockPosition()
                            : mc.player != null ? mc.player.blockPosition() : BlockPos.ZERO;
                    ClientTTSHandler.handleTextToSpeak(new NPCTextToSpeakS2C(
                            msg.npcEntityId(), audioPos, text, "", msg.npcName()));
                } catch (Exception e) {
                    IntelligentVillagers.LOGGER.error("[TTS] Optional local speech failed; text response remains visible", e);
                }
            }
        });
    }
}
