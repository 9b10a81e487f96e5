/*
 * Stores how a suspension bridge leaves its anchor block, in one of two modes: parametric, where
 * length, width, sag and rails plus the block's facing define straight deck and rail cells, or
 * exact, where a render endpoint and explicit deck and rail cells are kept as offsets from the
 * anchor. Both configure methods clamp their inputs and return early when nothing changed.
 * Otherwise they route through publishChange, which drops the cached geometry, marks the entity
 * dirty, refreshes the collision index and pushes a block update. The same validation runs again
 * in loadAdditional, and the client gets the full saved state through the update tag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.bridge.SuspensionBridgeCollisionIndex;
import com.fenravan.iv.world.bridge.SuspensionBridgeGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public class SuspensionBridgeAnchorBlockEntity extends BlockEntity {
    // Upper bound on the number of stored deck and rail cells combined.
    private static final int MAX_GEOMETRY_CELLS = 4 * 42;

    /**
     * Only 1 or 3 once stored, because every setter maps any value of at least 3 to 3 and anything
     * else to 1.
     */
    private int length = 1;
    private int width = 1;
    private float sag = 0.18F;
    private boolean rails;
    /**
     * While false, getGeometry returns null, even though length, width and the cell getters still
     * answer from defaults.
     */
    private boolean configured;
    private boolean exactGeometry;
    /**
     * Only ever true together with exactGeometry; every path that clears exact geometry also
     * resets this.
     */
    private boolean renderSuppressed;
    private double renderEndX;
    private double renderEndY;
    private double renderEndZ;

    /** Non-saved cache of the last built geometry. */
    private transient SuspensionBridgeGeometry geometryCache;

    /** Cells relative to the anchor; only used while exact geometry is set. */
    private List<BlockPos> deckOffsets = List.of();
    private List<BlockPos> railOffsets = List.of();

    public SuspensionBridgeAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SUSPENSION_BRIDGE_ANCHOR.get(), pos, state);
    }

    /**
     * An unchanged parametric configuration returns without publishing, so repeated calls cause no
     * block updates. Any call that changes values, or that switches away from exact geometry,
     * wipes the stored endpoint, offsets and render suppression. For example, width 2 is stored as
     * 1 and width 5 as 3.
     */
    public void configure(int length, int width, float sag, boolean rails) {
        int clampedLength = clampLength(length);
        int clampedWidth = width >= 3 ? 3 : 1;
        float clampedSag = clampSag(sag);
        if (configured && !exactGeometry
                && this.length == clampedLength
                && this.width == clampedWidth
                && Float.compare(this.sag, clampedSag) == 0
                && this.rails == rails) {
            return;
        }
        this.length = clampedLength;
        this.width = clampedWidth;
        this.sag = clampedSag;
        this.rails = rails;
        this.configured = true;
        this.exactGeometry = false;
        this.renderSuppressed = false;
        this.renderEndX = this.renderEndY = this.renderEndZ = 0.0D;
        this.deckOffsets = List.of();
        this.railOffsets = List.of();
        publishChange();
    }

    /**
     * Stores exact bridge geometry: the render endpoint and the absolute deck and rail cells,
     * kept as offsets relative to this anchor.
     *
     * <p>If the endpoint or the cells are out of bounds, overlap, or the deck does not start at
     * the anchor, this falls back to {@link #configure(int, int, float, boolean)}. An existing
     * render suppression is kept when exact geometry was already set.</p>
     */
    public void configureGeometry(int length, int width, float sag, boolean rails,
                                 double renderEndX, double renderEndY, double renderEndZ,
                                 List<BlockPos> absoluteDeckBlocks,
                                 List<BlockPos> absoluteRailBlocks) {
        // Read before anything else because the configure fallback below resets renderSuppressed.
        boolean flushRequested = exactGeometry && renderSuppressed;
        List<BlockPos> normalizedDeck = normalize(absoluteDeckBlocks);
        List<BlockPos> normalizedRails = normalize(absoluteRailBlocks);
        // normalize turns any null, out-of-range or duplicate cell into an empty list, so the
        // empty-deck test also rejects a deck with one bad cell. The first deck cell must be the
        // anchor itself, offset 0,0,0. The rail list may be empty.
        boolean validGeometry = finiteBoundedEnd(renderEndX, renderEndY, renderEndZ)
                && !normalizedDeck.isEmpty()
                && normalizedDeck.get(0).equals(BlockPos.ZERO)
                && normalizedDeck.size() + normalizedRails.size() <= MAX_GEOMETRY_CELLS
                && disjoint(normalizedDeck, normalizedRails);
        if (!validGeometry) {
            configure(length, width, sag, rails);
            return;
        }

        int clampedLength = clampLength(length);
        int clampedWidth = width >= 3 ? 3 : 1;
        float clampedSag = clampSag(sag);
        // Compares endpoints with Double.compare, so 0.0 and -0.0 count as different and trigger a
        // publish.
        if (configured && exactGeometry
                && this.length == clampedLength && this.width == clampedWidth
                && Float.compare(this.sag, clampedSag) == 0 && this.rails == rails
                && Double.compare(this.renderEndX, renderEndX) == 0
                && Double.compare(this.renderEndY, renderEndY) == 0
                && Double.compare(this.renderEndZ, renderEndZ) == 0
                && deckOffsets.equals(normalizedDeck) && railOffsets.equals(normalizedRails)) {
            return;
        }
        this.length = clampedLength;
        this.width = clampedWidth;
        this.sag = clampedSag;
        this.rails = rails;
        this.configured = true;
        this.exactGeometry = true;
        this.renderSuppressed = flushRequested;
        this.renderEndX = renderEndX;
        this.renderEndY = renderEndY;
        this.renderEndZ = renderEndZ;
        this.deckOffsets = normalizedDeck;
        this.railOffsets = normalizedRails;
        publishChange();
    }

    /**
     * Falls back to NORTH when the block state has no horizontal facing property.
     */
    public Direction getDirection() {
        return getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
    }

    public int getLength() {
        return length;
    }

    public int getBridgeWidth() {
        return width;
    }

    public float getSag() {
        return sag;
    }

    public boolean hasRails() {
        return rails;
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean hasExactGeometry() {
        return exactGeometry;
    }

    public boolean isRenderSuppressed() {
        return renderSuppressed;
    }

    public double getRenderEndX() {
        return renderEndX;
    }

    public double getRenderEndY() {
        return renderEndY;
    }

    public double getRenderEndZ() {
        return renderEndZ;
    }

    @Nullable
    public SuspensionBridgeGeometry getGeometry() {
        if (!configured) {
            return null;
        }
        Direction facing = getDirection();
        // In parametric mode the endpoint lies length-1 blocks along the facing. For example,
        // facing east with length 5 gives (4, 0, 0).
        double endX = exactGeometry ? renderEndX : facing.getStepX() * Math.max(0, length - 1);
        double endY = exactGeometry ? renderEndY : 0.0D;
        double endZ = exactGeometry ? renderEndZ : facing.getStepZ() * Math.max(0, length - 1);
        if (!SuspensionBridgeGeometry.supportsEndpoint(endX, endY, endZ)) {
            return null;
        }
        // The cache is not saved. It is rebuilt only when the stored parameters no longer match,
        // and publishChange and loadAdditional clear it.
        SuspensionBridgeGeometry cached = geometryCache;
        if (cached == null || !cached.matches(endX, endY, endZ, width, rails, sag)) {
            cached = SuspensionBridgeGeometry.create(endX, endY, endZ, width, rails, sag);
            geometryCache = cached;
        }
        return cached;
    }

    /**
     * In parametric mode this gives one row per block of length, with 1 or 3 lanes across the
     * clockwise side, so width 3 and length 2 yield 6 cells. Every returned list is unmodifiable.
     */
    public List<BlockPos> getDeckBlocks() {
        if (exactGeometry) {
            return absolute(deckOffsets);
        }
        List<BlockPos> result = new ArrayList<>();
        Direction side = getDirection().getClockWise();
        int half = width == 3 ? 1 : 0;
        for (int i = 0; i < length; i++) {
            BlockPos center = worldPosition.relative(getDirection(), i);
            for (int lane = -half; lane <= half; lane++) {
                result.add(center.relative(side, lane).immutable());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Exact geometry returns the stored rail cells whatever the rails flag says. Parametric rails
     * sit one block above the deck, just outside it at lanes ±1 for width 1 or ±2 for width 3,
     * giving 2 cells per length step.
     */
    public List<BlockPos> getRailBlocks() {
        if (exactGeometry) {
            return absolute(railOffsets);
        }
        if (!rails) {
            return List.of();
        }
        List<BlockPos> result = new ArrayList<>();
        Direction side = getDirection().getClockWise();
        int offset = width == 3 ? 2 : 1;
        for (int i = 0; i < length; i++) {
            BlockPos center = worldPosition.relative(getDirection(), i).above();
            result.add(center.relative(side, offset).immutable());
            result.add(center.relative(side, -offset).immutable());
        }
        return List.copyOf(result);
    }

    /**
     * Marks exact geometry as no longer rendered and publishes the change.
     * Has no effect without exact geometry or when already suppressed.
     */
    public void suppressRendering() {
        if (exactGeometry && !renderSuppressed) {
            renderSuppressed = true;
            publishChange();
        }
    }

    /**
     * Converts absolute cells to offsets from the anchor while keeping their order, so index 0
     * stays the first supplied cell. Any null, out-of-range or duplicate cell rejects the whole
     * list instead of dropping that one cell.
     */
    private List<BlockPos> normalize(List<BlockPos> absolute) {
        if (absolute == null || absolute.isEmpty() || absolute.size() > MAX_GEOMETRY_CELLS) {
            return List.of();
        }
        List<BlockPos> result = new ArrayList<>(absolute.size());
        for (BlockPos pos : absolute) {
            if (pos == null) {
                return List.of();
            }
            BlockPos relative = new BlockPos(pos.getX() - worldPosition.getX(),
                    pos.getY() - worldPosition.getY(), pos.getZ() - worldPosition.getZ());
            if (!boundedOffset(relative) || result.contains(relative)) {
                return List.of();
            }
            result.add(relative.immutable());
        }
        return List.copyOf(result);
    }

    /**
     * Adds the anchor position back to each stored offset and returns an unmodifiable list.
     */
    private List<BlockPos> absolute(List<BlockPos> offsets) {
        List<BlockPos> result = new ArrayList<>(offsets.size());
        for (BlockPos offset : offsets) {
            result.add(worldPosition.offset(offset).immutable());
        }
        return List.copyOf(result);
    }

    /**
     * Allows offsets within ±27 on x and z and within ±12 on y.
     */
    private static boolean boundedOffset(BlockPos offset) {
        int horizontal = 27;
        return Math.abs(offset.getX()) <= horizontal
                && Math.abs(offset.getZ()) <= horizontal
                && offset.getY() >= -12 && offset.getY() <= 12;
    }

    /**
     * The horizontal distance is checked as a circle. For example, (24, 0, 1) has length about
     * 24.02 and fails, while (24, 8, 0) passes.
     */
    private static boolean finiteBoundedEnd(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Math.sqrt(x * x + z * z) <= 24.001D
                && Math.abs(y) <= 8.0D;
    }

    /**
     * Uses nested list scans. This stays small because the callers cap the combined size at
     * MAX_GEOMETRY_CELLS.
     */
    private static boolean disjoint(List<BlockPos> first, List<BlockPos> second) {
        for (BlockPos pos : second) {
            if (first.contains(pos)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Out-of-range lengths are clamped into 1 to 24, so 0 becomes 1 and 30 becomes 24.
     */
    private static int clampLength(int length) {
        return Math.max(1, Math.min(24, length));
    }

    /**
     * NaN and infinite sag fall back to the field's initial 0.18. Finite values are clamped into
     * 0.05 to 2.4.
     */
    private static float clampSag(float sag) {
        if (!Float.isFinite(sag)) {
            return 0.18F;
        }
        return Math.max(0.05F, Math.min(2.4F, sag));
    }

    /**
     * Clears the cache first so that the collision refresh and later getGeometry calls build from
     * the new fields. Without a level, the change is only marked for saving.
     */
    private void publishChange() {
        geometryCache = null;
        setChanged();
        if (level != null) {
            SuspensionBridgeCollisionIndex.refresh(this);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Registers the anchor with the collision index once it is loaded into a level.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        SuspensionBridgeCollisionIndex.refresh(this);
    }

    /**
     * Unregisters from the collision index before the base removal runs, while level is still
     * available.
     */
    @Override
    public void setRemoved() {
        if (level != null) {
            SuspensionBridgeCollisionIndex.unregister(level, worldPosition);
        }
        super.setRemoved();
    }

    /**
     * The endpoint and offsets are written only in exact mode. Loading a parametric tag therefore
     * reads zeros and empty arrays, which the validation in loadAdditional discards.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Length", length);
        tag.putInt("Width", width);
        tag.putFloat("Sag", sag);
        tag.putBoolean("Rails", rails);
        tag.putBoolean("Configured", configured);
        tag.putBoolean("ExactGeometry", exactGeometry);
        tag.putBoolean("RenderSuppressed", renderSuppressed);
        if (exactGeometry) {
            tag.putDouble("RenderEndX", renderEndX);
            tag.putDouble("RenderEndY", renderEndY);
            tag.putDouble("RenderEndZ", renderEndZ);
            tag.putIntArray("DeckOffsets", encode(deckOffsets));
            tag.putIntArray("RailOffsets", encode(railOffsets));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A missing Length reads as 0 and becomes 1. A missing Sag reads as 0 and clampSag turns
        // it into 0.05, not the default 0.18.
        length = clampLength(tag.getInt("Length"));
        width = tag.getInt("Width") >= 3 ? 3 : 1;
        sag = clampSag(tag.getFloat("Sag"));
        rails = tag.getBoolean("Rails");
        configured = tag.getBoolean("Configured");
        exactGeometry = tag.getBoolean("ExactGeometry");
        renderSuppressed = tag.getBoolean("RenderSuppressed");
        renderEndX = tag.getDouble("RenderEndX");
        renderEndY = tag.getDouble("RenderEndY");
        renderEndZ = tag.getDouble("RenderEndZ");
        deckOffsets = decode(tag.getIntArray("DeckOffsets"));
        railOffsets = decode(tag.getIntArray("RailOffsets"));
        // Repeats the checks from configureGeometry so that a stored or received tag cannot
        // install an endpoint or cell set that configureGeometry would reject.
        if (!exactGeometry || !finiteBoundedEnd(renderEndX, renderEndY, renderEndZ)
                || deckOffsets.isEmpty() || !deckOffsets.get(0).equals(BlockPos.ZERO)
                || deckOffsets.size() + railOffsets.size() > MAX_GEOMETRY_CELLS
                || !disjoint(deckOffsets, railOffsets)) {
            // Drop exact geometry that is missing, out of bounds or inconsistent.
            exactGeometry = false;
            renderSuppressed = false;
            renderEndX = renderEndY = renderEndZ = 0.0D;
            deckOffsets = List.of();
            railOffsets = List.of();
        }
        geometryCache = null;
        // When no level is attached yet, onLoad performs this refresh instead.
        if (level != null) {
            SuspensionBridgeCollisionIndex.refresh(this);
        }
    }

    /**
     * Stores offsets as flat x, y, z triples, so two offsets become six ints.
     */
    private static int[] encode(List<BlockPos> offsets) {
        int[] values = new int[offsets.size() * 3];
        for (int i = 0; i < offsets.size(); i++) {
            BlockPos pos = offsets.get(i);
            values[i * 3] = pos.getX();
            values[i * 3 + 1] = pos.getY();
            values[i * 3 + 2] = pos.getZ();
        }
        return values;
    }

    /**
     * Rejects the whole array if its length is not a multiple of 3, if it holds more than
     * MAX_GEOMETRY_CELLS cells, or if any cell is out of range or repeated. For example, 7 ints
     * decode to an empty list.
     */
    private static List<BlockPos> decode(int[] values) {
        if (values == null || values.length == 0 || values.length % 3 != 0
                || values.length / 3 > MAX_GEOMETRY_CELLS) {
            return List.of();
        }
        List<BlockPos> result = new ArrayList<>(values.length / 3);
        for (int i = 0; i < values.length; i += 3) {
            BlockPos pos = new BlockPos(values[i], values[i + 1], values[i + 2]);
            if (!boundedOffset(pos) || result.contains(pos)) {
                return List.of();
            }
            result.add(pos.immutable());
        }
        return List.copyOf(result);
    }

    /**
     * Sends the complete saved state, so the client runs the same loadAdditional validation and
     * collision refresh.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, provider);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
