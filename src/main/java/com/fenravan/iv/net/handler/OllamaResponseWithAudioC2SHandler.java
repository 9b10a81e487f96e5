/*
 * Server handler for AI reply text that a client produced for an NPC, forwarded to nearby players
 * as text only. It accepts the reply only for a chat-capable NPC type within chat distance of the
 * sender. Text and rental proposal are capped and cleaned by capAndStrip, and the reply must match
 * a request that NpcOllamaRequestRegistry accepts for this NPC, sender and request id, on a
 * channel fitting the entity type. Rental citizens pass the text through their build manager. The
 * result is sent to players near the NPC and to the sender, then recorded in the matching chat
 * history.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.CitizenChatManager;
import com.fenravan.iv.citizen.NpcOllamaRequestRegistry;
import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.net.c2s.chat.OllamaResponseWithAudioC2S;
import com.fenravan.iv.net.s2c.voicechat.NPCTextResponseS2C;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.PirateEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.entity.ScholarEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler for Ollama response text broadcasts.
 * No server audio — the client plays TTS locally.
 */
public class OllamaResponseWithAudioC2SHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(OllamaResponseWithAudioC2SHandler.class);
    private static final int MAX_NPC_NAME_LEN = 48;
    private static final int MAX_RESPONSE_TEXT_LEN = 1000;
    private static final int MAX_RENTAL_PROPOSAL_LEN = 192;

    /**
     * Copies at most max chars of s while dropping each section sign with the char after it,
     * turning newline, CR and tab into spaces, and skipping control chars, DEL and lone
     * surrogates. A surrogate pair is kept whole or left out entirely if it would pass max.
     * Trimming comes last, so the result can be shorter than max. For example, "§aHi\nthere" with
     * max 5 gives "Hi th". Null input or max <= 0 gives "".
     */
    private static String capAndStrip(String s, int max) {
        if (s == null || max <= 0) return "";
        StringBuilder sb = new StringBuilder(Math.min(s.length(), max));
        for (int i = 0; i < s.length() && sb.length() < max; i++) {
            char c = s.charAt(i);
            // Skip formatting codes (section sign plus the following character)
            if (c == '\u00a7' && i + 1 < s.length()) {
                i++;
                continue;
            }
            if (c == '\n' || c == '\r' || c == '\t') {
                c = ' ';
            }
            if (Character.isHighSurrogate(c) && i + 1 < s.length()
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                if (sb.length() + 2 > max) break;
                sb.append(c).append(s.charAt(++i));
                continue;
            }
            if (Character.isSurrogate(c) || c < 0x20 || c == 0x7F) continue;
            sb.append(c);
        }
        return sb.toString().trim();
    }
    
    public static void handle(OllamaResponseWithAudioC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer) ctx.player();
            if (sender == null) return;
            ServerLevel level = sender.serverLevel();
            if (level == null) return;
            Entity npcEntity = level.getEntity(msg.npcEntityId());
            // Any other entity, and an id with no entity, is rejected here, before the registry is
            // consulted.
            boolean validChatNpc = npcEntity instanceof CitizenEntity
                    || npcEntity instanceof PirateEntity
                    || npcEntity instanceof BankerEntity
                    || npcEntity instanceof ScholarEntity
                    || npcEntity instanceof RentalCitizenEntity;
            if (!validChatNpc) {
                LOGGER.warn("[AI Router v7] Dropped response for non-chat entity id={}", msg.npcEntityId());
                return;
            }
            // A sender outside chat distance of the NPC is dropped silently.
            if (!NpcOllamaRequestRegistry.isWithinChatDistance(npcEntity, sender)) {
                return;
            }
            String capText = capAndStrip(msg.responseText(), MAX_RESPONSE_TEXT_LEN);
            Component displayText = Component.literal(capText);
            String rentalOrderProposal = capAndStrip(msg.rentalOrderProposal(), MAX_RENTAL_PROPOSAL_LEN);
            // The packet is refused only when both parts are blank. A rental proposal with blank
            // text gets through and can still produce text from the build manager below.
            if (capText.isBlank() && rentalOrderProposal.isBlank()) {
                LOGGER.warn("[AI Router v7] Dropped empty AI response packet from {}", sender.getName().getString());
                return;
            }
            NpcOllamaRequestRegistry.AcceptedRequest accepted = NpcOllamaRequestRegistry.consume(npcEntity, sender, msg.requestId());
            // The request's channel must fit the entity type. For example, a PIRATE request
            // answered for a CitizenEntity fails channelMatchesEntity and is rejected.
            if (accepted == null || !channelMatchesEntity(accepted.channel(), npcEntity)) {
                LOGGER.warn("[AI Router v7] Rejected uncorrelated response for entity {} from {}", msg.npcEntityId(), sender.getName().getString());
                return;
            }
            // The shown name comes from the server-side entity, not from the packet, capped at 48
            // chars.
            String capName = capAndStrip(serverNpcName(npcEntity), MAX_NPC_NAME_LEN);
            if (npcEntity instanceof RentalCitizenEntity rental) {
                RentalCitizenBuildManager mgr = RentalCitizenBuildManager.get(rental);
                if (mgr == null) {
                    return;
                }
                // The manager combines the proposal with the text. Its validated output is capped
                // and stripped again to the same 1000-char limit, and a blank result ends the
                // handler with nothing sent.
                capText = mgr.acceptOllamaOrderProposal(sender, msg.requestId(), capText, rentalOrderProposal);
                capText = capAndStrip(mgr.validateOllamaConversationResponse(sender, capText), MAX_RESPONSE_TEXT_LEN);
                if (capText.isBlank()) {
                    return;
                }
                displayText = mgr.componentForOllamaResponse(sender, capText, rentalOrderProposal);
            } else if (capText.isBlank()) {
                return;
            }
            LOGGER.info("[OllamaResponse] Received from {}: {} chars text for NPC '{}' (text-only broadcast)",
                sender.getName().getString(), capText.length(), capName);
            
            // Broadcast the text response only — no server audio.
            // TTS generation and playback happens client-side via ClientTTSHandler.
            BlockPos npcPos = npcEntity.blockPosition();
            // The search box is the NPC's block inflated by twice the configured NPC radius in
            // every direction. For example, a radius of 16 gives 32 blocks each way.
            double radius = VoiceChatConfig.NPC_RADIUS.get() * 2.0;
            
            AABB searchBox = new AABB(npcPos).inflate(radius);
            List<ServerPlayer> nearbyPlayers = new ArrayList<>(
                level.getEntitiesOfClass(ServerPlayer.class, searchBox)
            );
            // Always include the requester
            if (!nearbyPlayers.contains(sender)) {
                nearbyPlayers.add(sender);
            }
            
            LOGGER.info("[AI Router v7] Broadcasting AI text to {} player(s), requester included",
                nearbyPlayers.size());
            
            // The "chat" display mode lets the client's auto-play TTS path run when the client has
            // it enabled.
            NPCTextResponseS2C textPacket = new NPCTextResponseS2C(
                msg.npcEntityId(), capName, displayText,
                "chat"
            );
            
            // Send text packet to the requester and to nearby players
            for (ServerPlayer player : nearbyPlayers) {
                PacketDistributor.sendToPlayer(player, textPacket);
            }
            
            // The reply is stored after broadcasting: in the rental manager's history, or in
            // CitizenChatManager together with the accepted channel for citizens and pirates.
            if (npcEntity instanceof RentalCitizenEntity rental) {
                RentalCitizenBuildManager mgr = RentalCitizenBuildManager.get(rental);
                if (mgr != null) {
                    mgr.recordOllamaAssistantResponse(capText);
                }
            } else if (npcEntity instanceof CitizenEntity citizenEntity) {
                CitizenChatManager.getInstance().recordClientResponse(sender, citizenEntity, capText, accepted.channel());
            } else if (npcEntity instanceof PirateEntity pirateEntity) {
                CitizenChatManager.getInstance().recordClientResponse(sender, pirateEntity, capText, accepted.channel());
            }
            
            LOGGER.info("[OllamaResponse] Text-only broadcast to {} players (no server audio)", 
                nearbyPlayers.size());
        });
    }

    /**
     * The tests run in order and the first match wins. Types without a dedicated name getter, such
     * as ScholarEntity, fall back to the entity's display name.
     */
    private static String serverNpcName(Entity entity) {
        if (entity instanceof RentalCitizenEntity rental) return rental.getRentalCitizenName();
        if (entity instanceof CitizenEntity citizen) return citizen.getCitizenName();
        if (entity instanceof PirateEntity pirate) return pirate.getPirateName();
        if (entity instanceof BankerEntity banker) return banker.getBankerName();
        return entity.getName().getString();
    }

    private static boolean channelMatchesEntity(NpcOllamaRequestRegistry.Channel channel, Entity entity) {
        // The switch covers every channel. QUERY is treated like CITIZEN, and each channel accepts
        // one entity type.
        return switch (channel) {
            case RENTAL -> entity instanceof RentalCitizenEntity;
            case CITIZEN, QUERY -> entity instanceof CitizenEntity;
            case PIRATE -> entity instanceof PirateEntity;
        };
    }
}
