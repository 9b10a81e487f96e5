// Stand-in for Minecraft's ServerLevel: only what this mod calls; the game itself is not served here.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.resources.ResourceKey;

/**
 * The level shares one process with the client: every chunk counts as loaded and entity ticking,
 * entities and block and random ticks sit in flat collections, and changes go straight into the
 * client's level rather than into packets. Structure search finds nothing, and both sendParticles
 * overloads send nothing, returning 0 and false.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final GameRules gameRules = new GameRules();
    private final StructureManager structureManager = new StructureManager();
    private final java.util.Set<Long> forcedChunks = new java.util.HashSet<>();
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;
    /** Block ticks waiting by position: the block and the game time they are due. */
    private final java.util.Map<BlockPos, java.util.Map.Entry<net.minecraft.world.level.block.Block, Long>> blockTicks = new java.util.LinkedHashMap<>();
    /** Blocks that take random ticks; each gets one on a tick at the game's default rate of 3 in 4096. */
    private final java.util.Set<BlockPos> randomTicking = new java.util.LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        String folder = dimension == NETHER ? "DIM-1/data" : dimension == END ? "DIM1/data" : "data";
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve(folder), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public GameRules getGameRules() { return gameRules; }

    public StructureManager structureManager() { return structureManager; }

    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos pos, int radius, boolean skipKnown) { return null; }

    /** The stand-in's world is one biome throughout: it is found where the search starts, or nowhere. */
    public com.mojang.datafixers.util.Pair<BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> findClosestBiome3d(
            Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biome, BlockPos pos, int radius, int horizontalStep, int verticalStep) {
        return biome.test(getBiome(pos)) ? com.mojang.datafixers.util.Pair.of(pos, getBiome(pos)) : null;
    }

    public void setDayTime(long time) { dayTime = time; }

    /** A changed block reaches the client's level of the same dimension, as the chunk's updates do. */
    @Override
    public boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        if (state.isRandomlyTicking()) randomTicking.add(pos.immutable());
        else randomTicking.remove(pos);
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client.level != null && client.level.dimension() == dimension() && client.getSingleplayerServer() == server) {
            client.level.setBlock(pos, state, flags);
        }
        return true;
    }

    /** A block marked changed sends its block entity's update packet to the client's level, whose copy of the block entity loads it. */
    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState, int flags) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client.level == null || client.level.dimension() != dimension() || client.getSingleplayerServer() != server) return;
        net.minecraft.world.level.block.entity.BlockEntity be = getBlockEntity(pos);
        net.minecraft.world.level.block.entity.BlockEntity copy = client.level.getBlockEntity(pos);
        if (be != null && copy != null && copy.getType() == be.getType()
                && be.getUpdatePacket() instanceof net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet) {
            copy.onDataPacket(null, packet, client.level.registryAccess());
        }
    }

    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        // Day time advances on every tick whatever the daylight rule says, unlike the game, which
        // holds it while that rule is off.
        dayTime++;
        for (Entity e : liveEntities()) {
            if (e.isRemoved() || e.isPassenger() || e instanceof ServerPlayer) continue;
            e.tick();
            tickPassengers(e);
        }
        tickBlockEntities();
        for (BlockPos pos : new ArrayList<>(blockTicks.keySet())) {
            var due = blockTicks.get(pos);
            if (due.getValue() > gameTime) continue;
            blockTicks.remove(pos);
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            if (state.is(due.getKey())) state.tick(this, pos, random);
        }
        for (BlockPos pos : new ArrayList<>(randomTicking)) {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            if (random.nextInt(4096) < 3 && state.isRandomlyTicking()) state.randomTick(this, pos, random);
        }
    }

    /** After its vehicle's tick each passenger rides along: a player (ticked by the server) is put on its seat, another passenger ticks riding. */
    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : vehicle.getPassengers()) {
            if (passenger instanceof ServerPlayer) vehicle.positionRider(passenger);
            else passenger.rideTick();
            tickPassengers(passenger);
        }
    }

    /** A block tick at that position, unless one is already waiting there. */
    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        // Ticks are keyed by position alone, so a tick for a different block at an occupied
        // position is dropped as well, where the game keys waiting ticks by position and block.
        blockTicks.putIfAbsent(pos.immutable(), java.util.Map.entry(block, gameTime + delay));
    }

    /**
     * The clear and weather durations are ignored, so rain and thunder stay as set until this is
     * called again.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    public float getSharedSpawnAngle() { return sharedSpawnAngle; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        sharedSpawnPos = pos.immutable();
        sharedSpawnAngle = angle;
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        boolean added = super.addFreshEntity(entity);
        // A player added here also joins the server's player list, which in the game is the player
        // list's own job.
        if (added && entity instanceof ServerPlayer player && !server.getPlayerList().getPlayers().contains(player)) {
            server.getPlayerList().getPlayers().add(player);
        }
        return added;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : liveEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity get(int id) { return getEntity(id); }

            @Override
            public Entity get(UUID uuid) { return getEntity(uuid); }

            @Override
            public Iterable<Entity> getAll() { return liveEntities(); }

            @Override
            public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AABB box, AbortableIterationConsumer<U> consumer) {
                for (Entity e : liveEntities()) {
                    U u = test.tryCast(e);
                    if (u != null && e.getBoundingBox().intersects(box) && consumer.accept(u).shouldAbort()) return;
                }
            }
        };
    }

    public Iterable<Entity> getAllEntities() { return liveEntities(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (filter.test(p)) out.add(p);
        return out;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        return false;
    }
}
