/*
 * Implements a worker mob that gains levels from XP, becomes a professor at level 10, and runs
 * lectures whose lines come from asynchronous Ollama chat requests. Three AI goals decide where it
 * stands: ConductResearchGoal keeps it by its linked Research Center in daytime, AttendLectureGoal
 * walks students toward a nearby scholar at a podium, and GiveLectureGoal walks a speaker to its
 * podium and calls startLecture. From then on the server tick drives a phase machine (opening,
 * lecturing, discussion, closing) that waits on one pending future at a time and on a countdown
 * timer between lines. finishLecture pays knowledge to the Research Center and XP to the speaker,
 * askers and listeners, then starts a day-long cooldown. Level, XP, professor flag, podium state
 * and the current line are synced to clients; positions and cooldown are saved, but lecture
 * progress is reset to idle on load.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.inventory.ScholarMenu;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scholar Entity - The scholarly worker of iv mod.
 * 
 * Students level up through attending lectures and through daytime research in the Research Center.
 * After reaching level 10, students automatically promote to Professors.
 * 
 * Key mechanics:
 * - Students (Levels 1-9): Attend lectures, level up, and research daytime knowledge
 * - Professors (Level 10+): Give lectures to nearby students
 * - Lectures happen at the Lecture Podium, visible to players
 * - Lectures use Ollama to generate educational content
 * - Research Center gains:
 *   - +5 knowledge per regular lecture
 *   - +10 knowledge per lecture when the speaker is a professor
 *   - +1 knowledge per student research minute
 *   - Professors contribute double the normal daytime research knowledge
 */
