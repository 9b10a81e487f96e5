/*
 * Drives a scripted, server-side story character: an invulnerable mob that walks up to one
 * assigned player and shows a story as speech bubbles, one part at a time. After the story it
 * triggers the intro scene manager's completion step and asks a yes/no question in chat, then
 * gives an optional longer explanation, says goodbye, walks off and vanishes in a cloud. tick()
 * tests boolean phase flags in a fixed order and runs exactly one phase method per server tick, so
 * a flag set in one tick takes effect in the next. The phase methods share one countdown,
 * speechDelay: the phase that finishes sets it, and the next phase counts it down to zero before
 * acting. Callers must call setTargetPlayer before the first server tick, and setIntroStory for
 * the speech to begin; onPlayerChatMessage is the outside input that ends the wait for an answer.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.intro.IntroSceneManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.tts.CitizenSpeechSystem;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Albert von den Hügeln
 * Walks to player and tells his story with speech bubbles
 * THEN walks away and disappears after story
 */
public class AlbertEntity extends PathfinderMob {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlbertEntity.class);

    // Entity data accessors
    private static final EntityDataAccessor<Boolean> DATA_SPEAKING = SynchedEntityData.defineId(AlbertEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Index of the intro story part spoken most recently, set in deliverSpeech. Like the speaking
     * flag above it, its value is synched to clients, where getSpeechPhase can read it. The
     * detailed explanation never updates it.
     */
    private static final EntityDataAccessor<Integer> DATA_SPEECH_PHASE = SynchedEntityData.defineId(AlbertEntity.class, EntityDataSerializers.INT);

    // State
    private ServerPlayer targetPlayer = null;
    /**
     * Only this UUID is saved. After a load, tick() turns it back into targetPlayer, and if no
     * live ServerPlayer with this UUID is found, the entity discards itself.
     */
    private UUID targetPlayerUUID = null;

    // Story
    private String introStory = null;
    /**
     * Parts currently being spoken: first the split intro story, later swapped for the detailed
     * explanation. They are not saved, and deliverSpeech and deliverDetailedExplanation rebuild
     * them when null.
     */
    private String[] storyParts = null;
    /**
     * Index of the next part to speak in storyParts. It is reset to 0 whenever the array is
     * replaced and is not saved.
     */
    private int currentStoryPart = 0;
    /**
     * Shared countdown in ticks. Each phase method decrements it until zero before acting, then
     * sets it as the pause for the following phase. It starts at 0 and is not saved, so after a
     * reload any pending pause is skipped.
     */
    private int speechDelay = 0;
    private int speechTicksPerPart = 100;

    // Flags
    private boolean hasReachedPlayer = false;
    /**
     * tick() tests these flags in the order they are set. Code in this class only ever sets them
     * to true, except the two answer flags below, so the conversation only moves forward.
     */
    private boolean hasStartedSpeaking = false;
    private boolean hasFinishedSpeaking = false;
    private boolean hasThrownCheck = false;
    private boolean isWalkingAway = false;
    private boolean hasAskedFollowUp = false;  // Track if we asked "more info?"
    /**
     * Set by askFollowUpQuestion. It is cleared either by onPlayerChatMessage on a recognised
     * answer or by the timeout in waitForPlayerResponse, and while it is true tick() stays in the
     * waiting phase.
     */
    private boolean waitingForPlayerResponse = false;  // Track if we're waiting for player input
    /**
     * Chooses both whether the explanation phase runs and which farewell text
     * sayGoodbyeAndWalkAway uses.
     */
    private boolean playerSaidYes = false;  // Track if player wants more info
    private boolean hasDeliveredDetailedExplanation = false;  // Track if we gave follow-up story
    /**
     * Not saved, so after a reload the answer window starts again from zero.
     */
    private int waitingTicks = 0;  // How long we've been waiting for response
    /**
     * The test in waitForPlayerResponse is strictly greater, so the timeout fires on the tick
     * where waitingTicks reaches 601.
     */
    private static final int MAX_WAITING_TICKS = 600;  // 30 seconds to respond
    /**
     * Reset to 0 when walking away begins and counted up in handleDespawn.
     */
    private int despawnTimer = 0;
    /**
     * Also tested with strict greater, so the timer rule discards the entity on the 201st tick of
     * walking away, unless the distance rule fires first.
     */
    private static final int DESPAWN_DELAY = 200; // Despawn after walking away (10 seconds)

    public AlbertEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Keeps the normal mob despawn rules from removing the entity. Together with
        // removeWhenFarAway returning false, the discard() calls in this class are what end its
        // life.
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are not speaking and phase 0. The keys must be defined here before
        // entityData.set and get can use them.
        builder.define(DATA_SPEAKING, false);
        builder.define(DATA_SPEECH_PHASE, 0);
    }

    /**
     * Static attribute set for this entity type. Knockback resistance 1.0 means knockback is fully
     * resisted, and the 48-block follow range bounds how far its path navigation may search.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 100.0)
            .add(Attributes.MOVEMENT_SPEED, 0.35)
            .add(Attributes.FOLLOW_RANGE, 48.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal at top priority keeps it swimming up in water, and the look goal turns it
        // toward players within 8 blocks when nothing else drives the look control. There is no
        // movement goal, so all walking is started from tick() through NavigationCommandRouter.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
    }

    @Override
    public void tick() {
        super.tick();

        // super.tick() runs first so physics and the navigation started by the phases still
        // update. The scripted flow below runs only on the server copy; the client copy returns
        // here.
        if (this.level().isClientSide) {
            return;
        }

        // Find player if not set
        if (targetPlayer == null && targetPlayerUUID != null) {
            // After a world load only the UUID is set, so the player is looked up again on each
            // tick until a ServerPlayer is found.
            Player player = this.level().getPlayerByUUID(targetPlayerUUID);
            if (player instanceof ServerPlayer sp) {
                targetPlayer = sp;
            }
        }

        // This also runs before any target was assigned, so setTargetPlayer must be called right
        // after spawning. A player who is offline or dead at this point removes the entity at
        // once.
        if (targetPlayer == null || !targetPlayer.isAlive()) {
            this.discard();
            return;
        }

        // Phase 1: Walk to player
        if (!hasReachedPlayer) {
            // Every phase branch returns after its call. So exactly one phase method runs per
            // tick, and later branches only see a changed flag on the next tick.
            walkToPlayer();
            return;
        }

        // Phase 2: Start speaking
        if (!hasStartedSpeaking && introStory != null) {
            // Skipped while introStory is null. In that case no later branch matches either, and
            // the entity just stands beside the player until a story is set.
            startSpeaking();
            return;
        }

        // Phase 3: Telling story part by part
        if (hasStartedSpeaking && !hasFinishedSpeaking) {
            deliverSpeech();
            return;
        }

        // Phase 4: Throw check (give money!)
        if (hasFinishedSpeaking && !hasThrownCheck) {
            throwCheck();
            return;
        }

        // Phase 5: Ask follow-up question "Willst du noch was wissen?"
        if (hasThrownCheck && !hasAskedFollowUp) {
            askFollowUpQuestion();
            return;
        }

        // Phase 6: Wait for player to respond ("ja" or "nein")
        if (waitingForPlayerResponse) {
            // onPlayerChatMessage or the timeout clears waitingForPlayerResponse, which lets the
            // next tick fall through to the explanation branch or the goodbye branch.
            waitForPlayerResponse();
            return;
        }

        // Phase 7: If player said yes, deliver detailed explanation
        if (playerSaidYes && !hasDeliveredDetailedExplanation) {
            deliverDetailedExplanation();
            return;
        }

        // Phase 8: If player said no or after detailed explanation, say goodbye and walk away
        if ((hasAskedFollowUp && !waitingForPlayerResponse && !playerSaidYes) || hasDeliveredDetailedExplanation) {
            // Matches after a no answer or a timeout (asked, not waiting, not yes), or after the
            // explanation. Until isWalkingAway is set, each tick counts down speechDelay toward
            // the goodbye; after that, every tick only checks whether to despawn.
            if (!isWalkingAway) {
                sayGoodbyeAndWalkAway();
            } else {
                handleDespawn();
            }
            return;
        }
    }

    private void walkToPlayer() {
        if (targetPlayer == null) return;

        double distance = this.distanceTo(targetPlayer);
        // While farther than 3 blocks, the move command is issued again every tick so the path
        // follows a moving player, with 0.6 passed as the speed argument. Once within 3 blocks,
        // hasReachedPlayer latches and the entity never walks back if the player later moves away.
        if (distance > 3.0) {
            NavigationCommandRouter.moveToEntity(this, targetPlayer, 0.6);
            this.getLookControl().setLookAt(targetPlayer);
        } else {
            this.getNavigation().stop();
            hasReachedPlayer = true;
            LOGGER.info("Albert reached player {}", targetPlayer.getName().getString());
        }
    }

    private void startSpeaking() {
        // An empty story returns here without setting hasStartedSpeaking, so tick() keeps calling
        // this method on every tick.
        if (introStory == null || introStory.isEmpty()) return;

        // Split story into parts (by paragraphs or sentences)
        storyParts = splitStoryIntoParts(introStory);
        currentStoryPart = 0;
        // deliverSpeech counts these ticks down before the first part is spoken.
        speechDelay = 20; // Wait 1 second before starting
        hasStartedSpeaking = true;
        entityData.set(DATA_SPEAKING, true);

        LOGGER.info("Albert starting speech with {} parts", storyParts.length);
    }

    private String[] splitStoryIntoParts(String story) {
        // Split by double newline or single newline or sentence end
        String[] parts;
        // The separator depends on what the story contains: blank lines take priority over single
        // newlines, which take priority over sentence ends. So a story with any blank line keeps
        // its single newlines inside its parts; for example, A, blank line, B, newline, C gives
        // the parts "A" and "B newline C".
        if (story.contains("\n\n")) {
            // Three or more newlines in a row leave empty strings; for example, A followed by four
            // newlines and B splits into "A", "", "B", and the filter below drops the empty one.
            parts = story.split("\n\n");
        } else if (story.contains("\n")) {
            // Sentence mode, in the else branch, splits with a lookbehind so the punctuation stays
            // on its part: "Hi. Wie geht's? Gut!" becomes "Hi.", "Wie geht's?" and "Gut!".
            parts = story.split("\n");
        } else {
            // Split by sentences (sentence end followed by whitespace)
            parts = story.split("(?<=[.!?])\\s+");
        }

        // Filter empty parts and trim
        return Arrays.stream(parts)
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .toArray(String[]::new);
    }

    private void deliverSpeech() {
        // Story parts are not saved, so rebuild them from the saved story after a load
        if (storyParts == null && introStory != null) {
            storyParts = splitStoryIntoParts(introStory);
        }
        // If no parts could be built, this returns on every tick without marking the speech
        // finished.
        if (storyParts == null || targetPlayer == null) return;

        // Look at player
        this.getLookControl().setLookAt(targetPlayer);

        // Wait for delay
        if (speechDelay > 0) {
            // Counts down the pause set by startSpeaking or by the previous part. The look control
            // above is still updated on every waiting tick.
            speechDelay--;
            return;
        }

        // Check if we have more parts to speak
        if (currentStoryPart < storyParts.length) {
            // One part is spoken on each tick where the countdown reaches zero. For three parts
            // that is three speaking ticks, then a fourth tick that finds the index equal to the
            // length and ends the speech.
            String part = storyParts[currentStoryPart];

            // Speak via speech bubble
            CitizenSpeechSystem.speakToPlayer(this, "Albert", part, targetPlayer);

            // Play idle sound
            playSound(SoundEvents.VILLAGER_AMBIENT, 1.0f, 0.8f);

            // Arm swing animation
            this.swing(this.getUsedItemHand());

            // Set before the increment so clients see the index of the part just spoken. The log
            // line below therefore shows a 1-based count.
            entityData.set(DATA_SPEECH_PHASE, currentStoryPart);
            currentStoryPart++;

            // Calculate speech delay based on text length and context
            // Base: 10 characters per second reading time + extra for important words
            int speechDelay = calculateSpeechDelay(part);
            // The local variable above shadows the field, so this explicit this. assignment is
            // what actually stores the pause before the next part.
            this.speechDelay = speechDelay;

            LOGGER.debug("Albert delivered part {}/{} (delay={}): {}",
                currentStoryPart, storyParts.length, speechDelay,
                part.substring(0, Math.min(50, part.length())));
        } else {
            // Done speaking!
            hasFinishedSpeaking = true;
            // Clears the speaking flag for clients. The 20 ticks set next are consumed by
            // throwCheck before it acts.
            entityData.set(DATA_SPEAKING, false);
            speechDelay = 20; // Wait 1 second before throwing check

            LOGGER.info("Albert finished speaking");
        }
    }

    /**
     * Calculate delay between speech parts based on text length and context
     * Longer texts and important content get longer pauses
     */
    private int calculateSpeechDelay(String text) {
        // Null or empty text returns 40, which skips the 60-tick floor applied at the end.
        if (text == null || text.isEmpty()) return 40; // 2 seconds

        // Base delay: reading time based on length (approx 10 chars/second)
        int charCount = text.length();
        // 2 ticks per character is 10 characters per second at 20 ticks per second; for example, a
        // 45-character part gives a base of 90.
        int baseDelay = (int)(charCount * 2.0); // 2 ticks per character

        // Add extra delay for important content
        String lowerText = text.toLowerCase();
        // Each category below adds its bonus once, however many of its words appear. Matching is
        // by substring on the lowercased text, so a keyword inside a longer word also counts.
        int extraDelay = 0;

        // Money/check mentions - need time to process
        if (lowerText.contains("scheck") || lowerText.contains("check") ||
            lowerText.contains("million") || lowerText.contains("mio") ||
            lowerText.contains("geld") || lowerText.contains("money")) {
            extraDelay += 40; // 2 extra seconds
        }

        // Numbers mentioned - important info
        if (text.matches(".*\\d+.*")) {
            // matches() needs the whole string to match, so the .* on both sides turns this into
            // "contains a digit".
            extraDelay += 20; // 1 extra second
        }

        // Questions - wait for "response"
        if (text.contains("?")) {
            extraDelay += 20;
        }

        // Exclamation - emphasis
        if (text.contains("!")) {
            extraDelay += 10;
        }

        // Location/direction info
        if (lowerText.contains("händler") || lowerText.contains("trader") ||
            lowerText.contains("land") || lowerText.contains("dorf") ||
            lowerText.contains("village")) {
            extraDelay += 20;
        }

        // Important tutorial hints
        if (lowerText.contains("f1") || lowerText.contains("tutorial")) {
            extraDelay += 20;
        }

        // Emotional/personal parts - give time to react
        if (lowerText.contains("hallo") || lowerText.contains("hello") ||
            lowerText.contains("erfolg") || lowerText.contains("luck") ||
            lowerText.contains("bis bald") || lowerText.contains("see you")) {
            extraDelay += 20;
        }

        // Calculate final delay and clamp to reasonable range
        int totalDelay = baseDelay + extraDelay;
        // Example: "Hallo!" has 6 characters for a base of 12, plus 10 for "!" and 20 for "hallo",
        // giving 42, which is raised to 60. A 90-character part that mentions "Geld" and a number
        // gives 180 + 40 + 20 = 240, which is capped at 200.
        return Math.max(60, Math.min(totalDelay, 200)); // Between 3 and 10 seconds
    }

    private void throwCheck() {
        if (targetPlayer == null) return;

        // Wait for delay
        if (speechDelay > 0) {
            // Consumes the 20 ticks set when the speech ended.
            speechDelay--;
            return;
        }

        // Trigger IntroSceneManager to give player check
        if (this.level() instanceof ServerLevel serverLevel) {
            // Gets the manager for this level and hands it both the player and this entity. If the
            // level is not a ServerLevel this is skipped, but the sound, the swing and the flag
            // below still happen.
            IntroSceneManager manager = IntroSceneManager.get(serverLevel);
            manager.onIntroComplete(targetPlayer, this);
        }

        // Play sound
        playSound(SoundEvents.SNOWBALL_THROW, 1.0f, 1.0f);

        // Arm swing
        this.swing(this.getUsedItemHand());

        hasThrownCheck = true;
        speechDelay = 40; // Wait 2 seconds before asking follow-up

        LOGGER.info("Albert threw check to {}", targetPlayer.getName().getString());
    }

    private void askFollowUpQuestion() {
        if (targetPlayer == null) return;

        // Wait for delay
        if (speechDelay > 0) {
            speechDelay--;
            return;
        }

        // Ask in player's language
        String lang = CitizenSpeechSystem.getLanguageFromVoice();
        // The language code comes from CitizenSpeechSystem. "en", "fr", "es" and "hr" pick their
        // own text, and any other value falls to the German default; the same code picks the chat
        // prompt below.
        String question = switch (lang) {
            case "en" -> "Would you like to know more? How life works here in VRRW? Then I'll explain what you need!";
            case "fr" -> "Tu veux en savoir plus? Comment la vie fonctionne ici à VRRW? Alors je t'explique ce dont tu as besoin!";
            case "es" -> "Quieres saber más? Cómo funciona la vida aquí en VRRW? Entonces te explico lo que necesitas!";
            case "hr" -> "Želiš li znati više? Kako život funkcionira ovdje u VRRW? Onda ću ti objasniti što ti treba!";
            default -> "Willst du noch etwas wissen? Wie das Leben hier so in VRRW abläuft? Dann erkläre ich dir was du brauchst und benötigst!";
        };

        // The question appears as a speech bubble, while the reply instructions go to the player's
        // chat.
        CitizenSpeechSystem.speakToPlayer(this, "Albert", question, targetPlayer);

        // Send interactive chat prompt in player's language, one message per line
        targetPlayer.sendSystemMessage(Component.literal(""));
        // A blank line and then a gray, bold rule of double-line box characters frame the
        // instructions. The § sequences are Minecraft formatting codes: §e yellow, §a green, §c
        // red, §l bold, §7 gray.
        targetPlayer.sendSystemMessage(Component.literal("\u00a77\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));

        switch (lang) {
            case "en":
                targetPlayer.sendSystemMessage(Component.literal("§e§l  Reply in chat with §a\"yes\" §e§lor §c\"no\""));
                targetPlayer.sendSystemMessage(Component.literal("§7  (Waiting for player response...)"));
                break;
            case "fr":
                targetPlayer.sendSystemMessage(Component.literal("§e§l  Réponds dans le chat avec §a\"oui\" §e§lou §c\"non\""));
                targetPlayer.sendSystemMessage(Component.literal("§7  (En attente de la réponse du joueur...)"));
                break;
            case "es":
                targetPlayer.sendSystemMessage(Component.literal("§e§l  Responde en el chat con §a\"sí\" §e§lo §c\"no\""));
                targetPlayer.sendSystemMessage(Component.literal("§7  (Esperando respuesta del jugador...)"));
                break;
            case "hr":
                targetPlayer.sendSystemMessage(Component.literal("§e§l  Odgovori u chatu s §a\"da\" §e§lili §c\"ne\""));
                targetPlayer.sendSystemMessage(Component.literal("§7  (Čekam odgovor igrača...)"));
                break;
            default: // German
                targetPlayer.sendSystemMessage(Component.literal("§e§l  Antworte im Chat mit §a\"ja\" §e§loder §c\"nein\""));
                targetPlayer.sendSystemMessage(Component.literal("§7  (Warte auf Spieler-Antwort...)"));
                break;
        }

        targetPlayer.sendSystemMessage(Component.literal("\u00a77\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));

        // All three are set on the tick the prompt is sent. Resetting waitingTicks makes the
        // 600-tick window count from here, and from the next tick tick() routes to
        // waitForPlayerResponse.
        hasAskedFollowUp = true;
        waitingForPlayerResponse = true;
        waitingTicks = 0;

        LOGGER.info("Albert asked follow-up question, waiting for player response");
    }

    private void waitForPlayerResponse() {
        if (targetPlayer == null) return;

        waitingTicks++;

        // Look at player while waiting
        this.getLookControl().setLookAt(targetPlayer);

        // Timeout after MAX_WAITING_TICKS (30 seconds)
        if (waitingTicks > MAX_WAITING_TICKS) {
            // Player didn't respond - assume no
            String timeoutMsg = switch (CitizenSpeechSystem.getLanguageFromVoice()) {
                case "en" -> "§7[Albert nods understandingly]";
                case "fr" -> "§7[Albert hoche la tête avec compréhension]";
                case "es" -> "§7[Albert asiente comprensivamente]";
                case "hr" -> "§7[Albert razumijevajuće kimne]";
                default -> "§7[Albert nickt verständnisvoll]";
            };

            targetPlayer.sendSystemMessage(Component.literal(timeoutMsg));

            // Clearing the wait with playerSaidYes false makes the goodbye branch match on the
            // next tick, so silence is treated as a no. The 20 ticks are consumed by
            // sayGoodbyeAndWalkAway.
            waitingForPlayerResponse = false;
            playerSaidYes = false;
            speechDelay = 20;

            LOGGER.info("Albert timed out waiting for response");
            return;
        }

        // Actual response checking happens in onPlayerChatMessage()
    }

    /**
     * Called when player sends chat message
     * @return true if message was handled by Albert, false otherwise
     */
    public boolean onPlayerChatMessage(String message) {
        // When no question is pending, every message is left unclaimed.
        if (!waitingForPlayerResponse) {
            return false; // Not waiting for response, ignore
        }

        // Lowercasing and trimming make " JA " count. The yes test runs first and also accepts
        // substrings, so a message containing both words, such as "ja nein", counts as yes; "da"
        // and "ne" count only as the whole message.
        String lowerMessage = message.toLowerCase().trim();

        // Check for positive response (any language)
        if (lowerMessage.equals("ja") || lowerMessage.equals("yes") || lowerMessage.equals("oui") ||
            lowerMessage.equals("sí") || lowerMessage.equals("si") || lowerMessage.equals("da") ||
            lowerMessage.contains("ja") || lowerMessage.contains("yes") || lowerMessage.contains("oui") ||
            lowerMessage.contains("sí") || lowerMessage.contains("si")) {

            playerSaidYes = true;
            waitingForPlayerResponse = false;
            // On the next tick the explanation branch of tick() matches, and
            // deliverDetailedExplanation counts these 20 ticks down before its first part.
            speechDelay = 20; // Will deliver story after delay

            LOGGER.info("Player said yes to follow-up");
            return true;
        }

        // Check for negative response (any language)
        if (lowerMessage.equals("nein") || lowerMessage.equals("no") || lowerMessage.equals("non") ||
            lowerMessage.equals("ne") || lowerMessage.contains("nein") || lowerMessage.contains("non")) {

            playerSaidYes = false;
            waitingForPlayerResponse = false;
            // hasAskedFollowUp is already true, so the goodbye branch matches on the next tick and
            // consumes these 20 ticks.
            speechDelay = 20; // Will say goodbye after delay

            LOGGER.info("Player said no to follow-up");
            return true;
        }

        // Unrecognised text leaves the wait active, so the timeout keeps running and the player
        // can answer again.
        return false; // Didn't understand response
    }

    private void deliverDetailedExplanation() {
        if (targetPlayer == null) return;

        // Wait for delay
        if (speechDelay > 0) {
            speechDelay--;
            return;
        }

        // Replace the intro story parts with the detailed explanation once
        if (storyParts == null || !storyParts[0].startsWith("Also, wenn") &&
                                   !storyParts[0].startsWith("So, once")  &&
                                   !storyParts[0].startsWith("Alors, une") &&
                                   !storyParts[0].startsWith("Bueno, una") &&
                                   !storyParts[0].startsWith("Dakle, kad")) {
            // Generate detailed explanation based on language
            storyParts = getDetailedExplanationParts();
            // The check above treats storyParts as the explanation when its first part starts with
            // one of the five opening phrases of getDetailedExplanationParts. Otherwise (still the
            // intro parts, or null after a load) the explanation is swapped in and restarts at
            // part 0. Because && binds tighter than ||, null is tested before storyParts[0] is
            // read.
            currentStoryPart = 0;
        }

        // Check if we have more parts to speak
        if (currentStoryPart < storyParts.length) {
            // Unlike deliverSpeech, this neither updates DATA_SPEECH_PHASE nor sets the look
            // target; it paces parts with the same calculateSpeechDelay.
            String part = storyParts[currentStoryPart];

            // Speak via speech bubble
            CitizenSpeechSystem.speakToPlayer(this, "Albert", part, targetPlayer);

            // Play idle sound
            playSound(SoundEvents.VILLAGER_AMBIENT, 1.0f, 0.8f);

            // Arm swing animation
            this.swing(this.getUsedItemHand());

            currentStoryPart++;

            // Calculate appropriate delay
            speechDelay = calculateSpeechDelay(part);
        } else {
            // Done delivering detailed explanation
            hasDeliveredDetailedExplanation = true;
            // This flag makes the goodbye branch of tick() match next, and sayGoodbyeAndWalkAway
            // consumes the 30 ticks.
            speechDelay = 30; // Wait 1.5 seconds before saying goodbye

            LOGGER.info("Albert finished detailed explanation");
        }
    }

    private String[] getDetailedExplanationParts() {
        String lang = CitizenSpeechSystem.getLanguageFromVoice();

        // The opening words of each array are the markers deliverDetailedExplanation checks. If an
        // opening phrase changes here without that check changing too, the array is rebuilt and
        // restarted at part 0 every time a part is spoken.
        return switch (lang) {
            case "en" -> new String[] {
                "So, once you've bought some land from Franzesco, ask a villager if they'll work for you for a few days.",
                "They'll surely help you if you pay them - I just gave you money after all!",
                "Then also ask them to build a town center in your area. Go there together and just ask.",
                "You'll develop a plan together on how to finish the town hall.",
                "Then you'll definitely need lots of resources to build houses so villagers can move in.",
                "Give them work, otherwise they'll become unhappy!",
                "But don't forget to provide safety - for example, build a police station, a hospital, and a fire station, and buy the appropriate vehicles.",
                "For the beginning, the most important thing is: Fill their fridge and make sure the water is running!",
                "If you have more questions - there's also a small tutorial with the §a[F6]§e key!"
            };

            case "fr" -> new String[] {
                "Alors, une fois que tu as acheté du terrain chez Franzesco, demande à un villageois s'il veut travailler pour toi quelques jours.",
                "Il t'aidera sûrement si tu le paies - je t'ai donné de l'argent après tout!",
                "Puis demande-lui aussi de construire un centre-ville dans ta zone. Allez-y ensemble et demande-lui simplement.",
                "Vous développerez ensemble un plan pour terminer l'hôtel de ville.",
                "Ensuite tu auras besoin de beaucoup de ressources pour construire des maisons afin que les villageois puissent s'y installer.",
                "Donne-leur du travail, sinon ils deviendront malheureux!",
                "Mais n'oublie pas d'assurer la sécurité - par exemple, construis un commissariat, un hôpital et une caserne de pompiers, et achète les véhicules appropriés.",
                "Pour le début, le plus important c'est: Remplis leur réfrigérateur et assure-toi que l'eau coule!",
                "Si tu as d'autres questions - il y a aussi un petit tutoriel avec la touche §a[F6]§e!"
            };

            case "es" -> new String[] {
                "Bueno, una vez que hayas comprado un terreno con Franzesco, pregunta a un aldeano si quiere trabajar para ti unos días.",
                "Seguro que te ayudará si le pagas - al fin y al cabo te acabo de dar dinero!",
                "Luego pídele también que construya un centro de pueblo en tu zona. Id juntos y simplemente pregúntale.",
                "Juntos desarrollaréis un plan para terminar el ayuntamiento.",
                "Después necesitarás muchos recursos para construir casas para que los aldeanos puedan mudarse.",
                "Dales trabajo, sino se pondrán tristes!",
                "Pero no olvides proporcionar seguridad - por ejemplo, construye una comisaría, un hospital y una estación de bomberos, y compra los vehículos apropiados.",
                "Para el principio, lo más importante es: Llena su nevera y asegúrate de que el agua funcione!",
                "Si tienes más preguntas - también hay un pequeño tutorial con la tecla §a[F6]§e!"
            };

            case "hr" -> new String[] {
                "Dakle, kad kupiš komad zemlje od Franzesca, pitaj nekog seljana hoće li raditi za tebe nekoliko dana.",
                "Sigurno će ti pomoći ako ga platiš - upravo sam ti dao novac!",
                "Zatim ga pitaj i da izgradi centar grada na tvom području. Idite tamo zajedno i jednostavno pitaj.",
                "Zajedno ćete razviti plan kako završiti gradsku vijećnicu.",
                "Onda će ti sigurno trebati puno resursa za gradnju kuća kako bi se seljani mogli useliti.",
                "Daj im posao, inače će postati nesretni!",
                "Ali ne zaboravi osigurati sigurnost - na primjer, izgradi policijsku stanicu, bolnicu i vatrogasnu stanicu, te kupi odgovarajuća vozila.",
                "Za početak, najvažnije je: Napuni im hladnjak i pobrini se da voda teče!",
                "Ako imaš još pitanja - postoji i mali vodič s tipkom §a[F6]§e!"
            };

            default -> new String[] {
                "Also, wenn du bei Franzesco ein Stück Land erworben hast, dann frag auch einen Villager ob er nicht ein paar Tage für dich arbeitet.",
                "Sicher hilft er dir wenn du ihn bezahlst - ich gab dir ja jetzt Geld!",
                "Dann frage ihn auch gleich ob er ein Stadtzentrum dort baut in deinem Gebiet. Ihr geht da hin und du fragst ihn einfach.",
                "Ihr werdet dann schon einen Plan entwickeln wie ihr die Stadthalle fertig bekommt.",
                "Dann brauchst du auf jeden Fall viele Ressourcen um Häuser zu bauen, damit auch Dorfbewohner einziehen können.",
                "Gib ihnen Arbeit, sonst werden sie unglücklich!",
                "Vergiss aber nicht für Sicherheit zu sorgen - zum Beispiel eine Polizeistation, ein Krankenhaus und eine Feuerwache zu bauen, und auch Autos entsprechend zu kaufen.",
                "Für den Anfang ist aber erstmal wichtig: Fülle ihren Kühlschrank und sorge dafür dass das Wasser läuft!",
                "Wenn du noch Fragen hast - es gibt hier auch ein kleines Tutorial mit der Taste §a[F6]§e!"
            };
        };
    }

    private void sayGoodbyeAndWalkAway() {
        if (targetPlayer == null) return;

        // Wait for delay
        if (speechDelay > 0) {
            speechDelay--;
            return;
        }

        // The farewell depends on playerSaidYes: the longer text after the explanation, or the
        // shorter one with a tutorial key hint after a no or a timeout. Both insert the player's
        // name.
        String playerName = targetPlayer.getName().getString();
        String lang = CitizenSpeechSystem.getLanguageFromVoice();

        // Final goodbye message based on whether player said yes/no
        String farewell;
        if (playerSaidYes) {
            // Longer goodbye after helpful explanation
            farewell = switch (lang) {
                case "en" -> "Well, that's it from me! Good luck building your empire, " + playerName + "! We'll surely meet again!";
                case "fr" -> "Voilà, c'est tout de ma part! Bonne chance pour construire ton empire, " + playerName + "! On se reverra sûrement!";
                case "es" -> "Bueno, eso es todo de mi parte! Buena suerte construyendo tu imperio, " + playerName + "! Seguro nos volveremos a ver!";
                case "hr" -> "E, to je to od mene! Sretno u izgradnji tvog carstva, " + playerName + "! Sigurno ćemo se opet vidjeti!";
                default -> "So, das war's von mir! Viel Erfolg beim Aufbau deines Reiches, " + playerName + "! Wir sehen uns sicher noch!";
            };
        } else {
            // Shorter goodbye if player said no
            farewell = switch (lang) {
                case "en" -> "Alright! Good luck, " + playerName + "! If you have questions, just press F1 for the tutorial. See you soon!";
                case "fr" -> "D'accord! Bonne chance, " + playerName + "! Si tu as des questions, appuie sur F1 pour le tutoriel. À bientôt!";
                case "es" -> "De acuerdo! Buena suerte, " + playerName + "! Si tienes preguntas, presiona F1 para el tutorial. Hasta pronto!";
                case "hr" -> "U redu! Sretno, " + playerName + "! Ako imaš pitanja, pritisni F1 za vodič. Vidimo se uskoro!";
                default -> "Alles klar! Viel Erfolg, " + playerName + "! Falls du Fragen hast, drück einfach F1 für das Tutorial. Bis bald!";
            };
        }

        // Speak via speech bubble
        CitizenSpeechSystem.speakToPlayer(this, "Albert", farewell, targetPlayer);

        // Play happy sound
        playSound(SoundEvents.VILLAGER_CELEBRATE, 1.0f, 0.9f);

        // Arm swing animation
        this.swing(this.getUsedItemHand());

        // NOW start walking away
        BlockPos awayPos = findWalkAwayPosition();
        // The walk target is chosen only once. From now on isWalkingAway sends every tick to
        // handleDespawn, which does not issue a new path.
        NavigationCommandRouter.moveToExact(this, awayPos, 0.5);
        isWalkingAway = true;
        despawnTimer = 0;

        LOGGER.info("Albert said goodbye and walking away");
    }

    private void startWalkingAway() {
        // Wait for delay
        if (speechDelay > 0) {
            speechDelay--;
            return;
        }

        // Sets the same walking state as the end of sayGoodbyeAndWalkAway, but without the spoken
        // farewell and arm swing.
        BlockPos awayPos = findWalkAwayPosition();
        NavigationCommandRouter.moveToExact(this, awayPos, 0.5);
        isWalkingAway = true;
        despawnTimer = 0;

        // Play farewell sound
        playSound(SoundEvents.VILLAGER_CELEBRATE, 1.0f, 0.9f);

        LOGGER.info("Albert walking away");
    }

    private BlockPos findWalkAwayPosition() {
        // Random direction, 20 blocks away
        Random random = new Random();
        double angle = random.nextDouble() * Math.PI * 2;
        // The (int) cast truncates toward zero, so the distance can fall a little short of 20: at
        // 45 degrees both offsets become (int)14.14 = 14, about 19.8 blocks away.
        int dx = (int)(Math.cos(angle) * 20);
        int dz = (int)(Math.sin(angle) * 20);

        // The offset keeps the current Y; only X and Z change here.
        BlockPos targetPos = this.blockPosition().offset(dx, 0, dz);

        // Get ground level
        if (this.level() instanceof ServerLevel serverLevel) {
            // MOTION_BLOCKING_NO_LEAVES gives the first Y above the highest solid or fluid block
            // in that column, ignoring leaves. So the target sits on top of the terrain rather
            // than inside it or on a treetop.
            int groundY = serverLevel.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                targetPos.getX(),
                targetPos.getZ()
            );
            return new BlockPos(targetPos.getX(), groundY, targetPos.getZ());
        }

        // Without a ServerLevel, the same-height offset is returned unchanged.
        return targetPos;
    }

    private void handleDespawn() {
        // Counts every tick after the goodbye, whether or not the walk is making progress.
        despawnTimer++;

        // Check if far from player or despawn timer expired
        double distance = targetPlayer != null ? this.distanceTo(targetPlayer) : 100;

        // Whichever comes first ends the walk: more than 200 ticks, or more than 30 blocks from
        // the player. A missing target counts as 100 blocks, which ends it at once.
        if (despawnTimer > DESPAWN_DELAY || distance > 30) {
            // Particle effect
            if (this.level() instanceof ServerLevel serverLevel) {
                // Twenty cloud particles spread 0.5 blocks on each axis around a point one block
                // above the feet. They are sent from the server level so nearby clients see the
                // puff as the entity is removed.
                serverLevel.sendParticles(
                    ParticleTypes.CLOUD,
                    this.getX(), this.getY() + 1.0, this.getZ(),
                    20,
                    0.5, 0.5, 0.5,
                    0.1
                );
            }

            LOGGER.info("Albert despawning");
            this.discard();
        }
    }

    // Public API
    public void setTargetPlayer(ServerPlayer player) {
        // Needs a non-null player, since getUUID is called on it. The UUID copy is what gets saved
        // and used to find the player again after a reload.
        this.targetPlayer = player;
        this.targetPlayerUUID = player.getUUID();
    }

    public void setIntroStory(String story) {
        // The story is kept whole and only split when speaking starts. It may arrive after the
        // entity reaches the player, because tick() waits beside the player until it is set.
        this.introStory = story;
        LOGGER.info("Albert received story ({} chars)", story != null ? story.length() : 0);
    }

    public boolean isSpeaking() {
        // Reads the synched value, so it also works on the client copy.
        return entityData.get(DATA_SPEAKING);
    }

    public int getSpeechPhase() {
        return entityData.get(DATA_SPEECH_PHASE);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false before any vanilla handling rejects every damage source, so health never
        // drops through this path.
        return false; // Invulnerable
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Writes the target UUID, the story and the nine phase flags. The counters and storyParts
        // are not written, so after a reload a story in progress starts again from its first part,
        // a pending pause is skipped, and the answer and despawn timers start over.
        super.addAdditionalSaveData(tag);
        if (targetPlayerUUID != null) {
            tag.putUUID("TargetPlayer", targetPlayerUUID);
        }
        if (introStory != null) {
            tag.putString("IntroStory", introStory);
        }
        tag.putBoolean("HasReachedPlayer", hasReachedPlayer);
        tag.putBoolean("HasStartedSpeaking", hasStartedSpeaking);
        tag.putBoolean("HasFinishedSpeaking", hasFinishedSpeaking);
        tag.putBoolean("HasThrownCheck", hasThrownCheck);
        tag.putBoolean("IsWalkingAway", isWalkingAway);
        tag.putBoolean("HasAskedFollowUp", hasAskedFollowUp);
        tag.putBoolean("WaitingForResponse", waitingForPlayerResponse);
        tag.putBoolean("PlayerSaidYes", playerSaidYes);
        tag.putBoolean("HasDeliveredExplanation", hasDeliveredDetailedExplanation);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // getBoolean yields false for an absent key, so a tag without these entries puts the
        // entity back at the start of the flow.
        if (tag.hasUUID("TargetPlayer")) {
            targetPlayerUUID = tag.getUUID("TargetPlayer");
        }
        if (tag.contains("IntroStory")) {
            introStory = tag.getString("IntroStory");
        }
        hasReachedPlayer = tag.getBoolean("HasReachedPlayer");
        hasStartedSpeaking = tag.getBoolean("HasStartedSpeaking");
        hasFinishedSpeaking = tag.getBoolean("HasFinishedSpeaking");
        hasThrownCheck = tag.getBoolean("HasThrownCheck");
        isWalkingAway = tag.getBoolean("IsWalkingAway");
        hasAskedFollowUp = tag.getBoolean("HasAskedFollowUp");
        waitingForPlayerResponse = tag.getBoolean("WaitingForResponse");
        playerSaidYes = tag.getBoolean("PlayerSaidYes");
        hasDeliveredDetailedExplanation = tag.getBoolean("HasDeliveredExplanation");
    }

    public boolean removeWhenFarAway(double distance) {
        // Returning false stops distance-based despawning from ever removing this entity.
        return false; // Don't auto-despawn
    }

    public boolean isPushable() {
        // Other entities cannot shove it, so it holds its position during the scene.
        return false; // Not pushable
    }

    @Override
    public Component getDisplayName() {
        // A fixed literal in §6 gold is returned here, whatever name the entity may otherwise
        // carry.
        return Component.literal("§6Albert von den Hügeln");
    }

    /**
     * Translatable entity type name
     */
    protected Component getTypeName() {
        // Only the translation key is sent here; clients resolve it to text from their language
        // files.
        return Component.translatable("entity.intelligentvillagers.albert");
    }
}
