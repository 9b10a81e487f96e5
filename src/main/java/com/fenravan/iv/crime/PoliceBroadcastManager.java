/*
 * Sends localized, colour-coded police announcements as chat text to players near an entity and,
 * for police officers, requests matching speech. A static map built once from the enum holds one
 * message table per language code. broadcast and broadcastText pick each nearby player's language,
 * format the template through getLocalizedMessage and send it. The TTS path strips colour codes
 * and bracketed tags from the same formatted text before handing it to the shared speech handler.
 * Formatting never throws to callers: a bad argument list yields the raw template instead.
 */
package com.fenravan.iv.crime;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.language.LanguageMapper;
import com.fenravan.iv.tts.TTSResponseHandler;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Multi-language police broadcast string system.
 * 
 * 提供公安通告的多语言支持，警察对白会根据玩家系统语言自动翻译。
 */
public class PoliceBroadcastManager {
    
    /**
     * 警察广播消息类型
     */
    public enum PoliceMessage {
        OFFICER_CHECKIN(
                "police.checkin",
                "§9[Police] §f%s §7hat sich zur Dienstschicht gemeldet.",
                "§9[Police] §f%s §7checked in for duty.",
                "§9[Policija] §f%s §7se prijavio na dužnost."
        ),
        TRANSPORT_START(
                "police.transport_start",
                "§9[Police] §f%s §7bringt einen Verbrecher zur Polizeistation.",
                "§9[Police] §f%s §7is transporting a criminal to the station.",
                "§9[Policija] §f%s §7prevozi kriminalca u stanicu."
        ),
        CRIMINAL_DETAINED(
                "police.criminal_detained",
                "§a[Station] §c%s §7wurde in Gewahrsam genommen.",
                "§a[Station] §c%s §7has been detained.",
                "§a[Stanica] §c%s §7je pritvoren."
        ),
        ARREST_START(
                "police.arrest_start",
                "§9[Police] §f%s §7verfolgt einen Verdächtigen!",
                "§9[Police] §f%s §7is pursuing a suspect!",
                "§9[Policija] §f%s §7progoni osumnjičenog!"
        ),
        ARREST_COMPLETE(
                "police.arrest_complete",
                "§9[Police] §c%s §7wurde verhaftet!",
                "§9[Police] §c%s §7has been arrested!",
                "§9[Policija] §c%s §7je uhićen!"
        ),
        /**
         * This template has two %s slots (officer name, then sector), so callers must pass two
         * arguments or formatting falls back to the raw template.
         */
        PATROL_START(
                "police.patrol_start",
                "§9[Police] §f%s §7beginnt die Patrouille in Sektor %s.",
                "§9[Police] §f%s §7starting patrol in sector %s.",
                "§9[Policija] §f%s §7počinje patrolu u sektoru %s."
        ),
        CRIME_DETECTED(
                "police.crime_detected",
                "§c[Alarm] §7Verbrechen entdeckt! %s stiehlt aus einer Truhe!",
                "§c[Alert] §7Crime detected! %s is stealing from a chest!",
                "§c[Uzbuna] §7Zločin otkriven! %s krade iz škrinje!"
        ),
        COURT_TRANSPORT(
                "police.court_transport",
                "§9[Police] §f%s §7bringt §c%s §7zum Gericht.",
                "§9[Police] §f%s §7is transporting §c%s §7to court.",
                "§9[Policija] §f%s §7prevozi §c%s §7na sud."
        );

        /**
         * Each constant carries its key plus one template per supported language; the templates
         * use String.format placeholders and § colour codes.
         */
        private final String key;
        private final String german;
        private final String english;
        private final String croatian;

        PoliceMessage(String key, String german, String english, String croatian) {
            this.key = key;
            this.german = german;
            this.english = english;
            this.croatian = croatian;
        }

        public String getKey() { return key; }
        public String getGerman() { return german; }
        public String getEnglish() { return english; }
        public String getCroatian() { return croatian; }
    }

    // Supported languages
    private static final Map<String, Map<PoliceMessage, String>> TRANSLATIONS = new HashMap<>();

    static {
        // German
        Map<PoliceMessage, String> german = new HashMap<>();
        // Every constant is copied into each of the three tables, so every table holds an entry
        // for every message.
        for (PoliceMessage msg : PoliceMessage.values()) {
            german.put(msg, msg.getGerman());
        }
        TRANSLATIONS.put("de", german);

        // English
        Map<PoliceMessage, String> english = new HashMap<>();
        for (PoliceMessage msg : PoliceMessage.values()) {
            english.put(msg, msg.getEnglish());
        }
        TRANSLATIONS.put("en", english);

        // Croatian
        Map<PoliceMessage, String> croatian = new HashMap<>();
        for (PoliceMessage msg : PoliceMessage.values()) {
            croatian.put(msg, msg.getCroatian());
        }
        TRANSLATIONS.put("hr", croatian);
    }