public class ScholarEntity extends BaseWorkerEntity implements MenuProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScholarEntity.class);
    
    // Entity data accessors
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.defineId(ScholarEntity.class, EntityDataSerializers.INT);
    /**
     * Synced XP counts only the progress within the current level; addXp subtracts each level's
     * cost as it crosses it.
     */
    private static final EntityDataAccessor<Integer> DATA_XP =
            SynchedEntityData.defineId(ScholarEntity.class, EntityDataSerializers.INT);
    /**
     * Once true, this flag is cleared only by loading a save whose IsProfessor is false; setLevel
     * and promoteToProf only ever set it to true.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_PROFESSOR =
            SynchedEntityData.defineId(ScholarEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Client-visible copy of the isAtPodium field; other scholars' goals call isAtPodium() and
     * read this value, while the owner's server logic reads the field, so setAtPodium writes both.
     */
    private static final EntityDataAccessor<Boolean> DATA_AT_PODIUM =
            SynchedEntityData.defineId(ScholarEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the last broadcast line so clients can read it; finishLecture clears it to empty.
     */
    private static final EntityDataAccessor<String> DATA_CURRENT_STORY =
            SynchedEntityData.defineId(ScholarEntity.class, EntityDataSerializers.STRING);

    /**
     * Level at which setLevel sets the professor flag and getLevelBasedPrompt switches to the
     * professor topics.
     */
    private static final int PROFESSOR_LEVEL = 10;
    /**
     * Base cost of one level; getXpForNextLevel adds 20 per current level on top.
     */
    private static final int XP_PER_LEVEL = 100;
    private static final int KNOWLEDGE_PER_LECTURE = 5;   // Base knowledge points gained by Research Center per lecture
    private static final int STORY_RADIUS = 14;           // Radius for lecture gathering
    /**
     * 20 × 60 × 20 = 24000 ticks; tick counts it down on every server tick, day or night.
     */
    private static final int LECTURE_COOLDOWN_TICKS = 20 * 60 * 20; // 20 minutes (one in-game day)
    /**
     * Upper bound on completed question-and-answer rounds per lecture; only a shown professor
     * answer counts toward it.
     */
    private static final int MAX_STUDENT_QUESTIONS = 2;
    
    // Research Center linkage
    private BlockPos researchCenterPos = null;

    // Lecture podium linkage
    private BlockPos podiumPos = null;
    /**
     * Ticks until this scholar may lecture again; finishLecture sets it to LECTURE_COOLDOWN_TICKS,
     * and GiveLectureGoal keeps running only while it is zero or less.
     */
    private int lectureCooldown = 0;
    /**
     * Server-side mirror of DATA_AT_PODIUM, true from startLecture until finishLecture; it is also
     * the guard that stops startLecture from restarting a running lecture.
     */
    private boolean isAtPodium = false;
    private OllamaClient ollamaClient = null;
    
    // Lecture phase machine
    private enum LecturePhase { IDLE, OPENING, LECTURING, DISCUSSION, CLOSING }
    /**
     * Advanced only by tickLecturePhase; tick runs that machine only while this is not IDLE and
     * the scholar is at the podium.
     */
    private LecturePhase lecturePhase = LecturePhase.IDLE;
    /**
     * Countdown in ticks before the next phase step; at 20 ticks per second, 60 is three seconds.
     */
    private int lectureLineTimer = 0;
    /**
     * Conversation context passed with student questions and professor answers; student lines are
     * added with role user, lecture and answer lines with role assistant.
     */
    private final List<OllamaClient.ConversationMessage> lectureHistory = new ArrayList<>();
    /**
     * At most one request is in flight; while this is non-null, tickLecturePhase only polls
     * isDone, so the timer and phase are frozen.
     */
    private CompletableFuture<String> pendingOllamaResult = null;
    /**
     * Tells dispatchOllamaResult and getFallbackLine which kind of reply the pending future holds;
     * it is always set and cleared together with pendingOllamaResult.
     */
    private enum PendingType { LECTURE, STUDENT_QUESTION, PROFESSOR_ANSWER }
    private PendingType pendingType = null;
    /**
     * Lecture text quoted inside every student question prompt.
     */
    private String lastLectureText = "";
    /**
     * Counts completed rounds and is compared against MAX_STUDENT_QUESTIONS in the DISCUSSION
     * step.
     */
    private int discussionStudentsAsked = 0;
    /**
     * Student whose question is being generated; set in DISCUSSION and cleared when the
     * professor's answer is shown.
     */
    private ScholarEntity currentDiscussionStudent = null;
    /**
     * UUIDs of students who asked a question: they are skipped when the next asker is picked, get
     * the participant bonus and are left out of the listener bonus. Only startLecture clears it,
     * so it is still intact when finishLecture pays out.
     */
    private final Set<UUID> activeParticipants = new HashSet<>();
    /**
     * Ticks of eligible daytime research counted toward RESEARCH_CONTRIBUTION_INTERVAL; it is not
     * reset when the conditions lapse, so progress carries across interruptions, though it is not
     * saved.
     */
    private int researchContributionTimer = 0;
    private static final int RESEARCH_CONTRIBUTION_INTERVAL = 1200; // 60 seconds (in ticks)
    private static final int KNOWLEDGE_PER_RESEARCH_MINUTE = 1;

    public ScholarEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Each scholar owns its own client instance, created on both sides, although only the
        // server tick sends requests.
        this.ollamaClient = new OllamaClient();
    }

    /**
     * Defaults for a new scholar: level 1, no XP, student, not at the podium, no current line.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LEVEL, 1);
        builder.define(DATA_XP, 0);
        builder.define(DATA_IS_PROFESSOR, false);
        builder.define(DATA_AT_PODIUM, false);
        builder.define(DATA_CURRENT_STORY, "");
    }

    /**
     * Health 20 and movement speed 0.25 on top of the standard mob attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);
    }

    @Override
    protected void registerGoals() {
        // Lower priority numbers take precedence, so with shared MOVE flags attending a lecture
        // (7) outranks walking to give one (8), and both outrank research (9).
        super.registerGoals();
        // Students research Minecraft knowledge during the day, unless a lecture is given or attended.
        this.goalSelector.addGoal(9, new ConductResearchGoal(this));
        // Scholar lecture goals
        this.goalSelector.addGoal(7, new AttendLectureGoal(this));
        this.goalSelector.addGoal(8, new GiveLectureGoal(this));
    }

    /**
     * Custom display name showing level and role
     */
    @Override
    public Component getDisplayName() {
        // Built from synced data, so it also works on the client, e.g. Professor (Lvl 12) or
        // Student (Lvl 3).
        String title = this.isProfessor() ? "Professor" : "Student";
        return Component.literal(title + " (Lvl " + this.getLevel() + ")");
    }


    // Menu implementation
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu receives this entity's network id, the same id mobInteract writes into the
        // open-menu buffer.
        return new ScholarMenu(id, inv, this.getId());
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only a main-hand click on the server opens the menu; the buffer carries the entity id to
        // the client-side menu.
        if (!this.level().isClientSide && hand == InteractionHand.MAIN_HAND) {
            player.openMenu(this, buf -> {
                buf.writeVarInt(this.getId());
            });
            return InteractionResult.SUCCESS;
        }
        // Client and off-hand clicks end here: sidedSuccess gives SUCCESS on the client and
        // CONSUME on the server.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    // Level system
    public int getLevel() {
        return this.entityData.get(DATA_LEVEL);
    }

    public void setLevel(int level) {
        // Captured before the write so the promotion branch can tell a real crossing of level 10
        // from a call that stays above it.
        int oldLevel = this.getLevel();
        // The stored level is clamped to at least 1, but the promotion test below uses the raw
        // argument.
        this.entityData.set(DATA_LEVEL, Math.max(1, level));

        // Student-to-Professor promotion at level 10
        if (level >= PROFESSOR_LEVEL && !this.isProfessor()) {
            // Promotion only sets the flag; passing a lower level later does not demote the
            // scholar.
            this.entityData.set(DATA_IS_PROFESSOR, true);

            // Emit the promotion quote once, on the exact transition into professor status.
            if (oldLevel < PROFESSOR_LEVEL && level >= PROFESSOR_LEVEL
                    && !this.level().isClientSide
                    && this.level() instanceof ServerLevel serverLevel) {
                // Speech and the level-up sound run only on the server; the sound uses a null
                // player, so every nearby player hears it at the scholar's position.
                LOGGER.info("[Scholar] Student promoted to Professor at level {}", level);
                CitizenSpeechSystem.speak(this, "Professor", "Nach all den Vorlesungen und Diskussionen habe ich genug gelernt — ich bin nun selbst Professor! Ab heute werde ich eigene Vorlesungen halten.");
                this.level().playSound(
                    null,
                    this.blockPosition(),
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.NEUTRAL,
                    1.0f,
                    1.0f
                );
            }
        }
    }

    public int getXp() {
        return this.entityData.get(DATA_XP);
    }

    public void addXp(int amount) {
        // Worked example: at level 1 with 0 XP, adding 130 meets the cost 120, so XP becomes 10
        // and the level 2; the next cost of 140 exceeds 10 and the loop stops. A large gain can
        // cross several levels in one call, while a negative amount skips the loop and never
        // lowers the level.
        int currentXp = this.getXp() + amount;
        int currentLevel = this.getLevel();

        // Check for level up
        while (currentXp >= getXpForNextLevel(currentLevel)) {
            currentXp -= getXpForNextLevel(currentLevel);
            currentLevel++;
        }

        this.entityData.set(DATA_XP, currentXp);
        // setLevel runs after the XP write and may trigger the professor promotion.
        this.setLevel(currentLevel);
    }

    /**
     * Cost to leave the given level is 100 + 20 × level, so level 1 needs 120 and level 9 needs
     * 280; going from level 1 to level 10 takes 1800 XP in total.
     */
    public int getXpForNextLevel(int level) {
        // Increasing XP requirement per level
        return XP_PER_LEVEL + (level * 20);
    }

    // Professor status
    public boolean isProfessor() {
        return this.entityData.get(DATA_IS_PROFESSOR);
    }

    /**
     * Promote this student to professor status.
     * Requires level 10.
     */
    public void promoteToProf() {
        // Unlike setLevel, this sets the flag silently, with no speech or sound.
        if (this.getLevel() >= PROFESSOR_LEVEL) {
            this.entityData.set(DATA_IS_PROFESSOR, true);
        }
    }

    // Podium state
    public boolean isAtPodium() {
        return this.entityData.get(DATA_AT_PODIUM);
    }

    public void setAtPodium(boolean atPodium) {
        // Writes both the synced value and the server field so they stay equal; prefer this setter
        // over writing either one directly.
        this.entityData.set(DATA_AT_PODIUM, atPodium);
        this.isAtPodium = atPodium;
    }

    // Current lecture line, synced to clients.
    public String getCurrentStory() {
        return this.entityData.get(DATA_CURRENT_STORY);
    }

    public void setCurrentStory(String story) {
        // Null is normalized to an empty string, the same value finishLecture writes to clear the
        // line.
        this.entityData.set(DATA_CURRENT_STORY, story != null ? story : "");
    }

    // Research Center linkage
    public void setResearchCenterPos(BlockPos pos) {
        // Stores an immutable copy so a mutable position passed in cannot move the link later; the
        // anchor receives the position as given.
        this.researchCenterPos = pos != null ? pos.immutable() : null;
        super.setAnchor(pos);
    }

    public BlockPos getResearchCenterPos() {
        return this.researchCenterPos;
    }

    // Podium linkage
    public void setPodiumPos(BlockPos pos) {
        // Immutable copy, as in setResearchCenterPos; with no podium linked, GiveLectureGoal
        // starts the lecture wherever the scholar stands.
        this.podiumPos = pos != null ? pos.immutable() : null;
    }

    public BlockPos getPodiumPos() {
        return this.podiumPos;
    }

    // Lecture mechanics
    /**
     * Start a lecture at the podium, unless on cooldown or already lecturing.
     */
    public void startLecture() {
        // A call while cooling down or already lecturing returns at once, so repeated calls cannot
        // restart a running lecture.
        if (this.lectureCooldown > 0 || this.isAtPodium) {
            return;
        }

        // Every piece of per-lecture state is reset, including any leftover pending future, before
        // the greeting is broadcast.
        this.setAtPodium(true);
        this.lecturePhase = LecturePhase.OPENING;
        this.lectureLineTimer = 0;
        this.lectureHistory.clear();
        this.lastLectureText = "";
        this.discussionStudentsAsked = 0;
        this.activeParticipants.clear();
        this.currentDiscussionStudent = null;
        this.pendingOllamaResult = null;
        this.pendingType = null;

        String greeting = this.isProfessor()
            ? "Willkommen, liebe Studenten, zur heutigen Vorlesung. Nehmt Platz und hört zu."
            : "Hallo zusammen, ich teile heute mein Wissen mit euch.";
        // The greeting depends on professor status; the 60-tick timer below holds it for three
        // seconds before OPENING moves on to the Ollama request.
        broadcastLine(greeting);
        this.lectureLineTimer = 60;
    }

    /** Tick-driven lecture phase machine: handles timing, ollama results, and phase transitions. */
    private void tickLecturePhase() {
        // Drain pending Ollama result first
        if (this.pendingOllamaResult != null) {
            // get() is only reached after isDone, so the server tick never waits on the network;
            // until then the method returns on every tick.
            if (this.pendingOllamaResult.isDone()) {
                handlePendingOllamaResult();
            }
            return;
        }

        // Wait for display timer
        if (this.lectureLineTimer > 0) {
            this.lectureLineTimer--;
            return;
        }

        // Each case runs once per timer expiry; a case that starts a request leaves the timer at
        // zero, and polling takes over on the next tick.
        switch (this.lecturePhase) {
            case OPENING -> {
                // Transition to main lecture
                this.lecturePhase = LecturePhase.LECTURING;
                // The phase is already LECTURING when the reply arrives; dispatch then sets a
                // 100-tick display timer, and the next expiry moves on to DISCUSSION.
                requestLectureFromOllama();
            }
            case LECTURING -> {
                // Lecture text displayed, move to discussion
                this.lecturePhase = LecturePhase.DISCUSSION;
                this.lectureLineTimer = 80; // 4 second pause before first student question
            }
            case DISCUSSION -> {
                // Student asks a question or wraps up
                if (this.discussionStudentsAsked < MAX_STUDENT_QUESTIONS) {
                    // Each round asks a new student; if none is left in range, the lecture closes
                    // early even with fewer than two rounds.
                    ScholarEntity nextStudent = pickNextStudentForQuestion();
                    if (nextStudent != null) {
                        this.currentDiscussionStudent = nextStudent;
                        requestStudentQuestion(nextStudent);
                    } else {
                        // No more students, close lecture
                        this.lecturePhase = LecturePhase.CLOSING;
                        // 20 ticks, one second, before the farewell line.
                        this.lectureLineTimer = 20;
                    }
                } else {
                    // Both rounds are done; close after one second.
                    this.lecturePhase = LecturePhase.CLOSING;
                    this.lectureLineTimer = 20;
                }
            }
            case CLOSING -> {
                String farewell = "Das war die Vorlesung für heute. Denkt über das Gelernte nach — wir sehen uns morgen.";
                // The farewell is broadcast before finishLecture clears the podium flag and the
                // current line.
                broadcastLine(farewell);
                finishLecture();
            }
            default -> { } // IDLE — nothing
        }
    }

    private void requestLectureFromOllama() {
        String prompt = getLevelBasedPrompt();
        this.pendingType = PendingType.LECTURE;
        // The lecture request carries an empty history; its reply becomes the first assistant
        // entry in lectureHistory.
        this.pendingOllamaResult = this.ollamaClient.chat("Professor", prompt, new ArrayList<>(), "scholar");
    }

    private void requestStudentQuestion(ScholarEntity student) {
        int studentLevel = student.getLevel();
        // The prompt quotes the lecture text and the asking student's level, and a copy of the
        // lecture history goes with the request.
        String prompt = "Du bist ein neugieriger Minecraft-Student (Level " + studentLevel + "). Der Professor hat gerade erklärt: \"" + lastLectureText + "\". Stelle eine konkrete Frage dazu, wirf etwas ein, oder korrigiere falls etwas unklar ist. Maximal 1-2 Sätze. Bleib im Minecraft-Kontext.";
        this.pendingType = PendingType.STUDENT_QUESTION;
        this.pendingOllamaResult = this.ollamaClient.chat("Student", prompt, new ArrayList<>(this.lectureHistory), "scholar");
    }

    private void requestProfessorAnswer(String studentQuestion) {
        // The question is appended before the history is copied, so the answer request sees it as
        // the latest user message.
        this.lectureHistory.add(new OllamaClient.ConversationMessage("user", studentQuestion));
        String prompt = "Ein Student fragt: \"" + studentQuestion + "\". Antworte kurz und klar als Professor. Beziehe dich auf Minecraft-Mechaniken. Max 2 Sätze.";
        this.pendingType = PendingType.PROFESSOR_ANSWER;
        // This replaces pendingOllamaResult while handlePendingOllamaResult is still handling the
        // question; that method's identity check keeps this new future alive.
        this.pendingOllamaResult = this.ollamaClient.chat("Professor", prompt, new ArrayList<>(this.lectureHistory), "scholar");
    }

    private void handlePendingOllamaResult() {
        // Remembers which future is being handled, so the check at the end can tell whether
        // dispatch queued a follow-up request.
        CompletableFuture<String> handledResult = this.pendingOllamaResult;
        try {
            String result = this.pendingOllamaResult.get();
            // Null or empty replies, replies starting with Entschuldigung and replies containing
            // the § formatting character are replaced by the canned line for the same request
            // type.
            if (result == null || result.isEmpty() || result.startsWith("Entschuldigung") || result.indexOf('§') >= 0) {
                result = getFallbackLine(this.pendingType);
            }
            dispatchOllamaResult(result);
        } catch (Exception e) {
            // A failed or cancelled future also falls back, so the phase machine always receives a
            // line and keeps moving.
            LOGGER.warn("[Scholar] Ollama result error: {}", e.getMessage());
            dispatchOllamaResult(getFallbackLine(this.pendingType));
        }
        // A student question queues the professor's answer; keep that request alive.
        if (this.pendingOllamaResult == handledResult) {
            // Cleared only when no follow-up was queued: after LECTURE or PROFESSOR_ANSWER both
            // fields reset and the timer runs again, while after STUDENT_QUESTION the new answer
            // future stays pending.
            this.pendingOllamaResult = null;
            this.pendingType = null;
        }
    }

    private void dispatchOllamaResult(String text) {
        // pendingType is set together with the future being handled, so it is non-null here and
        // all three cases are covered.
        switch (this.pendingType) {
            case LECTURE -> {
                // The lecture reply becomes lastLectureText for student prompts and the first
                // assistant turn in the history.
                this.lastLectureText = text;
                setCurrentStory(text);
                lectureHistory.add(new OllamaClient.ConversationMessage("assistant", text));
                broadcastLine(text);
                this.lectureLineTimer = 100; // 5 seconds after lecture
            }
            case STUDENT_QUESTION -> {
                // With no current student nothing is said or queued; the pending state is then
                // cleared and the next DISCUSSION step picks again without counting a round.
                if (this.currentDiscussionStudent != null) {
                    String studentSpeaker = "Student Lvl " + this.currentDiscussionStudent.getLevel();
                    // The question is spoken by the student entity under a label built from its
                    // level, and the sound plays at the student's position.
                    CitizenSpeechSystem.speak(this.currentDiscussionStudent, studentSpeaker, text);
                    this.level().playSound(
                        null,
                        this.currentDiscussionStudent.blockPosition(),
                        net.minecraft.sounds.SoundEvents.VILLAGER_AMBIENT,
                        net.minecraft.sounds.SoundSource.NEUTRAL,
                        1.0f,
                        1.0f
                    );
                    this.lectureHistory.add(new OllamaClient.ConversationMessage("user", text));
                    // Marks the student as a participant, so it is not picked again and gets the
                    // participant bonus.
                    this.activeParticipants.add(this.currentDiscussionStudent.getUUID());
                    requestProfessorAnswer(text);
                }
            }
            case PROFESSOR_ANSWER -> {
                broadcastLine(text);
                this.lectureHistory.add(new OllamaClient.ConversationMessage("assistant", text));
                // A round counts only once the professor's answer has been shown.
                this.discussionStudentsAsked++;
                this.currentDiscussionStudent = null;
                this.lectureLineTimer = 60; // 3 seconds after answer
            }
        }
    }

    private String getFallbackLine(PendingType type) {
        // Exhaustive over PendingType: one canned line per kind of request.
        return switch (type) {
            case LECTURE -> "Heute lernen wir etwas Neues. Achtet gut auf die Details.";
            case STUDENT_QUESTION -> "Können Sie das noch einmal erklären?";
            case PROFESSOR_ANSWER -> "Gute Frage. Die Antwort liegt in der richtigen Anwendung der Materialien.";
        };
    }

    /** Show the spoken line in chat and as a billboard above the scholar. */
    private void broadcastLine(String text) {
        // An empty line changes nothing: no story update, speech or sound.
        if (text == null || text.isEmpty()) {
            return;
        }

        setCurrentStory(text);
        String title = this.isProfessor() ? "Professor" : "Student";
        // The label is rebuilt from current status and level for every line, e.g. Student Lvl 7.
        String speakerName = title + " Lvl " + this.getLevel();
        CitizenSpeechSystem.speak(this, speakerName, text);

        // A null player means every nearby player hears the sound at the speaker's position.
        this.level().playSound(
            null,
            this.blockPosition(),
            net.minecraft.sounds.SoundEvents.VILLAGER_AMBIENT,
            net.minecraft.sounds.SoundSource.NEUTRAL,
            1.0f,
            1.0f
        );
    }

    /** Pick the next eligible student scholar for a discussion question. */
    private ScholarEntity pickNextStudentForQuestion() {
        // The candidate list needs the server registry; on a client level no student is chosen,
        // which would end the discussion.
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        // The 14-block radius is compared squared, against 196.
        double radiusSqr = STORY_RADIUS * STORY_RADIUS;
        List<ScholarEntity> candidates = new ArrayList<>();

        for (ScholarEntity s : WorkerRegistry.getInstance().getWorkersByType(serverLevel, ScholarEntity.class)) {
            // Eligible askers are nearby non-professor scholars other than the speaker that have
            // not asked yet; they do not have to be running AttendLectureGoal.
            if (s == this || s.isProfessor()) {
                continue;
            }
            if (s.distanceToSqr(this) > radiusSqr) {
                continue;
            }
            if (activeParticipants.contains(s.getUUID())) {
                continue;
            }
            candidates.add(s);
        }

        if (candidates.isEmpty()) {
            return null;
        }
        // A uniform random choice among candidates, using the entity's random source.
        return candidates.get(random.nextInt(candidates.size()));
    }

    private void finishLecture() {
        // Clearing the podium flag makes listeners' AttendLectureGoal fail its next continuation
        // check; the cooldown set below ends GiveLectureGoal the same way.
        setAtPodium(false);
        setCurrentStory("");
        this.lecturePhase = LecturePhase.IDLE;
        this.lectureCooldown = LECTURE_COOLDOWN_TICKS;
        this.lectureHistory.clear();
        this.lastLectureText = "";

        // Knowledge goes only to a loaded Research Center block entity at the linked position;
        // otherwise this payout is skipped with no retry.
        if (this.researchCenterPos != null && this.level() instanceof ServerLevel serverLevel) {
            if (serverLevel.isLoaded(this.researchCenterPos)) {
                BlockEntity be = serverLevel.getBlockEntity(this.researchCenterPos);
                if (be instanceof ResearchCenterBlockEntity researchCenter) {
                    // Professor status is read before the XP award below, so a lecture that
                    // promotes its speaker still pays 5 knowledge, not 10.
                    int knowledgeGain = this.isProfessor() ? (KNOWLEDGE_PER_LECTURE * 2) : KNOWLEDGE_PER_LECTURE;
                    researchCenter.addKnowledgePoints(knowledgeGain);
                }
            }
        }

        // Speaker XP: 15 for a professor, 10 for a student.
        this.addXp(this.isProfessor() ? 15 : 10);
        // Both payouts run after the podium flag is cleared but before the next startLecture
        // resets activeParticipants.
        rewardParticipants();
        notifyNearbyScholars();
    }

    /** Scholars who participated get a small XP bonus. */
    private void rewardParticipants() {
        if (this.level() == null || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        for (ScholarEntity scholar : WorkerRegistry.getInstance().getWorkersByType(serverLevel, ScholarEntity.class)) {
            if (activeParticipants.contains(scholar.getUUID())) {
                // Every registered participant gets 8 XP, with no distance check at payout time.
                scholar.addXp(8);
            }
        }
    }

    /** Nearby non-professor scholars that did not take part in the discussion get a small XP. */
    private void notifyNearbyScholars() {
        if (this.level() == null || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        double radiusSqr = STORY_RADIUS * STORY_RADIUS;
        for (ScholarEntity scholar : WorkerRegistry.getInstance().getWorkersByType(serverLevel, ScholarEntity.class)) {
            if (scholar == this || scholar.isProfessor()) {
                continue;
            }
            if (scholar.distanceToSqr(this) > radiusSqr) {
                continue;
            }
            if (activeParticipants.contains(scholar.getUUID())) {
                continue;
            }
            // Nearby students who only listened get 3 XP; askers were already paid in
            // rewardParticipants.
            scholar.addXp(3);
        }
    }

    @Override
    public void tick() {
        // Run base tick
        super.tick();

        // Skip on client side
        if (this.level().isClientSide) {
            // All lecture, cooldown and research logic is server-only; clients see its results
            // through synced data.
            return;
        }

        // Decrease lecture cooldown
        if (this.lectureCooldown > 0) {
            this.lectureCooldown--;
        }

        // Handle lecture phase machine
        if (this.isAtPodium && this.lecturePhase != LecturePhase.IDLE) {
            // The phase machine runs here, apart from GiveLectureGoal, so a lecture once started
            // keeps going even if that goal stops.
            tickLecturePhase();
        }

        // Passive knowledge contribution from daytime research.
        if (!this.isAtPodium && this.lecturePhase == LecturePhase.IDLE &&
            this.researchCenterPos != null &&
            !this.isSleepingIV &&
            !this.shouldStopWorking() &&
            this.level().isDay()) {
            // Every tick that meets all the conditions counts; 1200 counted ticks trigger one
            // contribution and the counter restarts.
            this.researchContributionTimer++;
            if (this.researchContributionTimer >= RESEARCH_CONTRIBUTION_INTERVAL) {
                this.researchContributionTimer = 0;
                // The counter resets before the distance check inside, so an attempt out of range
                // still uses up a full interval.
                this.contributeResearchKnowledge();
            }
        }
    }

    private void contributeResearchKnowledge() {
        if (this.researchCenterPos == null) {
            return;
        }
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Distance check: must be within 16 blocks of the Research Center.
        if (this.distanceToSqr(
                this.researchCenterPos.getX() + 0.5,
                this.researchCenterPos.getY(),
                this.researchCenterPos.getZ() + 0.5
        ) > 256.0) {
            // Distance is measured to the block's x/z center at its base height; 256 is 16
            // squared, so a scholar 17 blocks away adds nothing.
            return;
        }

        if (!serverLevel.isLoaded(this.researchCenterPos)) {
            return;
        }
        BlockEntity be = serverLevel.getBlockEntity(this.researchCenterPos);
        if (be instanceof ResearchCenterBlockEntity researchCenter) {
            // A professor adds 2 points per interval and a student 1; either way the scholar also
            // gains 2 XP, so research alone slowly levels a student.
            int amount = this.isProfessor()
                    ? (KNOWLEDGE_PER_RESEARCH_MINUTE * 2)
                    : KNOWLEDGE_PER_RESEARCH_MINUTE;
            researchCenter.addKnowledgePoints(amount);
            this.addXp(2);
        }
    }

    /**
     * Get a lecture prompt matching this scholar's level
     */
    private String getLevelBasedPrompt() {
        // Bands: 1–2 basic, 3–4 intermediate, 5–6 advanced, 7–9 expert, 10 and above professor;
        // the band follows the level, not the professor flag.
        int level = this.getLevel();
        
        // Use Minecraft-specific prompts based on level
        if (level <= 2) {
            return getBasicPrompt();
        } else if (level <= 4) {
            return getIntermediatePrompt();
        } else if (level <= 6) {
            return getAdvancedPrompt();
        } else if (level <= 9) {
            return getExpertPrompt();
        } else {
            return getProfessorPrompt();
        }
    }
    
    private String getBasicPrompt() {
        // Level 1-2: Absolute basics - how to craft the most basic tools
        List<String> topics = List.of(
            "Erkläre in 2-3 Sätzen, wie man eine Holzschaufel in Minecraft herstellt.",
            "Erkläre in 2-3 Sätzen, wie man einen Ofen baut und wofür man ihn nutzt.",
            "Erkläre in 2-3 Sätzen, wie man ein Bett herstellt und warum es wichtig ist.",
            "Erkläre in 2-3 Sätzen, wie man eine Truhe craftet.",
            "Erkläre in 2-3 Sätzen, wie man Fackeln herstellt.",
            "Erkläre in 2-3 Sätzen, wie man Holz abbaut und warum es die wichtigste Ressource ist.",
            "Erkläre in 2-3 Sätzen, wie man eine Werkbank baut und nutzt."
        );
        // Each call picks one topic uniformly at random, so consecutive lectures may repeat a
        // topic.
        return topics.get(random.nextInt(topics.size()));
    }
    
    private String getIntermediatePrompt() {
        // Level 3-4: Basic crafting and survival
        List<String> topics = List.of(
            "Erkläre in 2-3 Sätzen, wie man Eisen schmilzt und was man damit machen kann.",
            "Erkläre in 2-3 Sätzen, wie Landwirtschaft in Minecraft funktioniert.",
            "Erkläre in 2-3 Sätzen, wie man ein sicheres Haus gegen Monster baut.",
            "Erkläre in 2-3 Sätzen, wie man Tiere züchtet und warum das nützlich ist.",
            "Erkläre in 2-3 Sätzen, wie man eine sichere Mine gräbt."
        );
        return topics.get(random.nextInt(topics.size()));
    }
    
    private String getAdvancedPrompt() {
        // Level 5-6: Advanced mechanics
        List<String> topics = List.of(
            "Erkläre in 2-3 Sätzen, wie Redstone-Fackeln und Repeater funktionieren.",
            "Erkläre in 2-3 Sätzen, wie man einen Komparator in Minecraft benutzt.",
            "Erkläre in 2-3 Sätzen, wie Kolben und Klebekolben funktionieren und was man damit bauen kann.",
            "Erkläre in 2-3 Sätzen, wie man Tränke braut und welche Zutaten man braucht.",
            "Erkläre in 2-3 Sätzen, wie Verzauberungen funktionieren und wie man sie bekommt."
        );
        return topics.get(random.nextInt(topics.size()));
    }
    
    private String getExpertPrompt() {
        // Level 7-9: Complex builds
        List<String> topics = List.of(
            "Erkläre in 2-3 Sätzen, wie man eine Redstone-Uhr baut.",
            "Erkläre in 2-3 Sätzen, wie man eine automatische Farm baut.",
            "Erkläre in 2-3 Sätzen, wie ein T-Flip-Flop in Minecraft funktioniert.",
            "Erkläre in 2-3 Sätzen, wie man einen BUD-Schalter baut.",
            "Erkläre in 2-3 Sätzen, wie Hopper-Sortiermaschinen funktionieren."
        );
        return topics.get(random.nextInt(topics.size()));
    }
    
    private String getProfessorPrompt() {
        // Level 10+: Deep theory
        List<String> topics = List.of(
            "Erkläre in 3 Sätzen detailliert die Theorie hinter komplexen Redstone-Schaltkreisen.",
            "Erkläre in 3 Sätzen, wie man eine vollautomatische Eisenfarm baut und warum sie funktioniert.",
            "Erkläre in 3 Sätzen, wie man effiziente Raid-Farmen baut und die Drops nutzt.",
            "Erkläre in 3 Sätzen fortgeschrittene Techniken zum Verteidigen einer Basis gegen Raubzüge.",
            "Erkläre in 3 Sätzen die optimale Belegung eines Dorfes für maximale Handelsgewinne."
        );
        return topics.get(random.nextInt(topics.size()));
    }

    /**
     * Save custom data
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ScholarLevel", this.getLevel());
        tag.putInt("ScholarXp", this.getXp());
        tag.putBoolean("IsProfessor", this.isProfessor());
        tag.putInt("LectureCooldown", this.lectureCooldown);
        // The phase is written, but readAdditionalSaveData always restores IDLE, so an interrupted
        // lecture is not resumed.
        tag.putString("LecturePhase", this.lecturePhase.name());

        // Each position is stored as three ints and only when linked; if its keys are missing on
        // load, the field is left unchanged.
        if (this.researchCenterPos != null) {
            tag.putInt("ResearchCenterX", this.researchCenterPos.getX());
            tag.putInt("ResearchCenterY", this.researchCenterPos.getY());
            tag.putInt("ResearchCenterZ", this.researchCenterPos.getZ());
        }

        if (this.podiumPos != null) {
            tag.putInt("PodiumX", this.podiumPos.getX());
            tag.putInt("PodiumY", this.podiumPos.getY());
            tag.putInt("PodiumZ", this.podiumPos.getZ());
        }

    }

    /**
     * Load custom data
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading goes through setLevel, so a missing key (read as 0) becomes level 1; the saved
        // professor flag is then written directly and overrides whatever setLevel set.
        this.setLevel(tag.getInt("ScholarLevel"));
        this.entityData.set(DATA_XP, tag.getInt("ScholarXp"));
        this.entityData.set(DATA_IS_PROFESSOR, tag.getBoolean("IsProfessor"));

        // The cooldown is restored only when present; otherwise the current value stays.
        if (tag.contains("LectureCooldown")) {
            this.lectureCooldown = tag.getInt("LectureCooldown");
        }
        // Lecture state always restarts idle and off the podium; pending requests and discussion
        // fields are not restored.
        this.lecturePhase = LecturePhase.IDLE;
        this.isAtPodium = false;
        this.entityData.set(DATA_AT_PODIUM, false);

        if (tag.contains("ResearchCenterX")) {
            // Assigned directly rather than through setResearchCenterPos, so super.setAnchor is
            // not called from here.
            this.researchCenterPos = new BlockPos(
                    tag.getInt("ResearchCenterX"),
                    tag.getInt("ResearchCenterY"),
                    tag.getInt("ResearchCenterZ")
            );
        }

        if (tag.contains("PodiumX")) {
            this.podiumPos = new BlockPos(
                    tag.getInt("PodiumX"),
                    tag.getInt("PodiumY"),
                    tag.getInt("PodiumZ")
            );
        }

    }

    /**
     * Goal that keeps scholars at their Research Center during the day,
     * unless a lecture is running nearby.
     */
    private class ConductResearchGoal extends Goal {
        private final ScholarEntity scholar;
        private int scanCooldown = 0;

        public ConductResearchGoal(ScholarEntity scholar) {
            this.scholar = scholar;
            // Holds only MOVE, so it can run alongside a goal that controls only looking.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (scholar.isSleepingIV) return false;
            if (scholar.shouldStopWorking()) return false;
            if (scholar.shouldYieldForNeeds()) return false;
            if (!scholar.level().isDay()) return false;
            if (scholar.isAtPodium) return false; // never parallel to lectures
            if (scholar.researchCenterPos == null) return false;
            // The counter only drops on calls that get past the earlier checks; at zero a full
            // registry scan runs and re-arms it for 100 ticks.
            if (scanCooldown-- > 0) return false;
            scanCooldown = 100; // check every 5 seconds

            // During a lecture nobody researches (event exclusion)
            if (scholar.level() instanceof ServerLevel serverLevel) {
                double radiusSq = STORY_RADIUS * STORY_RADIUS;
                for (ScholarEntity s : WorkerRegistry.getInstance()
                        .getWorkersByType(serverLevel, ScholarEntity.class)) {
                    // Any other scholar at a podium within 14 blocks prevents research from
                    // starting.
                    if (s != scholar && s.isAtPodium() && s.distanceToSqr(scholar) <= radiusSq) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (scholar.isSleepingIV) return false;
            if (scholar.shouldStopWorking()) return false;
            if (scholar.isAtPodium) return false;
            // Unlike canUse, this ignores needs and nearby lectures; a lecture ends research only
            // when a higher-priority goal takes the MOVE flag.
            return scholar.level().isDay();
        }

        @Override
        public void tick() {
            // Walks at speed 0.8 until the router reports the scholar at the interaction spot,
            // then stops it there on each tick.
            if (!NavigationCommandRouter.isAtInteraction(scholar, scholar.researchCenterPos)) {
                NavigationCommandRouter.moveToInteraction(scholar, scholar.researchCenterPos, 0.8D);
            } else {
                NavigationCommandRouter.stop(scholar);
            }
        }

        @Override
        public void start() {
            // Start and stop are reported to the debug tracker with the current game time, or 0
            // when there is no level.
            GoalTracker.getInstance().onGoalStart(
                scholar.getId(),
                scholar.getName().getString(),
                "ScholarEntity",
                "ConductResearchGoal",
                scholar.level() != null ? scholar.level().getGameTime() : 0
            );
        }

        @Override
        public void stop() {
            GoalTracker.getInstance().onGoalComplete(
                scholar.getId(),
                "ConductResearchGoal",
                scholar.level() != null ? scholar.level().getGameTime() : 0
            );
            // Navigation stops on exit so a pending path to the center does not carry over into
            // the next goal.
            NavigationCommandRouter.stop(scholar);
        }
    }

    /**
     * Goal that makes Scholars attend lectures.
     * 
     * Students walk toward the speaking scholar and stand near them to "listen".
     * They look at the speaking scholar while attending. 
     */
    private class AttendLectureGoal extends Goal {
        private final ScholarEntity scholar;
        private ScholarEntity speakingScholar = null;
        private int scanCooldown = 0;

        public AttendLectureGoal(ScholarEntity scholar) {
            this.scholar = scholar;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Never attend lectures while sleeping or too busy
            if (scholar.isSleepingIV) return false;
            if (scholar.shouldStopWorking()) return false;
            if (scholar.shouldYieldForNeeds()) return false;

            // Need something to attend (not the speaker)
            if (scholar.isAtPodium() || scholar.isProfessor()) return false;
            
            // Must have a Research Center to be part of
            if (scholar.researchCenterPos == null) {
                return false;
            }
            
            // Check cooldown
            if (scanCooldown-- > 0) {
                return false;
            }
            // Scans once a second, but only on calls that pass the cheaper checks above.
            scanCooldown = 20; // Check every second
            
            // Find any nearby scholar who is currently lecturing
            if (!(scholar.level() instanceof ServerLevel serverLevel)) {
                return false;
            }
            
            double radiusSqr = STORY_RADIUS * STORY_RADIUS;
            
            for (ScholarEntity s : WorkerRegistry.getInstance().getWorkersByType(serverLevel, ScholarEntity.class)) {
                // The first matching lecturer in registry order is chosen; when two lectures
                // overlap in range, that order decides which one is attended.
                if (s != scholar && s.isAtPodium() && s.distanceToSqr(scholar) <= radiusSqr) {
                    speakingScholar = s;
                    return true;
                }
            }
            
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            if (scholar.isSleepingIV) return false;
            if (scholar.shouldStopWorking()) return false;
            if (scholar.shouldYieldForNeeds()) return false;
            // Keep listening while the speaker is still lecturing
            return speakingScholar != null && speakingScholar.isAlive() && speakingScholar.isAtPodium();
        }

        @Override
        public void start() {
            // Track goal start
            GoalTracker.getInstance().onGoalStart(
                scholar.getId(),
                scholar.getName().getString(),
                "ScholarEntity",
                "AttendLectureGoal",
                scholar.level() != null ? scholar.level().getGameTime() : 0
            );
        }

        @Override
        public void tick() {
            if (speakingScholar != null) {
                double dist = scholar.distanceToSqr(speakingScholar);
                // A new path is issued only once the previous one is done, so a distant student
                // does not re-path every tick; within 3 blocks (9 squared) it stops and only
                // watches.
                if (dist > 3.0 * 3.0 && scholar.getNavigation().isDone()) {
                    NavigationCommandRouter.moveToEntity(scholar, speakingScholar, 0.8D);
                } else if (dist <= 3.0 * 3.0) {
                    // Close enough — stop navigating and just look
                    NavigationCommandRouter.stop(scholar);
                }
                // The look target is refreshed every tick because this goal holds the LOOK flag.
                scholar.getLookControl().setLookAt(speakingScholar);
            }
        }

        @Override
        public void stop() {
            // Track goal completion
            GoalTracker.getInstance().onGoalComplete(
                scholar.getId(),
                "AttendLectureGoal",
                scholar.level() != null ? scholar.level().getGameTime() : 0
            );
            
            NavigationCommandRouter.stop(scholar);
            // Dropping the reference makes canContinueToUse fail until canUse finds a lecturer
            // again.
            speakingScholar = null;
        }
    }

    /**
     * Goal that makes Scholars give lectures.
     * 
     * A Scholar will give a lecture if:
     * - It is daytime and the lecture cooldown has expired
     * - A Research Center is linked
     * - No other nearby Scholar is currently lecturing
     * - Professors need a nearby student; others need nearby scholars and no ready professor
     */
    private class GiveLectureGoal extends Goal {
        private final ScholarEntity scholar;
        private int waitTicks = 0;
        private int scanCooldown = 0;
        
        public GiveLectureGoal(ScholarEntity scholar) {
            this.scholar = scholar;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Never give lectures while sleeping or too busy
            if (scholar.isSleepingIV) return false;
            if (scholar.shouldStopWorking()) return false;
            if (scholar.shouldYieldForNeeds()) return false;

            // Lectures only take place during the day
            if (!scholar.level().isDay()) return false;
            // Check cooldown
            if (scholar.lectureCooldown > 0) {
                return false;
            }
            
            // Must have a Research Center to learn from
            if (scholar.researchCenterPos == null) {
                return false;
            }
            
            // Already at podium - continue
            if (scholar.isAtPodium) {
                // A running lecture skips the scan and the neighbour checks so the goal can
                // resume; the cooldown stays 0 until finishLecture.
                return true;
            }
            
            // Check if someone else is already lecturing
            if (scanCooldown-- > 0) {
                return false;
            }
            // 60 ticks, three seconds, between full scans.
            scanCooldown = 60; // Check per 3 seconds
            
            if (!(scholar.level() instanceof ServerLevel serverLevel)) {
                return false;
            }
            
            double radiusSqr = STORY_RADIUS * STORY_RADIUS;
            
            // Find all scholars in radius once
            List<ScholarEntity> nearbyScholars = new ArrayList<>();
            // One pass collects the scholars within 14 blocks, reused by every check below.
            for (ScholarEntity s : WorkerRegistry.getInstance().getWorkersByType(serverLevel, ScholarEntity.class)) {
                if (s != scholar && s.distanceToSqr(scholar) <= radiusSqr) {
                    nearbyScholars.add(s);
                }
            }
            
            // Someone already lecturing
            for (ScholarEntity s : nearbyScholars) {
                if (s.isAtPodium()) {
                    return false;
                }
            }

            // A professor needs at least one nearby student, whether or not that student is on
            // cooldown.
            if (scholar.isProfessor()) {
                // Professors can teach as long as students are around.
                return nearbyScholars.stream().anyMatch(s -> !s.isProfessor());
            }

            // Ordinary scholars only teach when no nearby professor is ready to lecture.
            for (ScholarEntity s : nearbyScholars) {
                // A nearby professor whose cooldown has run out takes precedence and students
                // wait; once it has lectured and is cooling down, students may lecture.
                if (s.isProfessor() && s.lectureCooldown <= 0) {
                    return false;
                }
            }

            // Otherwise any nearby scholar, even another student, is audience enough.
            return !nearbyScholars.isEmpty();
        }

        @Override
        public void start() {
            // Short pause for the audience to gather
            waitTicks = 40;
            
            // Track goal start
            GoalTracker.getInstance().onGoalStart(
                scholar.getId(),
                scholar.getName().getString(),
                "ScholarEntity",
                "GiveLectureGoal",
                scholar.level() != null ? scholar.level().getGameTime() : 0
            );
        }

        @Override
        public void tick() {
            // The first 40 ticks after start, two seconds, only wait for listeners to gather.
            if (waitTicks > 0) {
                waitTicks--;
                return;
            }

            // Once the scholar is at the podium this tick does nothing; the entity's own tick
            // drives the lecture.
            if (!scholar.isAtPodium) {
                if (scholar.podiumPos != null) {
                    if (!NavigationCommandRouter.isAtInteraction(scholar, scholar.podiumPos)) {
                        // Walks at speed 1.0 toward the podium, retrying on every tick until the
                        // router reports arrival.
                        NavigationCommandRouter.moveToInteraction(scholar, scholar.podiumPos, 1.0D);
                        return;
                    } else {
                        NavigationCommandRouter.stop(scholar);
                    }
                }
                // Podium reached — start the scripted lecture machine.
                scholar.startLecture();
            }
        }

        @Override
        public boolean canContinueToUse() {
            if (scholar.isSleepingIV) return false;
            if (scholar.shouldStopWorking()) return false;
            if (scholar.shouldYieldForNeeds()) return false;
            // Keep going, through the walk to the podium, until lecture completes (cooldown > 0 when done)
            return scholar.lectureCooldown <= 0;
        }

        @Override
        public void stop() {
            // Track goal completion
            GoalTracker.getInstance().onGoalComplete(
                scholar.getId(),
                "GiveLectureGoal",
                scholar.level() != null ? scholar.level().getGameTime() : 0
            );
            
            // Stopping this goal does not end a lecture already running; the phase machine keeps
            // going in the entity tick.
            NavigationCommandRouter.stop(scholar);
            waitTicks = 0;
        }
    }
}
