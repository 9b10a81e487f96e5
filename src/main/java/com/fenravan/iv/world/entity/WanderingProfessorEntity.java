/*
 * Runs a wandering NPC that gives a timed, multi-line sales pitch on right-click and can then be
 * hired by the clicking player for a daily fee taken from their wallet. A right-click queues the
 * pitch lines, and tick() sends each one to the player once its tick is reached. The offer is
 * stored in a static map shared by every professor and keyed by player UUID. Chat handling
 * elsewhere must then call confirmRecruitment or declineRecruitment on the matching professor.
 * Once hired, the entity follows its owner through FollowOwnerGoal, is charged every 24000 ticks,
 * no longer despawns, and keeps its hire state in saved NBT.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.tts.CitizenSpeechSystem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wandering Professor - A scholar NPC that travels the world and shares knowledge.
 *
 * The Professor can be recruited by players to follow them and add to Research Centers.
 * Daily salary is charged from the player's wallet.
 *
 * Features:
 * - Right-click sales pitch, answered with 'ja'/'yes' or 'nein'/'no' in chat
 * - Daily salary system (deducted from player wallet)
 * - Follows their employer around
 */
public class WanderingProfessorEntity extends PathfinderMob {

    private static final Logger LOGGER = LoggerFactory.getLogger(WanderingProfessorEntity.class);

    // Data accessor for whether the professor is recruited
    private static final EntityDataAccessor<Boolean> IS_RECRUITED =
            SynchedEntityData.defineId(WanderingProfessorEntity.class, EntityDataSerializers.BOOLEAN);

    // Time-based despawn if not recruited (2 hours = 144000 ticks)
    private static final int TICKS_PER_DAY = 24000;  // 20 minutes minecraft day - used for salary in CURRENCY
    /**
     * Compared against game-time differences in two places: the periodic map cleanup in tick() and
     * the expiry check in confirmRecruitment.
     */
    private static final int RECRUIT_DIALOG_WINDOW_TICKS = 600; // 30 s in which "ja"/"nein" in chat counts as the answer

    /**
     * Used only by removeWhenFarAway, against ticksSinceSpawn; that counter is saved in NBT, so
     * the professor's age carries over across reloads.
     */
    private static final int DESPAWN_AFTER_TICKS = 144000;

    // Economy
    private static final int DAILY_SALARY = 50; // V per day

    // State
    private UUID ownerUUID = null;
    /**
     * Server-side copy of IS_RECRUITED. Server logic reads this field, while FollowOwnerGoal reads
     * the synced value through isRecruited(), so both must be changed together through
     * setRecruited.
     */
    private boolean recruited = false;
    /**
     * Charged once on recruitment and then once per day, and filled into every %s placeholder of
     * the salary texts.
     */
    private int dailySalary = DAILY_SALARY;
    /**
     * Counts up only while the professor is recruited and has an owner, and resets to 0 on each
     * charge and on recruitment.
     */
    private int ticksSinceLastDay = 0;
    /**
     * Advanced once per server tick whether or not the professor is recruited.
     */
    private int ticksSinceSpawn = 0;

    /** One timered line of the right-click sales pitch. */
    private static final class PitchLine {
        /**
         * An absolute value of this entity's tickCount, not a delay; tick() sends the line once
         * tickCount reaches it.
         */
        final int sendAtTick;
        final String text;

        PitchLine(int sendAtTick, String text) {
            this.sendAtTick = sendAtTick;
            this.text = text;
        }
    }

    // Right-click pitch queue
    private final List<PitchLine> pitchQueue = new ArrayList<>();
    /**
     * The only player the queued lines go to; null means no pitch is running.
     */
    private UUID pitchTargetPlayer = null;

    // Global map to track which professor is waiting for a chat confirmation from which player
    // Key: player UUID, Value: pending offer (professor entity ID and time asked)
    private static final Map<UUID, PendingRecruit> pendingConfirmations = new ConcurrentHashMap<>();

    /** A pending recruitment offer with a protocol expiry. */
    public static final class PendingRecruit {
        /**
         * The runtime entity id from getId(), used to match a chat answer to the professor that
         * asked the question.
         */
        public final int professorId;
        /**
         * Can lie in the future, because deliverPitch adds the length of the pitch, so the
         * 600-tick window is counted from the final question.
         */
        public final long askedAtGameTime;

        public PendingRecruit(int professorId, long askedAtGameTime) {
            this.professorId = professorId;
            this.askedAtGameTime = askedAtGameTime;
        }
    }

    /** Removes and returns this player's pending recruitment offer, if any. */
    public static PendingRecruit takePendingConfirmation(UUID playerUUID) {
        // Removing the entry means a second answer from the same player finds nothing.
        return pendingConfirmations.remove(playerUUID);
    }

    public static Map<UUID, PendingRecruit> getPendingConfirmations() {
        // Returns the live shared map, not a copy, so callers' changes affect every professor.
        return pendingConfirmations;
    }

