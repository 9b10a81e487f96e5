// Stand-in for Minecraft's Level: keeps block states, block entities and entities by position; the game itself is not served here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * Unlike the game's level, no terrain is generated or kept in chunks: a position never set reads
 * as the flat layer at its height or as air, and every chunk counts as present.
 */
public abstract class Level implements LevelAccessor {
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(Biomes.PLAINS, new Biome(0.8F));
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** A flat world's layers from the bottom up: what its generator lays wherever no other block was set. */
    private BlockState[] flatLayers = new BlockState[0];
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DimensionType dimensionType;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private PotionBrewing potionBrewing;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = new DimensionType(dimension == NETHER);
    }

    private static ResourceKey<Level> key(String id) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id)); }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    @Override
    public long dayTime() { return dayTime; }

    /**
     * Sky darkness jumps here between 0 by day and 11 by night and ignores weather, while the game
     * changes it smoothly with the time and raises it in rain and thunder.
     */
    public int getSkyDarken() { return isDay() ? 0 : 11; }

    /**
     * The difficulty is always NORMAL here, whatever the world's settings.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    /**
     * The local difficulty comes from the difficulty alone here; the game also weighs the time,
     * the chunk's inhabited time and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(getDifficulty().getId()); }

    public PotionBrewing potionBrewing() {
        if (potionBrewing == null) potionBrewing = PotionBrewing.bootstrap(FeatureFlags.DEFAULT_FLAGS);
        return potionBrewing;
    }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) { return capability.getCapability(this, pos, null, context); }

    public void invalidateCapabilities(BlockPos pos) {}

    /**
     * The partial tick is added to the time here, while the game ignores it, and a fixed dimension
     * time such as the Nether's is not honoured.
     */
    public float getTimeOfDay(float partialTick) {
        double d = (dayTime % 24000L + partialTick) / 24000.0 - 0.25;
        if (d < 0) d += 1.0;
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    /**
     * Day is the first half of each 24000-tick cycle here, so tick 11999 is day and 12000 night;
     * the game counts day while sky darkness stays below 4, which rain cuts short and fixed-time
     * dimensions never reach.
     */
    public boolean isDay() { return dayTime % 24000L < 12000L; }

    public boolean isNight() { return !isDay(); }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public boolean isRainingAt(BlockPos pos) { return raining && canSeeSky(pos); }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public DamageSources damageSources() { return new DamageSources(); }

    public abstract ChunkSource getChunkSource();

    // Blocks

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    /**
     * The world border sets the horizontal bounds here; the game uses a fixed limit of 30,000,000
     * blocks instead.
     */
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && worldBorder.isWithinBounds(pos); }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public boolean hasChunksAt(BlockPos from, BlockPos to) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        BlockState s = blocks.get(pos.asLong());
        return s == null ? generated(pos.getY()) : s;
    }

    private BlockState generated(int y) {
        int i = y - getMinBuildHeight();
        return i >= 0 && i < flatLayers.length && flatLayers[i] != null ? flatLayers[i] : Blocks.AIR.defaultBlockState();
    }

    /** Makes this a flat world of these layers (height to block), which go on in every direction. */
    public void setFlatLayers(Map<Integer, BlockState> layers) {
        flatLayers = new BlockState[getHeight()];
        layers.forEach((y, state) -> flatLayers[y - getMinBuildHeight()] = state);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockPos at = pos.immutable();
        long key = at.asLong();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        if (state == generated(at.getY())) blocks.remove(key);
        else blocks.put(key, state);
        if (!isClientSide) old.onRemove(this, at, state, false);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(key);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, at, old, false);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(at, old.getBlock());
        // This shape pass has no depth limit here, while in the game a chain of shape updates
        // stops after 512 steps.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            // Each neighbour's state follows the changed block through its updateShape; one that gives air is broken.
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = at.relative(direction);
                BlockState before = getBlockState(neighbor);
                BlockState after = before.updateShape(direction.getOpposite(), state, this, neighbor, at);
                if (after == before) continue;
                if (after.isAir()) destroyBlock(neighbor, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, 512);
                else setBlock(neighbor, after, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS));
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            for (var stack : Block.getDrops(state, server, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY)) {
                Block.popResource(this, pos, stack);
            }
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.asLong(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.onLoad();
    }

    protected void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock block)) continue;
            tickBlockEntity(block, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public LevelChunk getChunk(int x, int z) {
        long key = net.minecraft.world.level.ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            // A chunk is loaded the first time anything reaches it; the server announces the load.
            chunks.put(key, chunk = new LevelChunk(this, new ChunkPos(x, z)));
            if (!isClientSide) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(chunk, this));
        }
        return chunk;
    }

    /** The block entities kept in the given chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.getBlockPos();
            if (!be.isRemoved() && p.getX() >> 4 == chunk.x && p.getZ() >> 4 == chunk.z) out.put(p, be);
        }
        return out;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState s = blocks.getOrDefault(BlockPos.asLong(x, y, z), generated(y));
            if (!s.isAir() && type.isOpaque().test(s)) return y + 1;
        }
        return getMinBuildHeight();
    }

    /**
     * Sky is seen here from any spot at or above the motion-blocking height; the game asks for
     * full sky light, which also reaches under glass.
     */
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    /**
     * Only sky light counts here, as 15 or 0; the game takes the greater of block light and sky
     * light less sky darkness, so a torch lights a spot at night there but not here.
     */
    public int getMaxLocalRawBrightness(BlockPos pos) { return canSeeSky(pos) && isDay() ? 15 : 0; }

    /** Whether a neighbouring block sends a signal into pos: a redstone block, a powered lever, a lit redstone torch not standing on or hanging from pos. */
    public boolean hasNeighborSignal(BlockPos pos) {
        // Only these four kinds give a signal here, while the game asks every neighbour for its
        // own signal, so wire, buttons, plates, repeaters and strongly powered blocks count there
        // too.
        for (Direction direction : Direction.values()) {
            BlockState s = getBlockState(pos.relative(direction));
            if (s.is(Blocks.REDSTONE_BLOCK) || s.is(Blocks.LEVER) && s.getValue(net.minecraft.world.level.block.LeverBlock.POWERED)
                    || s.is(Blocks.REDSTONE_TORCH) && direction != Direction.UP
                    || s.is(Blocks.REDSTONE_WALL_TORCH) && s.getValue(net.minecraft.world.level.block.WallTorchBlock.FACING) != direction) return true;
        }
        return false;
    }

    /**
     * Every position is plains here, so biome-dependent code always sees plains.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Tells each neighbour that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (isClientSide) return;
        // Neighbours are told at once in Direction order, down, up, north, south, west, east; the
        // game queues the updates in the order west, east, down, up, north, south, which can
        // change what a chain of updates does.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {}

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}

    @Override
    public float getShade(Direction direction, boolean shade) { return 1.0F; }

    @Override
    public LevelLightEngine getLightEngine() { return getChunkSource().getLightEngine(); }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) { return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ()); }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {}

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {}

    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0 - frac(from.x) : frac(from.x));
        double ty = tdy * (sy > 0 ? 1.0 - frac(from.y) : frac(from.y));
        double tz = tdz * (sz > 0 ? 1.0 - frac(from.z) : frac(from.z));
        for (int steps = 0; steps < 1024; steps++) {
            cur.set(x, y, z);
            BlockState state = getBlockState(cur);
            VoxelShape shape = context.getBlockShape(state, this, cur);
            BlockHitResult hit = shape.isEmpty() ? null : shape.clip(from, to, cur.immutable());
            // A matching fluid is hit here as a full cube and only when the block shape gave no
            // hit in that cell; the game clips the fluid's own shape and keeps whichever hit is
            // nearer.
            if (hit == null && context.fluidMatches(getFluidState(cur))) {
                hit = net.minecraft.world.phys.shapes.Shapes.block().clip(from, to, cur.immutable());
            }
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1.0) break;
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1.0) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1.0) break;
                z += sz;
                tz += tdz;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private static double frac(double v) { return v - Math.floor(v); }

    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            VoxelShape s = getBlockState(p).getCollisionShape(this, p, ctx);
            if (!s.isEmpty()) {
                VoxelShape moved = s.move(p.getX(), p.getY(), p.getZ());
                for (AABB b : moved.toAabbs()) {
                    if (b.intersects(box)) {
                        out.add(moved);
                        break;
                    }
                }
            }
        }
        return out;
    }

    /**
     * No entity has a collision shape here, while in the game boats, shulkers and the like block
     * movement.
     */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    public boolean noBlockCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    /**
     * Only block shapes are checked here; the game's check also counts entity shapes and the world
     * border.
     */
    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    // Entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        // No join event is posted here, and an entity whose UUID is already present is still
        // added, which the game refuses; a second entity with the same id replaces the first in
        // this map.
        if (entity == null || entity.isRemoved()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
    }

    public <T extends LivingEntity> T getNearestEntity(Class<? extends T> clazz, TargetingConditions conditions, LivingEntity source,
            double x, double y, double z, AABB box) {
        T best = null;
        double bestSq = Double.MAX_VALUE;
        for (T e : getEntitiesOfClass(clazz, box, e -> true)) {
            double d = e.distanceToSqr(x, y, z);
            if (d < bestSq && conditions.test(source, e)) {
                bestSq = d;
                best = e;
            }
        }
        return best;
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() || e.level() != this ? null : e;
    }

    /** Every entity this level keeps that is not removed. */
    protected List<Entity> liveEntities() {
        entities.values().removeIf(e -> e.isRemoved() || e.level() != this);
        return new ArrayList<>(entities.values());
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) {
        return getNearestPlayer(x, y, z, maxDistance, e -> creativeToo || !((Player) e).isCreative() && !e.isSpectator());
    }

    @Override
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player p : players()) if (p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < distance * distance) return true;
        return false;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        getEntities(test, box, filter, out, Integer.MAX_VALUE);
        return out;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int limit) {
        for (Entity e : liveEntities()) {
            if (out.size() >= limit) return;
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && (filter == null || filter.test(t))) out.add(t);
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(clazz), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> !e.isSpectator()); }

    public void broadcastEntityEvent(Entity entity, byte event) {}

    // Effects: nothing is drawn or played here.

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
            float radius, boolean fire, ExplosionInteraction interaction) {
        // The damage source and calculator are ignored here, while in the game they decide entity
        // damage and which blocks resist.
        return explode(source, x, y, z, radius, fire, interaction);
    }

    /**
     * A blast that breaks the breakable blocks within 70 % of its radius (none for NONE and TRIGGER), as far as the
     * Detonate event leaves them, and with fire lights a third of the cleared places that stand on something solid.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        if (isClientSide) return explosion;
        List<BlockPos> affected = new ArrayList<>();
        // No rays are cast here, so blast resistance plays no part beyond unbreakable blocks; no
        // entity is hurt or pushed, and broken blocks drop nothing, unlike the game.
        if (interaction != ExplosionInteraction.NONE && interaction != ExplosionInteraction.TRIGGER) {
            int r = (int) Math.ceil(radius);
            BlockPos centre = BlockPos.containing(x, y, z);
            double reach = radius * 0.7;
            for (BlockPos p : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
                BlockState state = getBlockState(p);
                if (!state.isAir() && state.getDestroySpeed(this, p) >= 0 && p.distToCenterSqr(x, y, z) <= reach * reach) affected.add(p.immutable());
            }
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, affected));
        for (BlockPos p : affected) removeBlock(p, false);
        if (fire) {
            for (BlockPos p : affected) {
                // Fire needs only a solid block below here, while the game asks for a block with a
                // solid render shape.
                if (random.nextInt(3) == 0 && getBlockState(p).isAir() && getBlockState(p.below()).isSolid()) setBlockAndUpdate(p, Blocks.FIRE.defaultBlockState());
            }
        }
        return explosion;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
