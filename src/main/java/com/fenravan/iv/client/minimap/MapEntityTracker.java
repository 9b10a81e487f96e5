/*
 * Keeps a client-side cache of entity positions and minimap categories, filled by entity join
 * events and by a one-time backfill when tracking is switched on. An ordered chain of instanceof
 * checks sorts each entity into a TrackedEntityType. Only entities that get a type enter the
 * ConcurrentHashMap keyed by entity ID, and the local player never does. tick() refreshes four
 * positions per call by walking a flat ID array in rotation, and it rebuilds that array whenever
 * the key set has changed. Every 100th active tick it also drops entries whose entity is gone or
 * dead. Nothing is added or refreshed while tracking is off, but leave events still remove
 * entries.
 */
package com.fenravan.iv.client.minimap;

import com.fenravan.iv.world.entity.AutoSorterEntity;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.CountrySellerEntity;
import com.fenravan.iv.world.entity.CrossbowmanEntity;
import com.fenravan.iv.world.entity.FarmerEntity;
import com.fenravan.iv.world.entity.FirefighterEntity;
import com.fenravan.iv.world.entity.GhastFireballEntity;
import com.fenravan.iv.world.entity.LumberjackEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.PilotEntity;
import com.fenravan.iv.world.entity.PirateEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.entity.PostmanEntity;
import com.fenravan.iv.world.entity.RancherEntity;
import com.fenravan.iv.world.entity.RefugeeEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.entity.ScholarEntity;
import com.fenravan.iv.world.entity.SpyEntity;
import com.fenravan.iv.world.entity.StarDomeEntity;
import com.fenravan.iv.world.entity.StoneGolemEntity;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.entity.WaterPurifierEntity;
import com.fenravan.iv.world.entity.court.JudgeEntity;
import com.fenravan.iv.world.entity.court.JuryEntity;
import com.fenravan.iv.world.entity.court.LawyerEntity;
import com.fenravan.iv.world.entity.court.ProsecutorEntity;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.medical.DoctorEntity;
import com.fenravan.iv.world.entity.medical.NurseEntity;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.medical.PharmacistEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.entity.vehicle.GhastLauncherEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance-first Mod Entity Tracker fuer die Minimap.
 *
 * Design-Prinzipien:
 * - Kein Level-Scan im Tick! Entity-IDs werden ausschliesslich ueber
 *   onEntityJoin() / onEntityLeave() empfangen.
 * - Positions-Updates nutzen Round-Robin: pro Tick werden CHECKS_PER_TICK
 *   Entities aktualisiert.
 * - Cache-Entfernung alle 100 Ticks.
 */