    public WanderingProfessorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts as false, so a new professor is unrecruited on both server and client until
        // setRecruited or loaded NBT says otherwise.
        builder.define(IS_RECRUITED, false);
    }

    @Override
    protected void registerGoals() {
        // Follow the owner when recruited; otherwise look around and wander (no attacking)
        this.goalSelector.addGoal(0, new OpenDoorGoal(this, true));
        // Lower numbers win: the doors, swimming and following goals run ahead of looking around
        // and strolling.
        this.goalSelector.addGoal(1, new FloatGoal(this));
        // Arguments are speed 1.0, start distance 10 and stop distance 2: following begins once
        // the owner is 10 or more blocks away and ends within 2 blocks.
        this.goalSelector.addGoal(2, new FollowOwnerGoal(this, 1.0, 10.0f, 2.0f));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
        // Strolls at 0.4 speed; this and the look goals fill in whenever following is not active.
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.4, 5.0f));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Plain mob attributes plus 20 health, 0.3 movement speed and a 32-block follow range.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    // Getters/Setters
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwner(UUID uuid) {
        this.ownerUUID = uuid;
    }

    public boolean isRecruited() {
        // Reads the synced value, so the answer is also correct on the client, where the plain
        // field is not updated.
        return this.entityData.get(IS_RECRUITED);
    }

    private void setRecruited(boolean v) {
        // Sets both the field and the synced data; writing only one would let server logic and
        // FollowOwnerGoal disagree.
        this.recruited = v;
        this.entityData.set(IS_RECRUITED, v);
    }

    public int getDailySalary() {
        return dailySalary;
    }

    public void setDailySalary(int v) {
        this.dailySalary = v;
    }

    @Override
    public boolean requiresCustomPersistence() {
        // A recruited professor is kept when its chunk unloads; otherwise the default mob rule
        // applies.
        return this.recruited || super.requiresCustomPersistence();
    }

    /**
     * Distance to the player is ignored. An unrecruited professor may be removed only after
     * ticksSinceSpawn passes 144000 (two hours at 20 ticks per second), and a recruited one never
     * is.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Don't despawn if recruited, after some time pass
        return !this.recruited && ticksSinceSpawn > DESPAWN_AFTER_TICKS;
    }

    @Override
    public void tick() {
        super.tick();

        // All counters, charging and pitch delivery run on the server only, so the client copy
        // keeps none of this state.
        if (this.level().isClientSide) return;

        this.ticksSinceSpawn++;

        // Handle daily salary if recruited
        if (this.recruited && this.ownerUUID != null) {
            // Both conditions are needed: a recruited professor without an owner does not count
            // toward a day.
            this.ticksSinceLastDay++;
            if (this.ticksSinceLastDay >= TICKS_PER_DAY) {
                // Reset before charging, so a day whose charge finds no owner online is skipped,
                // not retried.
                this.ticksSinceLastDay = 0;
                chargeDailySalary();
            }
        }

        // Clean stale recruitment offers (>30 s without confirmation) for the map to not leak
        if (this.tickCount % 200 == 0 && !pendingConfirmations.isEmpty()) {
            // Runs every 200 ticks of this professor's own tickCount, but clears offers from all
            // professors in the shared map, not just its own.
            long now = this.level().getGameTime();
            // An offer whose askedAtGameTime is still in the future gives a negative difference
            // and survives; for example, an offer dated 500 at game time 1200 is 700 old and is
            // dropped.
            pendingConfirmations.values().removeIf(pr -> now - pr.askedAtGameTime > RECRUIT_DIALOG_WINDOW_TICKS);
        }

        // Deliver every queued pitch line whose send tick has been reached
        if (!this.pitchQueue.isEmpty() && this.pitchTargetPlayer != null) {
            // The lookup covers only players in this professor's level, so a player in another
            // dimension counts as gone.
            Player target = this.level().getPlayerByUUID(this.pitchTargetPlayer);
            if (target instanceof ServerPlayer sp) {
                // Pitch lines are stamped with tickCount in mobInteract, so the same clock is used
                // here.
                int now = this.tickCount;
                Iterator<PitchLine> it = this.pitchQueue.iterator();
                while (it.hasNext()) {
                    PitchLine line = it.next();
                    // Sends every due line in this pass, so lines that fell behind go out together
                    // instead of one per tick.
                    if (now >= line.sendAtTick) {
                        CitizenSpeechSystem.speakToPlayer(this,
                                tr(sp, "rental.tts.professor.name"), line.text, sp);
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while looping over the list.
                        it.remove();
                    }
                }

                // Abort the rest of the pitch if the player moves too far away (>20 blocks)
                if (sp.distanceToSqr(WanderingProfessorEntity.this) > 20.0 * 20.0) {
                    // Compares squared distances, so 400 means 20 blocks. Lines already sent this
                    // tick still went out before the rest of the queue is dropped.
                    this.pitchQueue.clear();
                    this.pitchTargetPlayer = null;
                }
            } else {
                // Player is gone/offline - discard the queue
                this.pitchQueue.clear();
                // Drops the queue but leaves the pending offer; it expires through the normal
                // window.
                this.pitchTargetPlayer = null;
            }
        }
    }

    private void chargeDailySalary() {
        // Works only if the owner is online in the same level; otherwise nothing is charged and
        // nothing is said.
        Player owner = this.level().getPlayerByUUID(this.ownerUUID);
        if (owner instanceof ServerPlayer sp) {
            // Checks the balance first, so a wallet with less than the salary is not charged at
            // all.
            if (OnlineSafeCurrencyV39.hasBalance(sp, this.dailySalary)) {
                OnlineSafeCurrencyV39.removeBalance(sp, this.dailySalary);
                CitizenSpeechSystem.speakToPlayer(this,
                        tr(sp, "rental.tts.professor.name"),
                        tr(sp, "rental.tts.professor.salary_paid", dailySalary), sp);
            } else {
                // Can't pay - the professor complains, but stays recruited
                CitizenSpeechSystem.speakToPlayer(this,
                        tr(sp, "rental.tts.professor.name"),
                        tr(sp, "rental.tts.professor.salary_unpaid", dailySalary), sp);
            }
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // On the client the click is reported as handled at once; all dialog and state changes
        // happen on the server.
        if (this.level().isClientSide) return InteractionResult.SUCCESS;

        // A plain Player on the server cannot be spoken to through the speech system, so the click
        // is passed on.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        // Already recruited by someone else
        if (this.recruited && this.ownerUUID != null && !this.ownerUUID.equals(player.getUUID())) {
            // Hired by another player: refuse without touching any pitch or offer state.
            CitizenSpeechSystem.speakToPlayer(this,
                    tr(sp, "rental.tts.professor.name"),
                    tr(sp, "rental.tts.professor.taken"), sp);
            return InteractionResult.SUCCESS;
        }

        // Already recruited by this player - nudge to use the Research Center
        if (this.recruited && this.ownerUUID != null && this.ownerUUID.equals(player.getUUID())) {
            // The owner clicking again gets the reminder line instead of a new pitch or a new
            // charge.
            CitizenSpeechSystem.speakToPlayer(this,
                    tr(sp, "rental.tts.professor.name"),
                    tr(sp, "rental.tts.professor.following"), sp);
            return InteractionResult.SUCCESS;
        }

        // Start tick for the pitch schedule, on the same tickCount clock that tick() checks.
        int now = this.tickCount;

        // A recruitment offer is already pending for this player - nudge instead of pitching again
        PendingRecruit existing = pendingConfirmations.get(sp.getUUID());
        // Because deliverPitch stores the offer right away with a future time, the difference is
        // negative during the pitch itself, so a click while the lines are still playing also
        // leads here.
        if (existing != null && existing.professorId == this.getId()
                && this.level().getGameTime() - existing.askedAtGameTime <= RECRUIT_DIALOG_WINDOW_TICKS) {
            CitizenSpeechSystem.speakToPlayer(this,
                    tr(sp, "rental.tts.professor.name"),
                    tr(sp, "rental.tts.professor.nudge", dailySalary), sp);
            return InteractionResult.SUCCESS;
        }

        // A pitch is already running for this player - ignore repeated right-clicks
        if (pitchTargetPlayer != null && pitchTargetPlayer.equals(sp.getUUID()) && !pitchQueue.isEmpty()) {
            // Reached when a pitch is queued for this player but no live offer from this professor
            // matches.
            CitizenSpeechSystem.speakToPlayer(this,
                    tr(sp, "rental.tts.professor.name"),
                    tr(sp, "rental.tts.professor.patience"), sp);
            return InteractionResult.SUCCESS;
        }

        // Full sales pitch: 4 staggered lines (queue delivered one by one in tick()),
        // the last being the recruitment question; the answer comes via chat.
        pitchTargetPlayer = sp.getUUID();
        // A pitch to a different player is dropped here; only one player at a time gets this
        // professor's lines.
        pitchQueue.clear();
        deliverPitch(sp, now);

        return InteractionResult.SUCCESS;
    }

    /**
     * Queue the full sales pitch for this player, line by line. Each entry is
     * scheduled after the estimated speaking time of its preceding line.
     */
    private void deliverPitch(ServerPlayer sp, int startTick) {
        // Each line's send tick is the previous one plus speechTicks of the previous text. For
        // example, if the first three lines give 220, 260 and 300 ticks, the question goes out at
        // start+780 and the offer is stamped gameTime+780, so it expires after gameTime+1380.
        int t = startTick;

        String intro = tr(sp, "rental.tts.professor.intro");
        // The first line has send tick equal to the current tickCount, so tick() sends it at once.
        pitchQueue.add(new PitchLine(t, intro));
        t += speechTicks(intro);

        String useful = tr(sp, "rental.tts.professor.useful");
        pitchQueue.add(new PitchLine(t, useful));
        t += speechTicks(useful);

        String warmachine = tr(sp, "rental.tts.professor.warmachine");
        pitchQueue.add(new PitchLine(t, warmachine));
        t += speechTicks(warmachine);

        // The question is formatted with the current salary, so it matches the amount that
        // confirmRecruitment checks and charges.
        String ask = tr(sp, "rental.tts.professor.ask", dailySalary);
        // No speechTicks is added after the last line, since nothing follows it; storing the offer
        // replaces any earlier offer this player had from any professor.
        pitchQueue.add(new PitchLine(t, ask));

        // The confirmation window starts when the last line is sent, not now
        pendingConfirmations.put(sp.getUUID(),
            new PendingRecruit(this.getId(), this.level().getGameTime() + (t - startTick)));
    }

    // ---- TTS translations (i18n: en/de/es/fr/hr; fallback en) ------------------------------

    private static final Map<String, Map<String, String>> TRANSLATIONS = new HashMap<>();
    static {
        // Filled once when the class loads. Every language table defines the same keys, and the
        // salary texts take one %s argument, filled in by tr().
        Map<String, String> en = new HashMap<>();
        en.put("rental.tts.professor.name", "Professor");
        en.put("rental.tts.professor.intro", "Hear me, stranger! I am a Professor of experimental sciences — I wander from village to village, because in every settlement sleeps a seed of knowledge that only needs my hand to sprout.");
        en.put("rental.tts.professor.useful", "I can teach your villagers useful things — better agriculture, more efficient crafting, smarter administration. And beyond that: technologies that move you and your realm forward, from improved armor to automated workshops.");
        en.put("rental.tts.professor.warmachine", "But that is only the beginning. In the expanses of the Crossworlds lurk dangers that can only be survived with advanced war machinery — cannons, fortifications, improved weapon smithies. I teach your scholars all of it, and they will pass it on to your people.");
        // The %s here is the daily salary passed in by deliverPitch.
        en.put("rental.tts.professor.ask", "My price? %s V per day. An investment that pays back a thousandfold once your enemies taste the fruits of my teachings. So — do you want me to come with you? Answer 'ja' or 'yes' in the chat, or 'nein' / 'no' if you shun the future.");
        en.put("rental.tts.professor.taken", "Halt! I am already in the service of another scholar. Seek another.");
        en.put("rental.tts.professor.following", "I follow you, my patron. Lead me to the Research Center and choose 'Add Scholar' there — then I shall unleash the full knowledge of that institution.");
        // The %s is filled from dailySalary by mobInteract.
        en.put("rental.tts.professor.nudge", "Well? Type 'ja' or 'yes' in the chat, and we shall begin an era of discovery. '%s V per day — a fair price for the knowledge your enemies will fear.'");
        en.put("rental.tts.professor.patience", "Patience — I am still speaking to you.");
        en.put("rental.tts.professor.expired", "You hesitated too long — my offer has lapsed. Right-click me again if you wish to hear it once more.");
        en.put("rental.tts.professor.toolate", "Too late — another was quicker.");
        en.put("rental.tts.professor.nomoney", "Knowledge has its price, and your purse is too light. I need at least %s V — return when you are solvent.");
        en.put("rental.tts.professor.recruited", "Excellent! You have made your choice — and history will confirm it. I follow you. Lead me to the Research Center, and we shall begin the great work.");
        en.put("rental.tts.professor.declined", "Very well. Each decides their own fate. Go in peace — and remember what you turned down.");
        en.put("rental.tts.professor.salary_paid", "Another day of discovery begins — %s V as my share of the progress.");
        en.put("rental.tts.professor.salary_unpaid", "Hmm — your coffers are empty, my patron. Without my salary of %s V my pen rests. I shall wait here until you recover.");
        TRANSLATIONS.put("en", en);

        Map<String, String> de = new HashMap<>();
        de.put("rental.tts.professor.name", "Professor");
        de.put("rental.tts.professor.intro", "Vernehmt mich, Fremdling! Ich bin Professor der experimentellen Wissenschaften — ich wandere von Dorf zu Dorf, weil in jeder Siedlung ein Same des Wissens ruht, der nur meiner Hand bedarf, um zu sprießen.");
        de.put("rental.tts.professor.useful", "Ich kann Euren Dorfbewohnern nützliche Dinge beibringen — bessere Landwirtschaft, effizienteres Handwerk, klügere Verwaltung. Und darüber hinaus: Technologien, die Dich und Dein Reich vorwärts bringen, von verbesserter Rüstung bis zu automatisierten Werkstätten.");
        de.put("rental.tts.professor.warmachine", "Doch das ist erst der Anfang. In den Weiten der Crossworlds lauern Gefahren, die nur mit erweiterter Kriegsmaschinerie zu überleben sind — Kanonen, Befestigungsanlagen, verbesserte Waffenschmieden. Ich lehre Eure Gelehrten all das, und sie werden es an Euer Volk weitergeben.");
        de.put("rental.tts.professor.ask", "Mein Preis? %s V jeden Tag. Eine Investition, die sich tausendfach zahlt, wenn Eure Feinde die Früchte meiner Lehren zu spüren bekommen. Also — willst Du, dass ich mitkomme? Antworte mit 'ja' oder 'yes' im Chat, oder 'nein' / 'no', wenn Du die Zukunft scheust.");
        de.put("rental.tts.professor.taken", "Halt! Ich stehe bereits im Dienst eines anderen Gelehrten. Sucht Euch einen Anderen.");
        de.put("rental.tts.professor.following", "Ich folge Euch, mein Gönner. Führt mich zum Research Center und wählt dort 'Gelehrten hinzufügen' — dann entfessele ich das volle Wissen dieser Einrichtung.");
        de.put("rental.tts.professor.nudge", "Nun? Schreibt 'ja' oder 'yes' in den Chat, und wir beginnen eine Ära der Entdeckungen. '%s V pro Tag — ein fairer Preis für das Wissen, das Eure Feinde fürchten wird.'");
        de.put("rental.tts.professor.patience", "Geduld — ich spreche noch zu Euch.");
        de.put("rental.tts.professor.expired", "Ihr habt zu lange gezögert — mein Angebot ist verstrichen. Rechtsklickt mich erneut, wenn Ihr es noch einmal hören wollt.");
        de.put("rental.tts.professor.toolate", "Zu spät — ein Anderer war schneller.");
        de.put("rental.tts.professor.nomoney", "Wissen hat seinen Preis, und Euer Beutel ist zu leicht. Ich brauche mindestens %s V — kommt wieder, wenn Ihr solvent seid.");
        de.put("rental.tts.professor.recruited", "Ausgezeichnet! Ihr habt Eure Entscheidung getroffen — und die Geschichte wird sie bestätigen. Ich folge Euch. Führt mich zum Research Center, dann beginnen wir die große Arbeit.");
        de.put("rental.tts.professor.declined", "Sehr wohl. Jeder entscheidet selbst über sein Schicksal. Geht in Frieden — und bedenkt, was Ihr abgesagt habt.");
        de.put("rental.tts.professor.salary_paid", "Ein weiterer Tag voller Entdeckungen beginnt — %s V als mein Anteil am Fortschritt.");
        de.put("rental.tts.professor.salary_unpaid", "Hmm — Eure Kassen sind leer, mein Gönner. Ohne mein Gehalt von %s V ruht meine Feder. Ich warte hier, bis Ihr Euch erholen könnt.");
        TRANSLATIONS.put("de", de);

        Map<String, String> es = new HashMap<>();
        es.put("rental.tts.professor.name", "Profesor");
        es.put("rental.tts.professor.intro", "¡Escúchame, forastero! Soy Profesor de ciencias experimentales — viajo de aldea en aldea, porque en cada asentamiento duerme una semilla de conocimiento que solo necesita mi mano para brotar.");
        es.put("rental.tts.professor.useful", "Puedo enseñar a tus aldeanos cosas útiles — mejor agricultura, artesanía más eficiente, administración más astuta. Y además: tecnologías que te hacen avanzar a ti y a tu reino, desde armadura mejorada hasta talleres automatizados.");
        es.put("rental.tts.professor.warmachine", "Pero eso es solo el principio. En las extensiones de los Crossworlds acechan peligros que solo se pueden sobrevivir con maquinaria de guerra avanzada — cañones, fortificaciones, herrerías de armas mejoradas. Enseño a tus eruditos todo eso, y ellos lo transmitirán a tu pueblo.");
        es.put("rental.tts.professor.ask", "¿Mi precio? %s V por día. Una inversión que se paga mil veces cuando tus enemigos prueben los frutos de mis enseñanzas. Así que — ¿quieres que venga contigo? Responde 'ja' o 'yes' en el chat, o 'nein' / 'no' si rechazas el futuro.");
        es.put("rental.tts.professor.taken", "¡Alto! Ya estoy al servicio de otro erudito. Busca a otro.");
        es.put("rental.tts.professor.following", "Te sigo, mi benefactor. Llévame al Centro de Investigación y elige 'Añadir erudito' — entonces desataré todo el conocimiento de esa institución.");
        es.put("rental.tts.professor.nudge", "¿Bien? Escribe 'ja' o 'yes' en el chat, y comenzaremos una era de descubrimientos. '%s V por día — un precio justo por el conocimiento que tus enemigos temerán.'");
        es.put("rental.tts.professor.patience", "Paciencia — todavía te estoy hablando.");
        es.put("rental.tts.professor.expired", "Has tardado demasiado — mi oferta ha caducado. Haz clic derecho en mí de nuevo si quieres escucharla una vez más.");
        es.put("rental.tts.professor.toolate", "Demasiado tarde — otro fue más rápido.");
        es.put("rental.tts.professor.nomoney", "El conocimiento tiene su precio, y tu bolsa es demasiado ligera. Necesito al menos %s V — vuelve cuando seas solvente.");
        es.put("rental.tts.professor.recruited", "¡Excelente! Has tomado tu decisión — y la historia la confirmará. Te sigo. Llévame al Centro de Investigación y comenzaremos la gran obra.");
        es.put("rental.tts.professor.declined", "Muy bien. Cada uno decide su propio destino. Vete en paz — y recuerda lo que rechazaste.");
        es.put("rental.tts.professor.salary_paid", "Comienza otro día de descubrimientos — %s V como mi parte del progreso.");
        es.put("rental.tts.professor.salary_unpaid", "Hmm — tus arcas están vacías, mi benefactor. Sin mi salario de %s V mi pluma descansa. Esperaré aquí hasta que te recuperes.");
        TRANSLATIONS.put("es", es);

        Map<String, String> fr = new HashMap<>();
        fr.put("rental.tts.professor.name", "Professeur");
        fr.put("rental.tts.professor.intro", "Entendez-moi, étranger ! Je suis Professeur de sciences expérimentales — j'erre de village en village, car dans chaque hameau dort une graine de savoir qui ne réclame que ma main pour éclore.");
        fr.put("rental.tts.professor.useful", "Je peux enseigner à vos villageois des choses utiles — meilleure agriculture, artisanat plus efficace, administration plus avisée. Et au-delà : des technologies qui font avancer vous et votre royaume, de l'armure améliorée aux ateliers automatisés.");
        fr.put("rental.tts.professor.warmachine", "Mais ce n'est qu'un début. Dans les étendues des Crossworlds rôdent des dangers que l'on ne peut survivre qu'avec une machinerie de guerre avancée — canons, fortifications, forges d'armes améliorées. J'enseigne tout cela à vos érudits, et ils le transmettront à votre peuple.");
        fr.put("rental.tts.professor.ask", "Mon prix ? %s V par jour. Un investissement qui se paie mille fois quand vos ennemis goûteront aux fruits de mes enseignements. Alors — voulez-vous que je vous accompagne ? Répondez 'ja' ou 'yes' dans le chat, ou 'nein' / 'no' si vous fuyez l'avenir.");
        fr.put("rental.tts.professor.taken", "Halte ! Je suis déjà au service d'un autre érudit. Cherchez-en un autre.");
        fr.put("rental.tts.professor.following", "Je vous suis, mon bienfaiteur. Menez-moi au Centre de Recherche et choisissez 'Ajouter érudit' — alors je déchaînerai tout le savoir de cette institution.");
        fr.put("rental.tts.professor.nudge", "Eh bien ? Tapez 'ja' ou 'yes' dans le chat, et nous commencerons une ère de découvertes. '%s V par jour — un prix juste pour le savoir que vos ennemis craindront.'");
        fr.put("rental.tts.professor.patience", "Patience — je vous parle encore.");
        fr.put("rental.tts.professor.expired", "Vous avez trop hésité — mon offre est échue. Cliquez-moi à nouveau si vous voulez l'entendre une fois de plus.");
        fr.put("rental.tts.professor.toolate", "Trop tard — un autre a été plus rapide.");
        fr.put("rental.tts.professor.nomoney", "Le savoir a son prix, et votre bourse est trop légère. Il me faut au moins %s V — revenez quand vous serez solvable.");
        fr.put("rental.tts.professor.recruited", "Excellent ! Vous avez pris votre décision — et l'histoire la confirmera. Je vous suis. Menez-moi au Centre de Recherche, et nous commencerons la grande œuvre.");
        fr.put("rental.tts.professor.declined", "Très bien. Chacun décide de son propre destin. Allez en paix — et souvenez-vous de ce que vous avez refusé.");
        fr.put("rental.tts.professor.salary_paid", "Un autre jour de découvertes commence — %s V comme ma part du progrès.");
        fr.put("rental.tts.professor.salary_unpaid", "Hmm — vos coffres sont vides, mon bienfaiteur. Sans mon salaire de %s V ma plume se repose. J'attendrai ici jusqu'à ce que vous vous releviez.");
        TRANSLATIONS.put("fr", fr);

        Map<String, String> hr = new HashMap<>();
        hr.put("rental.tts.professor.name", "Profesor");
        hr.put("rental.tts.professor.intro", "Čuj me, stranče! Ja sam Profesor eksperimentalnih znanosti — lutam od sela do sela, jer u svakom naselju spava sjeme znanja kojem treba samo moja ruka da proklija.");
        hr.put("rental.tts.professor.useful", "Mogu naučiti tvoje seljane korisnim stvarima — bolja poljoprivreda, učinkovitija obrta, pametnija uprava. I povrh toga: tehnologije koje tebe i tvoje kraljevstvo guraju naprijed, od poboljšanog oklopa do automatiziranih radionica.");
        hr.put("rental.tts.professor.warmachine", "Ali to je tek početak. U prostranstvima Crossworlda vrebaju opasnosti koje se mogu preživjeti samo naprednom ratnom mašinerijom — topovi, utvrde, poboljšane kovačnice oružja. Sve to podučavam tvoje učenjake, a oni će to prenijeti tvom narodu.");
        hr.put("rental.tts.professor.ask", "Moja cijena? %s V dnevno. Investicija koja se isplati tisuću puta kad tvoji neprijatelji osjete plodove mojih učenja. Dakle — želiš li da pođem s tobom? Odgovori 'ja' ili 'yes' u chatu, ili 'nein' / 'no' ako izbjegavaš budućnost.");
        hr.put("rental.tts.professor.taken", "Stani! Već sam u službi drugog učenjaka. Traži drugog.");
        hr.put("rental.tts.professor.following", "Slijedim te, moj mecene. Povedi me u Istraživački centar i tamo odaberi 'Dodaj učenjaka' — tada ću osloboditi puno znanje te institucije.");
        hr.put("rental.tts.professor.nudge", "Dakle? Upiši 'ja' ili 'yes' u chat, i započet ćemo eru otkrića. '%s V dnevno — poštena cijena za znanje koje će se tvoji neprijatelji bojati.'");
        hr.put("rental.tts.professor.patience", "Strpljenje — još ti govorim.");
        hr.put("rental.tts.professor.expired", "Predugo si oklijevao — moja ponuda je istekla. Desno-klikni me ponovno ako je želiš još jednom čuti.");
        hr.put("rental.tts.professor.toolate", "Prekasno — netko je bio brži.");
        hr.put("rental.tts.professor.nomoney", "Znanje ima svoju cijenu, a tvoja vrećica je prelagana. Treba mi najmanje %s V — vrati se kad budeš solventan.");
        hr.put("rental.tts.professor.recruited", "Izvrsno! Donio si svoju odluku — a povijest će je potvrditi. Slijedim te. Povedi me u Istraživački centar, pa ćemo započeti veliko djelo.");
        hr.put("rental.tts.professor.declined", "Vrlo dobro. Svatko odlučuje o svojoj sudbini. Idi u miru — i sjeti se čega si se odrekao.");
        hr.put("rental.tts.professor.salary_paid", "Započinje još jedan dan otkrića — %s V kao moj udio u napretku.");
        hr.put("rental.tts.professor.salary_unpaid", "Hmm — tvoje blagajne su prazne, moj mecene. Bez moje plaće od %s V moje pero počiva. Čekat ću ovdje dok se ne oporaviš.");
        TRANSLATIONS.put("hr", hr);
    }

    /** Speaking time of a translated line, including the pause until the next one. */
    private static int speechTicks(String text) {
        // A missing or empty line still gets a fixed 40-tick pause.
        if (text == null || text.isEmpty()) {
            return 40;
        }
        // Assumes 15 characters per second, turned into ticks at 20 per second; a 150-character
        // line gives 150/15*20 = 200 ticks.
        int spoken = (int) Math.round(text.length() / 15.0 * 20.0);
        // Adds a 20-tick pause, then clamps to 80..600: 200 becomes 220, a 30-character line
        // (40+20=60) is raised to 80, and a 500-character line (667+20) is capped at 600.
        return Math.max(80, Math.min(600, spoken + 20));
    }

    private static String tr(ServerPlayer sp, String key, Object... args) {
        // Resolved again on every call, so a change of language takes effect on the next line
        // spoken.
        String lang = resolveLanguage(sp);
        // An unknown language code falls back to the English table.
        Map<String, String> table = TRANSLATIONS.getOrDefault(lang, TRANSLATIONS.get("en"));
        // A key missing from the chosen table falls back to the game's loaded Language lookup.
        String resolved = table.getOrDefault(key,
                Language.getInstance().getOrDefault(key));
        if (args.length > 0) {
            try {
                // Any formatting error is swallowed, and the unformatted text, with its %s left
                // in, is returned.
                resolved = String.format(resolved, args);
            } catch (Throwable ignored) {}
        }
        return resolved;
    }

    private static String resolveLanguage(ServerPlayer sp) {
        // A language stored through PlayerLanguageManager takes priority over the client's own
        // setting.
        if (PlayerLanguageManager.hasLanguageData(sp.getUUID())) {
            String code = PlayerLanguageManager.getLanguageCode(sp.getUUID());
            if (code != null && !code.isBlank()) {
                return normalizeLanguage(code);
            }
        }
        try {
            // Otherwise uses the language reported by the client's settings; any exception on the
            // way falls back to English.
            String client = sp.clientInformation().language();
            if (client == null || client.isBlank()) {
                return "en";
            }
            return normalizeLanguage(client);
        } catch (Throwable t) {
            return "en";
        }
    }

    private static String normalizeLanguage(String raw) {
        // Lower-casing with Locale.ROOT avoids locale-specific case rules when turning codes such
        // as "de_DE" into lower case.
        String lower = raw.toLowerCase(Locale.ROOT);
        int sep = lower.indexOf('_');
        // Keeps the part before the first underscore: "fr_ca" becomes "fr". A code with no
        // underscore, or with one at index 0, is kept whole.
        String base = sep > 0 ? lower.substring(0, sep) : lower;
        // Only the five table languages pass; "pt_br" reduces to "pt", which is not a key, so
        // English is used.
        return TRANSLATIONS.containsKey(base) ? base : "en";
    }

    /** Declines a pending recruitment offer (the player said 'nein'/'no'). */
    public void declineRecruitment(ServerPlayer sp) {
        // Stops any remaining pitch lines; the player's entry in the offer map is not removed
        // here.
        this.pitchQueue.clear();
        this.pitchTargetPlayer = null;
        CitizenSpeechSystem.speakToPlayer(this,
                tr(sp, "rental.tts.professor.name"),
                tr(sp, "rental.tts.professor.declined"), sp);
    }

    /**
     * Finalizes a pending recruitment offer. The "ja" is the native answer to the
     * sales offer - no magic word required. Returns true if the professor was recruited,
     * false if there was no matching offer or recruitment could not be completed
     * (offer expired, already taken, or not enough money).
     */
    public boolean confirmRecruitment(ServerPlayer sp) {
        // The offer is removed before any check, so each answer uses it up, whether or not it
        // matches this professor.
        PendingRecruit pr = pendingConfirmations.remove(sp.getUUID());
        // An offer naming a different professor's entity id is not accepted here.
        if (pr == null || pr.professorId != this.getId()) return false;

        // Expired offers are discarded
        if (this.level().getGameTime() - pr.askedAtGameTime > RECRUIT_DIALOG_WINDOW_TICKS) {
            // Same rule as the tick() cleanup: more than 600 ticks past the stamped time means the
            // offer has lapsed.
            CitizenSpeechSystem.speakToPlayer(this,
                    tr(sp, "rental.tts.professor.name"),
                    tr(sp, "rental.tts.professor.expired"), sp);
            return false;
        }

        // Guards against a second player whose offer was still pending when someone else hired the
        // professor.
        if (this.recruited && this.ownerUUID != null && !this.ownerUUID.equals(sp.getUUID())) {
            CitizenSpeechSystem.speakToPlayer(this,
                    tr(sp, "rental.tts.professor.name"),
                    tr(sp, "rental.tts.professor.toolate"), sp);
            return false;
        }

        // Checked before any state change, so a refusal leaves the pitch state and ownership as
        // they were.
        if (!OnlineSafeCurrencyV39.hasBalance(sp, this.dailySalary)) {
            CitizenSpeechSystem.speakToPlayer(this,
                    tr(sp, "rental.tts.professor.name"),
                    tr(sp, "rental.tts.professor.nomoney", dailySalary), sp);
            return false;
        }

        // Dialog consumed -> abort any running pitch lines
        this.pitchQueue.clear();
        // The remaining lines are dropped, then the first day's salary is taken right away, before
        // the professor is marked as recruited.
        this.pitchTargetPlayer = null;

        // Charge first daily salary and recruit
        OnlineSafeCurrencyV39.removeBalance(sp, this.dailySalary);

        // Recruit the professor
        this.ownerUUID = sp.getUUID();
        // From here on, removeWhenFarAway, requiresCustomPersistence and FollowOwnerGoal all see
        // the professor as hired.
        setRecruited(true);
        // The next daily charge comes a full 24000 ticks after the hire, not at a fixed time of
        // day.
        this.ticksSinceLastDay = 0;

        CitizenSpeechSystem.speakToPlayer(this,
                tr(sp, "rental.tts.professor.name"),
                tr(sp, "rental.tts.professor.recruited"), sp);

        // Logs the player name and the salary amount.
        LOGGER.info("[WanderingProfessor] Recruited by {} for {} V/day", sp.getName().getString(), dailySalary);
        return true;
    }

    @Override
    public Component getDisplayName() {
        // Picks the translation key from the server-side field, so the hired and unhired names
        // differ only where that field is set.
        return Component.translatable(this.recruited
                ? "entity.intelligentvillagers.wandering_professor.hired"
                : "entity.intelligentvillagers.wandering_professor");
    }

    public boolean shouldShowName() {
        return true;
    }

    @Override
    public @Nullable Component getCustomName() {
        // The name shown is always the translated display name; getDisplayName here builds the
        // component on its own, so the two methods do not call each other in a loop.
        return getDisplayName();
    }

    @Override
    public boolean hasCustomName() {
        // Reporting a custom name makes the game treat the translated name as a name tag.
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // OwnerUUID is written only when an owner exists; on load a missing key becomes null.
        if (this.ownerUUID != null) tag.putUUID("OwnerUUID", this.ownerUUID);
        tag.putBoolean("Recruited", this.recruited);
        tag.putInt("DailySalary", this.dailySalary);
        tag.putInt("TicksSinceLastDay", this.ticksSinceLastDay);
        tag.putInt("TicksSinceSpawn", this.ticksSinceSpawn);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading restores the same state that saving wrote, ticking counters included, so salary
        // days and the despawn timer carry on where they stopped.
        this.ownerUUID = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
        this.recruited = tag.getBoolean("Recruited");
        setRecruited(this.recruited);
        // Without a DailySalary tag the salary becomes 5, not the DAILY_SALARY constant.
        this.dailySalary = tag.contains("DailySalary") ? tag.getInt("DailySalary") : 5;
        this.ticksSinceLastDay = tag.getInt("TicksSinceLastDay");
        this.ticksSinceSpawn = tag.getInt("TicksSinceSpawn");
    }

    /**
     * Check if the professor is following a specific player.
     */
    public boolean isFollowingOf(Player player) {
        // Hired and the owner is this exact player; unrecruited professors and ownerless ones
        // return false.
        return this.recruited && this.ownerUUID != null && this.ownerUUID.equals(player.getUUID());
    }

    /**
     * Custom follow goal for the professor.
     */
    private static class FollowOwnerGoal extends Goal {
        private final WanderingProfessorEntity professor;
        private final double speedModifier;
        private final float stopDistance;
        private final float startDistance;
        private Player owner;

        /**
         * The parameter order is start distance, then stop distance; the caller passes 10 then 2,
         * which map to startDistance and stopDistance.
         */
        public FollowOwnerGoal(WanderingProfessorEntity professor, double speedModifier, float startDistance, float stopDistance) {
            this.professor = professor;
            this.speedModifier = speedModifier;
            this.startDistance = startDistance;
            this.stopDistance = stopDistance;
            // Claiming MOVE and LOOK keeps the lower-priority look and stroll goals from running
            // while following.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Uses the synced isRecruited(), not the plain field, together with the owner UUID.
            if (!this.professor.isRecruited() || this.professor.getOwnerUUID() == null) return false;

            Player owner = this.professor.level().getPlayerByUUID(this.professor.getOwnerUUID());
            if (owner == null || owner.isSpectator()) return false;

            // Squared check: with start distance 10, the goal starts only once the owner is at
            // least 100 squared blocks (10 blocks) away.
            if (this.professor.distanceToSqr(owner) < startDistance * startDistance) return false;

            this.owner = owner;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (this.owner == null) return false;
            // Stops within 2 blocks (4 squared) or once navigation reports its path done,
            // whichever comes first.
            if (this.professor.distanceToSqr(this.owner) <= stopDistance * stopDistance) return false;
            return !this.professor.getNavigation().isDone();
        }

        @Override
        public void start() {
            if (this.owner != null) {
                // The first path request; tick() repeats it while the owner is still out of reach.
                NavigationCommandRouter.moveToEntity(this.professor, this.owner, this.speedModifier);
            }
        }

        @Override
        public void stop() {
            // Clears the path and the cached owner, so the next canUse looks the owner up again.
            NavigationCommandRouter.stop(this.professor);
            this.owner = null;
        }

        @Override
        public void tick() {
            if (this.owner != null) {
                // Keeps turning toward the owner while moving, using the mob's own head-pitch
                // limit.
                this.professor.getLookControl().setLookAt(this.owner, 10.0f, this.professor.getMaxHeadXRot());

                // Asks for a new path every tick while farther than 2 blocks, so the route follows
                // an owner who keeps moving.
                if (this.professor.distanceToSqr(this.owner) > stopDistance * stopDistance) {
                    NavigationCommandRouter.moveToEntity(this.professor, this.owner, this.speedModifier);
                }
            }
        }
    }
}
