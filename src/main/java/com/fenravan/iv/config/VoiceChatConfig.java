/*
 * Declares the mod's voice chat settings as a NeoForge ModConfigSpec. A single static initializer
 * feeds one shared builder with every key under the voicechat section, giving each its comment,
 * its default and, for numbers, an allowed range, and then builds SPEC. The resulting public
 * static value handles cover gateway access, NPC reach, speech recognition and synthesis,
 * automatic voice activation, conversation memory, text display, LLM prompting, audio format,
 * Piper and eSpeak-NG options, debugging and audio devices. Readers fetch current values through
 * those handles, and TextDisplayMode supplies the choices for the text display setting.
 */
package com.fenravan.iv.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuration for the voice chat system.
 * Controls AI Gateway integration, NPC interaction, audio codec settings, and privacy options.
 */
public final class VoiceChatConfig {
    /**
     * Assigned only at the end of the static block, after every define call, so code that reaches
     * SPEC through this class sees a spec holding all the keys below; Java completes class
     * initialization before such access proceeds.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Must stay declared with its initializer above the static block: static initializers run in
     * textual order, so moving this below the block would leave the builder null when the block
     * first calls comment().
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec.Builder BUILDER = new net.neoforged.neoforge.common.ModConfigSpec.Builder();

    static {
        // AI Gateway Settings
        AI_GATEWAY_URL = BUILDER.comment("Base URL for the AI Gateway service (STT/LLM/TTS)")
                                .define("voicechat.ai_gateway_url", "http://127.0.0.1:5005");
        // Integer ranges given to defineInRange are inclusive bounds. A value in the file outside
        // 1000 to 30000, or of the wrong type, fails the spec's validation and is reset to its
        // default. This range is checked on its own, so nothing here keeps the timeout below
        // MAX_REQUEST_DURATION_MS (default 8000).
        AI_GATEWAY_TIMEOUT_MS = BUILDER.comment("Maximum time to wait for AI Gateway response (milliseconds)")
                                       .defineInRange("voicechat.ai_gateway_timeout_ms", 5000, 1000, 30000);

        // Performance Budget
        MAX_REQUEST_DURATION_MS = BUILDER.comment("End-to-end budget for complete request (STT + LLM + TTS)")
                                         .defineInRange("voicechat.max_request_duration_ms", 8000, 2000, 60000);

        // NPC Interaction Settings
        NPC_RADIUS = BUILDER.comment("Maximum distance to interact with NPCs via voice (blocks)")
                            .defineInRange("voicechat.npc_radius", 6.0, 1.0, 32.0);
        // BUILDER.comment() attaches its text to the next defined key only, which is why each
        // define is chained directly after its own comment call.
        REQUIRE_LINE_OF_SIGHT = BUILDER.comment("Require line of sight to NPC for voice interaction")
                                       .define("voicechat.require_line_of_sight", false);
        // Stored as one plain string: the spec checks only that it is a string, and it neither
        // splits nor validates the comma-separated names.
        ALLOWED_ENTITY_TYPES = BUILDER.comment("Comma-separated list of entity types that can respond to voice (e.g., 'citizen,lumberjack')")
                                      .define("voicechat.allowed_entity_types", "citizen");

        // STT/TTS Settings
        AUTO_LANGUAGE_SELECTION = BUILDER.comment("Automatically select TTS voice based on Minecraft's language setting (default: true)")
                                        .define("voicechat.auto_language_selection", true);
        // Any string passes validation here, including codes with no matching voice; the default
        // 'de' pairs with the German default used for TTS_VOICE and DEFAULT_CITIZEN_VOICE.
        LANGUAGE = BUILDER.comment("Language code for STT/TTS (e.g., 'de' for German, 'en' for English). Auto-set by AUTO_LANGUAGE_SELECTION if enabled")
                          .define("voicechat.language", "de");
        TTS_ENABLED = BUILDER.comment("Enable Text-to-Speech audio responses from NPCs")
                             .define("voicechat.tts_enabled", true);
        TTS_VOICE = BUILDER.comment("Voice name/ID for TTS engine")
                           .define("voicechat.tts_voice", "de_DE-thorsten-high");
        // Double ranges work like integer ones: the default 0.0 dB leaves the gain unchanged, and
        // the file may hold anything from -20.0 to 20.0 inclusive.
        TTS_GAIN_DB = BUILDER.comment("Audio gain adjustment for TTS output (decibels)")
                             .defineInRange("voicechat.tts_gain_db", 0.0, -20.0, 20.0);
        TTS_VOLUME = BUILDER.comment("TTS voice volume (0-100, default: 60)")
                            .defineInRange("voicechat.tts_volume", 60, 0, 100);
        TTS_SPEED = BUILDER.comment("TTS voice speed (0-100, default: 15, lower = slower)")
                           .defineInRange("voicechat.tts_speed", 15, 0, 100);

        // Rate Limiting
        COOLDOWN_MS_PER_PLAYER = BUILDER.comment("Minimum time between voice requests from same player (milliseconds)")
                                        .defineInRange("voicechat.cooldown_ms_per_player", 2000, 0, 60000);

        // Push-to-talk and Recording Settings
        PTT_END_DEBOUNCE_MS = BUILDER.comment("Wait time after PTT release before processing (to avoid cutting off speech)")
                                     .defineInRange("voicechat.ptt_end_debounce_ms", 300, 0, 2000);
        // At the default AUDIO_SAMPLE_RATE of 48000 Hz, the default 15000 ms limit equals 48000 ×
        // 15 = 720000 samples per recording.
        MAX_AUDIO_DURATION_MS = BUILDER.comment("Maximum allowed audio recording duration (milliseconds)")
                                       .defineInRange("voicechat.max_audio_duration_ms", 15000, 1000, 60000);

        // Automatic speech activation
        AUTO_VOICE_ACTIVATION = BUILDER.comment("Automatically segment spoken messages from the warm microphone stream. Only confirmed utterances are transcribed; push-to-talk remains available.")
                                       .define("voicechat.auto_voice_activation", false);
        // Levels are in dBFS, so 0 is full scale and every allowed value is negative; -45 is
        // quieter than -30.
        VAD_ABSOLUTE_MIN_DBFS = BUILDER.comment("Quietest RMS level that may start automatic speech detection (dBFS)")
                                       .defineInRange("voicechat.vad_absolute_min_dbfs", -45, -70, -20);
        // The range -50 to -15 overlaps the -70 to -20 range of VAD_ABSOLUTE_MIN_DBFS, so the two
        // gates can be configured in either order, because the spec does not relate them. With the
        // defaults, this gate (-30) sits 15 dB above the absolute floor (-45).
        VAD_CLOSE_SPEECH_MIN_DBFS = BUILDER.comment("Near-field RMS gate for automatic listening (dBFS). Raise it if a television or distant conversation triggers messages; push-to-talk is unaffected.")
                                           .defineInRange("voicechat.vad_close_speech_min_dbfs", -30, -50, -15);
        VAD_NOISE_MARGIN_DB = BUILDER.comment("Required level above the adaptively learned background noise (dB)")
                                     .defineInRange("voicechat.vad_noise_margin_db", 10, 3, 30);
        // Durations for the activation keys are plain milliseconds. With AUDIO_FRAME_MS at its
        // default of 20, the 120 ms start time spans 120 / 20 = 6 frames, the 700 ms end silence
        // spans 35 frames and the 300 ms pre-roll spans 15 frames.
        VAD_START_MILLIS = BUILDER.comment("Continuous speech required before automatic capture starts")
                                  .defineInRange("voicechat.vad_start_millis", 120, 40, 500);
        VAD_END_SILENCE_MILLIS = BUILDER.comment("Continuous silence that ends an automatically detected message")
                                        .defineInRange("voicechat.vad_end_silence_millis", 700, 200, 2000);
        VAD_PRE_ROLL_MILLIS = BUILDER.comment("Bounded local audio kept before speech detection so first syllables are preserved")
                                     .defineInRange("voicechat.vad_pre_roll_millis", 300, 0, 1000);

        // Conversation Context (Multi-Turn Memory)
        MAX_HISTORY_TURNS = BUILDER.comment("Maximum conversation turns to keep in memory per (player, NPC) pair")
                                   .defineInRange("voicechat.max_history_turns", 10, 1, 50);
        // The upper bound of 1440 minutes equals 24 hours.
        SESSION_TIMEOUT_MINUTES = BUILDER.comment("Minutes of inactivity before conversation history is cleared")
                                                .defineInRange("voicechat.session_timeout_minutes", 30, 1, 1440);

        // Server Text Display
        TEXT_DISPLAY_MODE = BUILDER.comment("How to display NPC text responses: CHAT, ACTIONBAR, BUBBLE, or NONE")
                                   .defineEnum("voicechat.text_display_mode", TextDisplayMode.CHAT);
        SHOW_PLAYER_TRANSCRIPT = BUILDER.comment("Show player's transcribed speech in chat")
                                        .define("voicechat.show_player_transcript", true);
        

        // LLM Persona Settings
        DEFAULT_PERSONA = BUILDER.comment("Default system prompt/persona for NPCs (can be overridden per NPC). Use {LANGUAGE} placeholder for auto-language substitution")
                                 .define("voicechat.default_persona", "You are a friendly villager. Answer shortly and helpfully in {LANGUAGE}.");
        LLM_TEMPERATURE = BUILDER.comment("LLM temperature (creativity): 0.0 = deterministic, 1.0 = creative")
                                 .defineInRange("voicechat.llm_temperature", 0.7, 0.0, 2.0);
        // Bounded to 10 through 1000 inclusive; the default of 150 is what the spec writes into a
        // newly created file.
        LLM_MAX_TOKENS = BUILDER.comment("Maximum tokens for LLM response (controls response length)")
                                .defineInRange("voicechat.llm_max_tokens", 150, 10, 1000);

        // Audio Codec Settings
        AUDIO_SAMPLE_RATE = BUILDER.comment("Audio sample rate (Hz) - must match voice chat mod requirements")
                                   .defineInRange("voicechat.audio_sample_rate", 48000, 8000, 48000);
        // The default 20 ms at 48000 Hz gives 48000 × 20 / 1000 = 960 samples per frame. This
        // range is checked independently of the sample rate, and because AUDIO_SAMPLE_RATE's
        // maximum equals its default, the rate can only be lowered.
        AUDIO_FRAME_MS = BUILDER.comment("Audio frame duration (milliseconds)")
                                .defineInRange("voicechat.audio_frame_ms", 20, 10, 60);
        // Only the string type is validated, so the spec accepts values other than opus or pcm.
        AUDIO_CODEC = BUILDER.comment("Audio codec: opus, pcm")
                             .define("voicechat.audio_codec", "opus");

        // Citizen TTS Settings
        TTS_SYSTEM_ENABLED = BUILDER.comment("Enable comprehensive Text-to-Speech system for all citizens (default: true)")
                                   .define("voicechat.tts_system_enabled", true);
        // As with AUDIO_CODEC, any string is accepted; the two names listed in the key's comment
        // are not enforced here.
        TTS_PROVIDER = BUILDER.comment("TTS provider to use: 'piper' for Piper TTS (offline, local), 'gateway' for AI Gateway")
                             .define("voicechat.tts_provider", "piper");
        PIPER_URL = BUILDER.comment("URL for Piper TTS service (if using Piper provider)")
                          .define("voicechat.piper_url", "http://127.0.0.1:8000");
        TTS_AUTO_PLAY = BUILDER.comment("Automatically play TTS audio for citizen responses")
                              .define("voicechat.tts_auto_play", true);
        TTS_COOLDOWN_MS = BUILDER.comment("Cooldown between TTS generations (milliseconds)")
                                .defineInRange("voicechat.tts_cooldown_ms", 500, 0, 5000);
        DEFAULT_CITIZEN_VOICE = BUILDER.comment("Default voice for citizens (e.g., 'de_DE-thorsten-high')")
                                      .define("voicechat.default_citizen_voice", "de_DE-thorsten-high");
        // Stored as a relative path string; the spec does not check that the file exists.
        TTS_VOICE_CONFIG_PATH = BUILDER.comment("Path to TTS voice configuration file (relative to config directory)")
                                      .define("voicechat.voice_config_path", "tts_voices.json");

        // Piper Voice Parameters (based on thorsten model defaults)
        PIPER_NOISE_SCALE = BUILDER.comment("Piper noise scale: controls expressiveness/emotion (0.0-1.5, default: 0.667 as recommended by thorsten model)")
                                .defineInRange("voicechat.piper_noise_scale", 0.667, 0.0, 1.5);
        PIPER_LENGTH_SCALE = BUILDER.comment("Piper length scale: controls speaking speed (0.5-2.0, default: 1.0 as recommended by thorsten model)")
                                 .defineInRange("voicechat.piper_length_scale", 1.0, 0.5, 2.0);
        PIPER_NOISE_W = BUILDER.comment("Piper noise_w: controls prosody/intonation variation (0.0-1.5, default: 0.8 as recommended by thorsten model)")
                            .defineInRange("voicechat.piper_noise_w", 0.8, 0.0, 1.5);
        PIPER_SENTENCE_SILENCE = BUILDER.comment("Piper sentence silence: seconds of pause after each sentence (0.0-1.0, default: 0.2 for natural pauses)")
                                     .defineInRange("voicechat.piper_sentence_silence", 0.2, 0.0, 1.0);
        // Integer range 0 to 100 inclusive, while the other Piper parameters above are doubles.
        PIPER_SPEAKER_ID = BUILDER.comment("Piper speaker ID for multi-speaker models (default: 0)")
                              .defineInRange("voicechat.piper_speaker_id", 0, 0, 100);
        
        // eSpeak-NG Fallback Settings
        TTS_AUTO_FALLBACK = BUILDER.comment("Automatically switch to eSpeak-NG if Piper TTS fails (default: true)")
                             .define("voicechat.tts_auto_fallback", true);
        // ESPEAK_INSTALLED and ESPEAK_SKIPPED sit in the same spec as the user settings, so they
        // are saved in the same config file and default to false in a new one.
        ESPEAK_INSTALLED = BUILDER.comment("Whether eSpeak-NG has been installed")
                                  .define("voicechat.espeak_installed", false);
        
        // Skip Options
        ESPEAK_SKIPPED = BUILDER.comment("Whether user skipped eSpeak-NG installation")
                           .define("voicechat.espeak_skipped", false);
        
        // Debugging
        DEBUG_MODE = BUILDER.comment("Enable verbose logging for voice chat system")
                            .define("voicechat.debug_mode", false);
        LOG_TRANSCRIPTS = BUILDER.comment("Log all transcripts to server log (privacy warning!)")
                                 .define("voicechat.log_transcripts", false);

        // Audio I/O
        MIC_DEVICE_NAME = BUILDER.comment("OpenAL capture device to use. Empty = system default.")
                                 .define("voicechat.mic_device_name", "");
        OUTPUT_DEVICE_NAME = BUILDER.comment("OpenAL playback device preference. Empty = system default.")
                                    .define("voicechat.output_device_name", "");

        // build() must remain the last builder call, because keys defined after it would not be
        // part of SPEC.
        SPEC = BUILDER.build();
    }

    /**
     * Private and empty, so the class only holds static handles and is never instantiated.
     */
    private VoiceChatConfig() {}

