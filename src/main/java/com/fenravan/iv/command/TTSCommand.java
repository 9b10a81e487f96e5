/*
 * Registers a /tts command tree whose branches report speech settings, assign voices per citizen
 * name, entity type or nation, list sample voices, reset assignments and start a reachability
 * check. Each branch hands its arguments to one private handler. The handlers read shared
 * VoiceChatConfig values and pass changes to static methods of TTSVoiceManager and
 * TTSResponseHandler, so this class holds no state of its own. The tree has no requires clause, so
 * every source sees all branches, and each handler except the voice listing checks permission
 * itself. Handlers return 1 on success and 0 on refusal or failure, and Brigadier reports that as
 * the command result.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.tts.TTSResponseHandler;
import com.fenravan.iv.tts.TTSVoiceManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class TTSCommand {
    
    /**
     * Builds the whole literal tree in one dispatcher.register call. The name argument uses
     * StringArgumentType.string(), so a citizen name containing spaces must be quoted. Type,
     * nation and voice use word() and stop at the first space. A voice such as de_DE-thorsten-high
     * still fits, since word() accepts letters, digits, underscore, hyphen, dot and plus.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("tts")
                .then(Commands.literal("status")
                    .executes(ctx -> showStatus(ctx.getSource())))
                .then(Commands.literal("set-citizen")
                    .then(Commands.argument("name", StringArgumentType.string())
                        .then(Commands.argument("voice", StringArgumentType.word())
                            .executes(ctx -> setCitizenVoice(ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                StringArgumentType.getString(ctx, "voice"))))))
                .then(Commands.literal("set-type")
                    .then(Commands.argument("type", StringArgumentType.word())
                        .then(Commands.argument("voice", StringArgumentType.word())
                            .executes(ctx -> setEntityTypeVoice(ctx.getSource(),
                                StringArgumentType.getString(ctx, "type"),
                                StringArgumentType.getString(ctx, "voice"))))))
                .then(Commands.literal("set-nation")
                    .then(Commands.argument("nation", StringArgumentType.word())
                        .then(Commands.argument("voice", StringArgumentType.word())
                            .executes(ctx -> setNationVoice(ctx.getSource(),
                                StringArgumentType.getString(ctx, "nation"),
                                StringArgumentType.getString(ctx, "voice"))))))
                .then(Commands.literal("list-voices")
                    .executes(ctx -> listAvailableVoices(ctx.getSource())))
                .then(Commands.literal("reset")
                    .executes(ctx -> resetAll(ctx.getSource())))
                .then(Commands.literal("check-piper")
                    .executes(ctx -> checkPiperStatus(ctx.getSource())))
        );
    }
    
    private static int showStatus(CommandSourceStack source) {
        // Level 2 is checked here rather than on the tree, so a lower-level source still sees the
        // branch but gets a red refusal and result 0.
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.no_admin_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        
        // These values are read once before any message is built, and the status string is reused
        // by the line that decides its colour.
        boolean enabled = VoiceChatConfig.TTS_SYSTEM_ENABLED.get();
        String status = TTSResponseHandler.getTTSStatus();
        String provider = VoiceChatConfig.TTS_PROVIDER.get();
        
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.status_header")
                .withStyle(ChatFormatting.GOLD), false);
        // The flag is passed as an already coloured argument: the § codes give a green check when
        // enabled and a red cross otherwise, whatever the white style on the line.
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.enabled", (enabled ? "§2✓" : "§c✗"))
                .withStyle(ChatFormatting.WHITE), false);
        // Only the exact text "operational" gets colour code 2 (green). Any other status string,
        // including one that differs only in case, gets code c (red).
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.status_field", ("§" + (status.equals("operational") ? "2" : "c") + status))
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.provider", provider)
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.default_voice", VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get())
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.cooldown", VoiceChatConfig.TTS_COOLDOWN_MS.get())
                .withStyle(ChatFormatting.WHITE), false);
        
        // Only the sizes of the three voice maps are shown, not their entries; for example, two
        // citizen overrides and no nation overrides print 2 and 0.
        Map<String, String> citizenVoices = TTSVoiceManager.getCitizenVoices();
        Map<String, String> typeVoices = TTSVoiceManager.getEntityTypeVoices();
        Map<String, String> nationVoices = TTSVoiceManager.getNationVoices();
        
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.citizen_voices", citizenVoices.size())
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.entity_type_voices", typeVoices.size())
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.nation_voices", nationVoices.size())
                .withStyle(ChatFormatting.WHITE), false);
        
        return 1;
    }
    
    /**
     * Passes both strings unchanged to TTSVoiceManager, so any validation happens there. Any
     * exception it throws becomes a red voice_set_failed message carrying the exception text, with
     * result 0.
     */
    private static int setCitizenVoice(CommandSourceStack source, String citizenName, String voiceName) {
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.no_admin_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        
        try {
            TTSVoiceManager.setVoiceForCitizen(citizenName, voiceName);
            // The true flag also announces the change to other operators and logs it, unlike the
            // status and listing lines, which pass false.
            source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.voice_set_citizen", citizenName, voiceName)
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.voice_set_failed", e.getMessage())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Same flow as setCitizenVoice but keyed by the entity type word; the type is not checked
     * against anything in this method.
     */
    private static int setEntityTypeVoice(CommandSourceStack source, String entityType, String voiceName) {
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.no_admin_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        
        try {
            TTSVoiceManager.setVoiceForEntityType(entityType, voiceName);
            source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.voice_set_entity_type", entityType, voiceName)
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.voice_set_failed", e.getMessage())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Same flow again for a nation key, echoing the nation and voice names on success.
     */
    private static int setNationVoice(CommandSourceStack source, String nationName, String voiceName) {
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.no_admin_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        
        try {
            TTSVoiceManager.setVoiceForNation(nationName, voiceName);
            source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.voice_set_nation", nationName, voiceName)
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.voice_set_failed", e.getMessage())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
    }
    
    /**
     * Has no permission check, so any source can run it. The voice names are fixed literals sent
     * as plain text with inline § colour codes and are not read from configuration or the voice
     * manager. Adding a voice therefore means editing this list; only the headings and the closing
     * hint are translatable.
     */
    private static int listAvailableVoices(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.voices_header")
                .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.german_voices")
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.literal("  §a• de_DE-thorsten-high §8(High quality, recommended)"), false);
        source.sendSuccess(() -> Component.literal("  §a• de_DE-thorsten-medium §8(Medium quality)"), false);
        source.sendSuccess(() -> Component.literal("  §a• de_DE-bernd-medium §8(Neutral)"), false);
        source.sendSuccess(() -> Component.literal("  §a• de_DE-eva_k-medium §8(Female)"), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.english_voices")
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.literal("  §a• en_GB-alan-medium §8(Friendly)"), false);
        source.sendSuccess(() -> Component.literal("  §a• en_US-ryan-medium §8(Casual)"), false);
        source.sendSuccess(() -> Component.literal("  §a• en_US-libritts-high §8(Natural)"), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.french_voices")
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.literal("  §a• fr_FR-siwis-medium §8(Standard)"), false);
        source.sendSuccess(() -> Component.literal("  §a• fr_FR-gilles-medium §8(Casual)"), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.full_list_hint")
                .withStyle(ChatFormatting.GRAY), false);
        
        return 1;
    }
    
    private static int checkPiperStatus(CommandSourceStack source) {
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.no_admin_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        
        // The availability check is started before the replies, and this method reports nothing
        // about its outcome. The replies only name the configured PIPER_URL and ask the user to
        // wait, so any result has to come from TTSResponseHandler.
        TTSResponseHandler.checkPiperAvailability();
        
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.checking_piper", VoiceChatConfig.PIPER_URL.get())
                .withStyle(ChatFormatting.GREEN), false);
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.please_wait")
                .withStyle(ChatFormatting.GRAY), false);
        
        return 1;
    }
    
    private static int resetAll(CommandSourceStack source) {
        // Reset requires level 3, one above the other branches, and uses its own
        // no_operator_permission message.
        if (!source.hasPermission(3)) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.tts.no_operator_permission")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        
        // TTSVoiceManager decides what reset covers; this method changes no VoiceChatConfig value.
        TTSVoiceManager.reset();
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.tts.reset_all")
                .withStyle(ChatFormatting.GREEN), true);
        
        return 1;
    }
}