    /**
     * 向附近的玩家广播警察消息
     * EN: Broadcast police message to nearby players
     * 
     * @param level 服务端世界
     * @param source 消息来源实体
     * @param message 消息类型
     * @param args 变量参数
     */
    public static void broadcast(ServerLevel level, LivingEntity source, PoliceMessage message, Object... args) {
        // A null level or source returns silently, sending nothing.
        if (level == null || source == null) return;

        // 获取发送范围内的玩家
        double range = 64.0; // 64 Block Radius
        // Only players in this level are considered; the 64-block range is a straight-line
        // distance between the player and the source entity.
        for (ServerPlayer player : level.players()) {
            if (player.distanceTo(source) <= range) {
                // The language is resolved per player, so players near the same event can receive
                // the same message in different languages.
                String langCode = getPlayerLanguage(player);
                String formattedMessage = getLocalizedMessage(message, langCode, args);
                
                // 发送聊天消息
                player.sendSystemMessage(Component.literal(formattedMessage));
                
                // 如果是警察实体，生成对应语言的 TTS
                if (source instanceof PoliceOfficerEntity police) {
                    // Speech is requested once per player in range, each time in that player's
                    // language, so three nearby players cause three TTS requests.
                    generatePoliceTTS(police, message, langCode, args);
                }
            }
        }
    }

    /**
     * 仅广播文本消息（无 TTS）
     */
    public static void broadcastText(ServerLevel level, LivingEntity source, PoliceMessage message, Object... args) {
        if (level == null || source == null) return;

        // Same range and per-player language rules as broadcast, but no speech is requested even
        // when the source is an officer.
        double range = 64.0;
        for (ServerPlayer player : level.players()) {
            if (player.distanceTo(source) <= range) {
                String langCode = getPlayerLanguage(player);
                String formattedMessage = getLocalizedMessage(message, langCode, args);
                player.sendSystemMessage(Component.literal(formattedMessage));
            }
        }
    }

    /**
     * 获取本地化消息
     * 
     * @param message 消息类型
     * @param langCode 语言代码
     * @param args 变量参数
     * @return 格式化后的消息
     */
    public static String getLocalizedMessage(PoliceMessage message, String langCode, Object... args) {
        // Only "de", "en" and "hr" have tables; any other code, including null, uses the English
        // table.
        Map<PoliceMessage, String> langMessages = TRANSLATIONS.get(langCode);
        if (langMessages == null) {
            langMessages = TRANSLATIONS.get("en"); // Fallback to English
        }

        String template = langMessages.getOrDefault(message, message.getEnglish());
        
        // A template/argument mismatch is caught here: PATROL_START given only the officer name
        // throws a format exception, is logged with the message key, and the unformatted template
        // is returned instead.
        try {
            return String.format(template, args);
        } catch (Exception e) {
            IntelligentVillagers.LOGGER.warn("[PoliceBroadcast] Failed to format message {}: {}", 
                message.getKey(), e.getMessage());
            return template;
        }
    }

    /**
     * 获取玩家的语言代码
     */
    private static String getPlayerLanguage(ServerPlayer player) {
        // Players with no reported locale get German, not the English fallback used for unknown
        // codes.
        String locale = player.getLanguage();
        if (locale == null || locale.isEmpty()) {
            return "de"; // Default to German
        }
        // The mapped code is used as a key into the translation tables, so a result other than
        // "de", "en" or "hr" ends up in English.
        return LanguageMapper.getOllamaLanguageCode(locale);
    }

    /**
     * 生成警察语音播报
     */
    private static void generatePoliceTTS(PoliceOfficerEntity police, PoliceMessage message, String langCode, Object... args) {
        // If TTS is not operational, nothing is requested and the chat message already sent is
        // unaffected.
        if (!TTSResponseHandler.isTTSOperational()) return;

        // 获取纯文本消息用于 TTS
        String textForTTS = getPlainTextMessage(message, langCode, args);
        
        // 使用统一的 TTS 处理器
        TTSResponseHandler.convertResponseToSpeech(
            "Police_" + police.getId(),
            police.getOfficerName(),
            "PoliceOfficer",
            "Police",
            textForTTS,
            police
        ).thenAccept(audioData -> {
            // The future's result is only logged here; no audio is delivered from this method.
            if (audioData != null && audioData.length > 0) {
                IntelligentVillagers.LOGGER.debug("[PoliceTTS] Generated {} bytes of audio for police announcement", 
                    audioData.length);
            }
        });
    }

    /**
     * 获取纯文本消息（用于 TTS）
     */
    private static String getPlainTextMessage(PoliceMessage message, String langCode, Object... args) {
        // Colour codes are removed first, then each bracketed tag with its trailing spaces:
        // "§9[Police] §fBob §7checked in for duty." becomes "[Police] Bob checked in for duty."
        // and then "Bob checked in for duty."
        String formatted = getLocalizedMessage(message, langCode, args);
        // 移除 Minecraft 颜色代码
        return formatted.replaceAll("§[0-9a-fk-or]", "")
                       .replaceAll("\\[.*?\\]\\s*", ""); // 移除前缀标签
    }

    /**
     * 获取用于 TTS 的语音文本
     */
    public static String getTTSText(PoliceMessage message, String langCode, Object... args) {
        // Public entry to the same stripping used internally, so callers get exactly the text that
        // would be spoken.
        return getPlainTextMessage(message, langCode, args);
    }
}