    // AI Gateway Settings
    public static final ModConfigSpec.ConfigValue<String> AI_GATEWAY_URL;
    /**
     * These handles are assigned in the static block above. Java allows assigning a static final
     * by its simple name before the declaration, but each one must be assigned exactly once there,
     * or the class will not compile.
     */
    public static final ModConfigSpec.IntValue AI_GATEWAY_TIMEOUT_MS;
    public static final ModConfigSpec.IntValue MAX_REQUEST_DURATION_MS;
    /**
     * The handle type follows the overload that the default picks: a double default such as 6.0
     * yields a DoubleValue, while writing 6 would select the integer defineInRange and no longer
     * match this field.
     */
    public static final ModConfigSpec.DoubleValue NPC_RADIUS;
    public static final ModConfigSpec.BooleanValue REQUIRE_LINE_OF_SIGHT;
    public static final ModConfigSpec.ConfigValue<String> ALLOWED_ENTITY_TYPES;
    public static final ModConfigSpec.BooleanValue AUTO_LANGUAGE_SELECTION;
    public static final ModConfigSpec.ConfigValue<String> LANGUAGE;
    public static final ModConfigSpec.BooleanValue TTS_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> TTS_VOICE;
    public static final ModConfigSpec.DoubleValue TTS_GAIN_DB;
    public static final ModConfigSpec.IntValue TTS_VOLUME;
    public static final ModConfigSpec.IntValue TTS_SPEED;
    /**
     * Ranges that reach 0 here and for PTT_END_DEBOUNCE_MS, TTS_COOLDOWN_MS and
     * VAD_PRE_ROLL_MILLIS let the file set these delays to zero.
     */
    public static final ModConfigSpec.IntValue COOLDOWN_MS_PER_PLAYER;
    public static final ModConfigSpec.IntValue PTT_END_DEBOUNCE_MS;
    public static final ModConfigSpec.IntValue MAX_AUDIO_DURATION_MS;
    public static final ModConfigSpec.BooleanValue AUTO_VOICE_ACTIVATION;
    public static final ModConfigSpec.IntValue VAD_ABSOLUTE_MIN_DBFS;
    public static final ModConfigSpec.IntValue VAD_CLOSE_SPEECH_MIN_DBFS;
    public static final ModConfigSpec.IntValue VAD_NOISE_MARGIN_DB;
    public static final ModConfigSpec.IntValue VAD_START_MILLIS;
    public static final ModConfigSpec.IntValue VAD_END_SILENCE_MILLIS;
    public static final ModConfigSpec.IntValue VAD_PRE_ROLL_MILLIS;
    public static final ModConfigSpec.IntValue MAX_HISTORY_TURNS;
    public static final ModConfigSpec.IntValue SESSION_TIMEOUT_MINUTES;
    /**
     * defineEnum stores the constant's name, so renaming or removing a TextDisplayMode constant
     * makes existing files holding the old name fail validation and reset to CHAT.
     */
    public static final ModConfigSpec.EnumValue<TextDisplayMode> TEXT_DISPLAY_MODE;
    public static final ModConfigSpec.BooleanValue SHOW_PLAYER_TRANSCRIPT;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_PERSONA;
    public static final ModConfigSpec.DoubleValue LLM_TEMPERATURE;
    public static final ModConfigSpec.IntValue LLM_MAX_TOKENS;
    public static final ModConfigSpec.IntValue AUDIO_SAMPLE_RATE;
    public static final ModConfigSpec.IntValue AUDIO_FRAME_MS;
    public static final ModConfigSpec.ConfigValue<String> AUDIO_CODEC;
    public static final ModConfigSpec.BooleanValue TTS_SYSTEM_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> TTS_PROVIDER;
    public static final ModConfigSpec.ConfigValue<String> PIPER_URL;
    public static final ModConfigSpec.BooleanValue TTS_AUTO_PLAY;
    public static final ModConfigSpec.IntValue TTS_COOLDOWN_MS;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_CITIZEN_VOICE;
    public static final ModConfigSpec.ConfigValue<String> TTS_VOICE_CONFIG_PATH;
    public static final ModConfigSpec.DoubleValue PIPER_NOISE_SCALE;
    public static final ModConfigSpec.DoubleValue PIPER_LENGTH_SCALE;
    public static final ModConfigSpec.DoubleValue PIPER_NOISE_W;
    public static final ModConfigSpec.DoubleValue PIPER_SENTENCE_SILENCE;
    public static final ModConfigSpec.IntValue PIPER_SPEAKER_ID;
    public static final ModConfigSpec.BooleanValue TTS_AUTO_FALLBACK;
    public static final ModConfigSpec.BooleanValue ESPEAK_INSTALLED;
    public static final ModConfigSpec.BooleanValue ESPEAK_SKIPPED;
    public static final ModConfigSpec.BooleanValue DEBUG_MODE;
    public static final ModConfigSpec.BooleanValue LOG_TRANSCRIPTS;
    public static final ModConfigSpec.ConfigValue<String> MIC_DEVICE_NAME;
    public static final ModConfigSpec.ConfigValue<String> OUTPUT_DEVICE_NAME;

    /**
     * How to display NPC responses as text.
     */
    public enum TextDisplayMode {
        /** Send as chat message */
        CHAT,
        /** Show in action bar */
        ACTIONBAR,
        /** Show as a text bubble */
        BUBBLE,
        /** Don't display text (audio only) */
        NONE
    }
}