public class MapEntityTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(MapEntityTracker.class);
    /**
     * Single shared instance with a private constructor, so the event hooks, tick and any reader
     * all go through getInstance() and see the same cache.
     */
    private static final MapEntityTracker INSTANCE = new MapEntityTracker();

    /**
     * Alle relevanten Entity-Typen die auf der Minimap erscheinen koennen.
     */
    public enum TrackedEntityType {
        /**
         * Each constant carries a lowercase key equal to its own name; the classify methods below
         * return one of these or null, and the two OTHER_ constants serve as catch-alls for
         * Monster and Animal subclasses that have no entry of their own.
         */
        CITIZEN("citizen"),
        FARMER("farmer"),
        MINER("miner"),
        LUMBERJACK("lumberjack"),
        RANCHER("rancher"),
        BUILDER("builder"),
        TRANSPORTER("transporter"),
        AUTO_SORTER("auto_sorter"),
        POSTMAN("postman"),
        WATER_PURIFIER("water_purifier"),
        PIRATE("pirate"),
        // Wirtschaft
        BANKER("banker"),
        // Bildung
        SCHOLAR("scholar"),
        // Sicherheit
        POLICE_OFFICER("police_officer"),
        FIREFIGHTER("firefighter"),
        // Handel & Gewerbe
        TAILOR("tailor"),
        // Gesundheit
        DOCTOR("doctor"),
        NURSE("nurse"),
        PHARMACIST("pharmacist"),
        PARAMEDIC("paramedic"),
        // Restaurant & Lebensmittel
        CHEF("chef"),
        WAITER("waiter"),
        // Gerichtshof
        JUDGE("judge"),
        LAWYER("lawyer"),
        PROSECUTOR("prosecutor"),
        JURY("jury"),
        // Helden
        HERO("hero"),
        // Weitere Bewohner / Kriegsentities
        SOLDIER("soldier"),
        CROSSBOWMAN("crossbowman"),
        SPY("spy"),
        BATTERING_RAM("battering_ram"),
        CATAPULT("catapult"),
        STONE_GOLEM("stone_golem"),
        REFUGEE("refugee"),
        RENTAL_CITIZEN("rental_citizen"),
        COUNTRY_SELLER("country_seller"),
        PILOT("pilot"),
        // Ghast-Vehicle-System
        GHAST_LAUNCHER("ghast_launcher"),
        GHAST_FIREBALL("ghast_fireball"),
        // Sternenkuppel-System
        STAR_DOME("star_dome"),
        // Vanilla Passive Mobs
        COW("cow"),
        SHEEP("sheep"),
        PIG("pig"),
        CHICKEN("chicken"),
        // Vanilla Hostile Mobs
        ZOMBIE("zombie"),
        SKELETON("skeleton"),
        CREEPER("creeper"),
        SPIDER("spider"),
        ENDERMAN("enderman"),
        WITCH("witch"),
        PILLAGER("pillager"),
        PHANTOM("phantom"),
        OTHER_HOSTILE("other_hostile"),
        // Vanilla Weitere Passive Mobs
        WOLF("wolf"),
        CAT("cat"),
        HORSE("horse"),
        IRON_GOLEM("iron_golem"),
        BEE("bee"),
        VILLAGER_NPC("villager_npc"),
        OTHER_PASSIVE("other_passive"),
        // Spieler
        PLAYER("player");

        /** Textur-Schluessel des Typs */
        public final String textureKey;

        TrackedEntityType(String textureKey) {
            this.textureKey = textureKey;
        }
    }

    /**
     * Gecachte Position + Typ einer Entity auf der Minimap.
     * alive wird beim Entfernen aus dem Cache auf false gesetzt.
     */
    public static class TrackedEntity {
        /**
         * ID and type are fixed at creation; registerOrUpdate never changes the type of an entry
         * that already exists.
         */
        public final int entityId;
        public final TrackedEntityType type;
        /**
         * x and z are volatile, so another thread reading them sees the latest values written by
         * tick or the event hooks without locking; only the horizontal coordinates are cached.
         */
        public volatile double x;
        public volatile double z;
        /**
         * Starts true, is set false only when the round-robin update finds the entity gone or
         * dead, and is set true again if the same ID is re-registered; getEntityIdsByType filters
         * on it.
         */
        public volatile boolean alive = true;

        /** Gecachte Gesichtstextur */
        public ResourceLocation cachedFaceTexture;
        /** Gecachte Fallback-Farbe */
        public int cachedFallbackColor;
        /** true, sobald Textur und Farbe aufgeloest sind */
        public boolean textureResolved = false;

        public TrackedEntity(int entityId, TrackedEntityType type, double x, double z) {
            this.entityId = entityId;
            this.type = type;
            this.x = x;
            this.z = z;
        }

    }

    // -------------------------------------------------------------------------
    // Interner State
    // -------------------------------------------------------------------------

    /** Entity-ID -> getrackte Entity */
    private final ConcurrentHashMap<Integer, TrackedEntity> trackedEntities = new ConcurrentHashMap<>();

    /** Festes Array fuer Round-Robin ohne Iterator-Allokation */
    private int[] entityIdArray = new int[0];
    /**
     * Position of the next ID to refresh; it is wrapped by the array length just before use, not
     * after the increment, so between calls it may equal the length or point past an array that
     * has since shrunk.
     */
    private int roundRobinIndex = 0;
    /**
     * Starts true so the first update builds the array; every insertion or removal of a key sets
     * it again.
     */
    private boolean arrayDirty = true;

    /**
     * Counts only ticks where tracking is on and a level and player exist; only its multiples of
     * 100 are used, to trigger the cleanup sweep.
     */
    private int tickCounter = 0;

    /**
     * Off by default, so nothing is cached until setTrackingEnabled(true) runs the backfill.
     */
    private boolean trackingEnabled = false;

    private MapEntityTracker() {
    }

    public static MapEntityTracker getInstance() {
        return INSTANCE;
    }

    // -------------------------------------------------------------------------
    // API
    // -------------------------------------------------------------------------

    /**
     * Schaltet das Tracking ein oder aus.
     *
     * Entity-JOIN / LEAVE Events feuern nur fuer NEUE Events, bestehende Entities,
     * die beim Laden der Welt bereits da waren, werden so nicht erfasst. Beim
     * Einschalten wird daher ein einmaliger Backfill-Scan ueber
     * {@code ClientLevel#entitiesForRendering()} ausgefuehrt
     * (einmalig, nicht in hot-path!), um alle relevanten Entities sofort nachzutragen.
     */
    public void setTrackingEnabled(boolean enabled) {
        // Only the off-to-on transition triggers the backfill; calling with true while already on
        // does nothing, and switching off keeps the cache as it is.
        boolean wasEnabled = this.trackingEnabled;
        this.trackingEnabled = enabled;
        if (enabled && !wasEnabled) {
            backfillExistingEntities();
        }
    }

    /**
     * Scans the rendered entity collection once and registers all relevant
     * Entities into the cache. Called only when tracking is switched on,
     * not in a tick/hot path.
     */
    private void backfillExistingEntities() {
        // Without a loaded level there is nothing to scan, and the backfill is not retried later
        // unless tracking is switched off and on again.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;

        int count = 0;
        for (Entity entity : mc.level.entitiesForRendering()) {
            // The local player is skipped here just as in onEntityJoin, so it never appears among
            // the PLAYER entries.
            if (mc.player != null && entity.getId() == mc.player.getId())
                continue;
            TrackedEntityType type = classifyEntity(entity);
            if (type != null) {
                // registerOrUpdate keeps any entry a join event has already created and only
                // refreshes its position, so an entity seen by both paths is not added twice.
                registerOrUpdate(entity.getId(), type, entity.getX(), entity.getZ());
                count++;
            }
        }
        if (count > 0) {
            LOGGER.trace("[MAP-TRACKER] Backfill: {} Entities nachregistriert", count);
        }
    }

    /**
     * Pro-Tick-Update: aktualisiert CHECKS_PER_TICK Entities per Round-Robin.
     * Entfernt tote/ungeladene Entity-Paare alle 100 Ticks aus dem Cache.
     * KEIN Level-Scan!
     */
    public void tick() {
        // While disabled the cache is frozen: positions stop updating and the 100-tick sweep does
        // not run, though onEntityLeave still removes entries.
        if (!trackingEnabled) {
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null)
            return;

        // Incremented only after both guards pass, so the sweep interval counts active ticks
        // rather than every client tick.
        tickCounter++;

        // With N tracked entities each one is refreshed about every N/4 ticks, so 10 entities give
        // 2.5 ticks between updates, while with 2 entities the index wraps and each one is visited
        // twice in the same tick.
        final int CHECKS_PER_TICK = 4;

        // Pro-Tick-Update der Positionen via strikter Round-Robin (max. 4 Lookups/Tick)
        for (int i = 0; i < CHECKS_PER_TICK; i++) {
            updateOneEntityPosition(mc);
        }

        // Entferne tote/ungeladene Eintraege alle 100 Ticks
        if (tickCounter % 100 == 0) {
            // The sweep catches entries the rotation has not reached yet by looking each key up in
            // the current level; an entity that still exists but is dead is dropped as well, and
            // removing through the entry-set view is allowed on a ConcurrentHashMap while
            // iterating.
            trackedEntities.entrySet().removeIf(entry -> {
                Entity entity = mc.level.getEntity(entry.getKey());
                return entity == null || !entity.isAlive();
            });
            // Marked dirty even when nothing was removed, so the ID array is rebuilt at least once
            // every 100 active ticks.
            arrayDirty = true;
        }
    }

    /** Aktualisiert exakt eine Entity-Position im Round-Robin und raeumt sie bei Bedarf auf */
    private void updateOneEntityPosition(Minecraft mc) {
        // Leaving early when the array is current and empty keeps the modulo below from dividing
        // by zero.
        if (!arrayDirty && entityIdArray.length == 0)
            return;

        // Array neu aufbauen wenn dirty
        if (arrayDirty) {
            // The array is a snapshot of the key set: IDs added later are picked up only at the
            // next rebuild, and IDs removed later are caught by the null check after the lookup.
            int[] newArray = new int[trackedEntities.size()];
            int idx = 0;
            for (Integer key : trackedEntities.keySet()) {
                newArray[idx++] = key;
            }
            entityIdArray = newArray;
            arrayDirty = false;
            // A rebuild that finds the cache empty also returns here, again avoiding a modulo by
            // zero.
            if (entityIdArray.length == 0)
                return;
        }

        // Round-Robin
        roundRobinIndex %= entityIdArray.length;
        // The wrap just above keeps the read in range even after a rebuild has shrunk the array;
        // with length 3 and an index of 5 the read uses slot 2. A rebuild may also list the keys
        // in a different order, so after one the rotation continues from a position in the new
        // ordering rather than exactly where it left off.
        int entityId = entityIdArray[roundRobinIndex];
        roundRobinIndex++;

        TrackedEntity tracked = trackedEntities.get(entityId);
        // A stale ID already removed by onEntityLeave or the sweep is skipped, and this call still
        // counts as one of the four per tick.
        if (tracked == null)
            return;

        // Looks the entity up by its numeric ID; null covers entities that are no longer loaded on
        // the client.
        Entity entity = mc.level.getEntity(entityId);
        if (entity != null && entity.isAlive()) {
            tracked.x = entity.getX();
            tracked.z = entity.getZ();
        } else {
            // Ungeladen oder tot -> markieren und direkt entfernen
            tracked.alive = false;
            // Removing the key marks the array dirty, so the next call in the same tick rebuilds
            // it before reading.
            trackedEntities.remove(entityId);
            arrayDirty = true;
        }
    }

    /**
     * Nimmt eine neu geladene Entity in den Cache auf,
     * sofern sie unseren Typ-Filter besteht.
     */
    public void onEntityJoin(net.minecraft.world.entity.Entity entity) {
        // Join events that arrive while tracking is off are dropped, which is why enabling
        // tracking depends on the backfill to catch up.
        if (!trackingEnabled) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && entity.getId() == mc.player.getId()) {
            return;
        }

        TrackedEntityType type = classifyEntity(entity);
        if (type != null) {
            registerOrUpdate(entity.getId(), type, entity.getX(), entity.getZ());
        }
    }

    /** Entfernt eine entladene Entity aus dem Cache */
    public void onEntityLeave(net.minecraft.world.entity.Entity entity) {
        // No trackingEnabled check, so leaves are honoured even while disabled; only an actual
        // removal marks the array dirty, so leaves of untracked entities cost just the map lookup.
        if (trackedEntities.remove(entity.getId()) != null) {
            arrayDirty = true;
        }
    }

    // -------------------------------------------------------------------------
    // Klassifikation
    // -------------------------------------------------------------------------

    private TrackedEntityType classifyEntity(net.minecraft.world.entity.Entity entity) {
        // Mod-Entities, die vor dem LivingEntity-Check geprueft werden
        if (entity instanceof GhastLauncherEntity)
            return TrackedEntityType.GHAST_LAUNCHER;
        if (entity instanceof GhastFireballEntity)
            return TrackedEntityType.GHAST_FIREBALL;
        if (entity instanceof StarDomeEntity) {
            return TrackedEntityType.STAR_DOME;
        }
        // Apart from the three mod types checked above, an entity must be a LivingEntity to be
        // classified; any other entity returns null and is never cached.
        if (entity instanceof LivingEntity living) {
            return classifyAnyEntity(living);
        }
        return null;
    }

    private void registerOrUpdate(int entityId, TrackedEntityType type, double x, double z) {
        // An existing entry keeps its original type, because the type argument is used only when a
        // new entry is created; alive is set back to true and the position is overwritten.
        TrackedEntity existing = trackedEntities.get(entityId);
        if (existing != null) {
            existing.alive = true;
            existing.x = x;
            existing.z = z;
        } else {
            trackedEntities.put(entityId, new TrackedEntity(entityId, type, x, z));
            // Only a new key changes the key set, so only this branch marks the array dirty; a
            // plain position update leaves the snapshot valid.
            arrayDirty = true;
        }
    }

    /**
     * Prueft eine Entity und gibt deren TrackedEntityType zurueck, oder null,
     * wenn sie nicht relevant ist.
     */
    private TrackedEntityType classifyAnyEntity(net.minecraft.world.entity.LivingEntity entity) {
        // The first matching instanceof wins, so workers and soldiers go to their own chains
        // before any other test, and every specific vanilla check comes before the Monster and
        // Animal catch-alls.
        if (entity instanceof BaseWorkerEntity worker) {
            return classifyWorker(worker);
        }
        if (entity instanceof BaseSoldierEntity soldier) {
            return classifySoldier(soldier);
        }
        // Mod entities that are neither workers nor soldiers are tested next, ahead of all vanilla
        // types.
        if (entity instanceof SpyEntity)
            return TrackedEntityType.SPY;
        if (entity instanceof BatteringRamEntity)
            return TrackedEntityType.BATTERING_RAM;
        if (entity instanceof CatapultEntity)
            return TrackedEntityType.CATAPULT;
        if (entity instanceof StoneGolemEntity)
            return TrackedEntityType.STONE_GOLEM;
        if (entity instanceof RefugeeEntity)
            return TrackedEntityType.REFUGEE;
        if (entity instanceof RentalCitizenEntity)
            return TrackedEntityType.RENTAL_CITIZEN;
        if (entity instanceof CountrySellerEntity)
            return TrackedEntityType.COUNTRY_SELLER;
        if (entity instanceof PilotEntity)
            return TrackedEntityType.PILOT;
        // Spieler
        if (entity instanceof Player) {
            return TrackedEntityType.PLAYER;
        }
        // Vanilla Hostile Mobs
        if (entity instanceof Zombie) {
            // A subclass of a listed vanilla class takes that class's constant, so any Zombie
            // subclass is shown as ZOMBIE.
            return TrackedEntityType.ZOMBIE;
        }
        if (entity instanceof Skeleton) {
            return TrackedEntityType.SKELETON;
        }
        if (entity instanceof Creeper) {
            return TrackedEntityType.CREEPER;
        }
        if (entity instanceof Spider) {
            return TrackedEntityType.SPIDER;
        }
        if (entity instanceof EnderMan) {
            return TrackedEntityType.ENDERMAN;
        }
        if (entity instanceof Witch) {
            return TrackedEntityType.WITCH;
        }
        if (entity instanceof Pillager) {
            return TrackedEntityType.PILLAGER;
        }
        if (entity instanceof Phantom) {
            return TrackedEntityType.PHANTOM;
        }
        // Sonstige hostile Mobs
        if (entity instanceof Monster) {
            // Any Monster not matched by the specific hostile checks above becomes OTHER_HOSTILE.
            return TrackedEntityType.OTHER_HOSTILE;
        }
        // Vanilla Passive Mobs
        if (entity instanceof Cow) {
            return TrackedEntityType.COW;
        }
        if (entity instanceof Sheep) {
            return TrackedEntityType.SHEEP;
        }
        if (entity instanceof Pig) {
            return TrackedEntityType.PIG;
        }
        if (entity instanceof Chicken) {
            return TrackedEntityType.CHICKEN;
        }
        if (entity instanceof Wolf) {
            return TrackedEntityType.WOLF;
        }
        if (entity instanceof Cat) {
            return TrackedEntityType.CAT;
        }
        if (entity instanceof Horse) {
            return TrackedEntityType.HORSE;
        }
        // Only Animal subclasses reach OTHER_PASSIVE below, so any other living type has to be
        // listed explicitly to be tracked at all.
        if (entity instanceof IronGolem) {
            return TrackedEntityType.IRON_GOLEM;
        }
        if (entity instanceof Bee) {
            return TrackedEntityType.BEE;
        }
        if (entity instanceof Villager) {
            return TrackedEntityType.VILLAGER_NPC;
        }
        // Sonstige Tiere
        if (entity instanceof Animal) {
            return TrackedEntityType.OTHER_PASSIVE;
        }
        // Living entities that match none of the checks return null and are never cached.
        return null;
    }

    private TrackedEntityType classifyWorker(BaseWorkerEntity entity) {
        // A subtype of a class checked earlier in this chain, such as a subclass of CitizenEntity,
        // stops at that earlier check.
        if (entity instanceof CitizenEntity)
            return TrackedEntityType.CITIZEN;
        if (entity instanceof FarmerEntity)
            return TrackedEntityType.FARMER;
        if (entity instanceof MinerEntity)
            return TrackedEntityType.MINER;
        if (entity instanceof LumberjackEntity)
            return TrackedEntityType.LUMBERJACK;
        if (entity instanceof RancherEntity)
            return TrackedEntityType.RANCHER;
        if (entity instanceof BuilderEntity)
            return TrackedEntityType.BUILDER;
        if (entity instanceof TransporterEntity)
            return TrackedEntityType.TRANSPORTER;
        if (entity instanceof AutoSorterEntity)
            return TrackedEntityType.AUTO_SORTER;
        if (entity instanceof PostmanEntity)
            return TrackedEntityType.POSTMAN;
        if (entity instanceof WaterPurifierEntity)
            return TrackedEntityType.WATER_PURIFIER;
        if (entity instanceof PirateEntity)
            return TrackedEntityType.PIRATE;
        if (entity instanceof BankerEntity)
            return TrackedEntityType.BANKER;
        if (entity instanceof ScholarEntity)
            return TrackedEntityType.SCHOLAR;
        if (entity instanceof PoliceOfficerEntity)
            return TrackedEntityType.POLICE_OFFICER;
        if (entity instanceof FirefighterEntity)
            return TrackedEntityType.FIREFIGHTER;
        if (entity instanceof TailorEntity)
            return TrackedEntityType.TAILOR;
        if (entity instanceof DoctorEntity)
            return TrackedEntityType.DOCTOR;
        if (entity instanceof NurseEntity)
            return TrackedEntityType.NURSE;
        if (entity instanceof PharmacistEntity)
            return TrackedEntityType.PHARMACIST;
        if (entity instanceof ParamedicEntity)
            return TrackedEntityType.PARAMEDIC;
        if (entity instanceof ChefEntity)
            return TrackedEntityType.CHEF;
        if (entity instanceof WaiterEntity)
            return TrackedEntityType.WAITER;
        if (entity instanceof JudgeEntity)
            return TrackedEntityType.JUDGE;
        if (entity instanceof LawyerEntity)
            return TrackedEntityType.LAWYER;
        if (entity instanceof ProsecutorEntity)
            return TrackedEntityType.PROSECUTOR;
        if (entity instanceof JuryEntity)
            return TrackedEntityType.JURY;
        // Workers whose class is not listed here fall through to CITIZEN rather than null, so
        // every BaseWorkerEntity gets tracked.
        if (entity instanceof HeroEntity)
            return TrackedEntityType.HERO;
        // Fallback fuer nicht gemappte Worker-Subtypen
        return TrackedEntityType.CITIZEN;
    }

    private TrackedEntityType classifySoldier(BaseSoldierEntity entity) {
        // CrossbowmanEntity is the only soldier subtype with its own constant; every other
        // BaseSoldierEntity maps to SOLDIER.
        if (entity instanceof CrossbowmanEntity)
            return TrackedEntityType.CROSSBOWMAN;
        return TrackedEntityType.SOLDIER;
    }

    private TrackedEntityType classifyPathfinderMob(PathfinderMob entity) {
        if (entity instanceof BatteringRamEntity)
            return TrackedEntityType.BATTERING_RAM;
        if (entity instanceof CatapultEntity)
            return TrackedEntityType.CATAPULT;
        if (entity instanceof StoneGolemEntity)
            return TrackedEntityType.STONE_GOLEM;
        if (entity instanceof RefugeeEntity)
            return TrackedEntityType.REFUGEE;
        if (entity instanceof RentalCitizenEntity)
            return TrackedEntityType.RENTAL_CITIZEN;
        if (entity instanceof CountrySellerEntity)
            return TrackedEntityType.COUNTRY_SELLER;
        if (entity instanceof PilotEntity)
            return TrackedEntityType.PILOT;
        return null;
    }

    // -------------------------------------------------------------------------
    // Abfrage-API
    // -------------------------------------------------------------------------

    /**
     * Gibt alle aktuell getrackten Entities zurueck.
     */
    public Collection<TrackedEntity> getTrackedEntities() {
        // Returns the map's live values view rather than a copy: iterating it reflects concurrent
        // changes without throwing, and it includes entries whatever their alive flag says.
        return trackedEntities.values();
    }

    /** Findet alle Entity-IDs eines bestimmten Typs */
    public List<Integer> getEntityIdsByType(TrackedEntityType type) {
        // Builds a new list on each call; an empty cache or a type with no live entries gives an
        // empty list, never null.
        List<Integer> result = new ArrayList<>();
        for (TrackedEntity tracked : trackedEntities.values()) {
            if (tracked.type == type && tracked.alive) {
                result.add(tracked.entityId);
            }
        }
        return result;
    }

    /** Prueft ob ueberhaupt Entities gecacht sind */
    public boolean hasTrackedEntities() {
        return !trackedEntities.isEmpty();
    }

    /** Leert den gesamten Cache */
    public void clear() {
        // Resets the cache and rotation state but leaves trackingEnabled untouched, so while
        // tracking stays on the level is not rescanned and entities return only through later join
        // events.
        trackedEntities.clear();
        entityIdArray = new int[0];
        roundRobinIndex = 0;
        // Setting the flag makes the next update rebuild from the now empty map and return early.
        arrayDirty = true;
        tickCounter = 0;
    }
}
