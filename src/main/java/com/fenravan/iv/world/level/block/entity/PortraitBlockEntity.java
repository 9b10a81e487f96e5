package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.net.s2c.OpenPortraitSelectionS2C;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.PortraitBlock;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block Entity für Portraits.
 * 
 * Speichert:
 * - selectedImageId: Welches Bild angezeigt wird
 * - connectedPortraits: Set von verbundenen Portraits (gleiche Facing)
 * - masterPos: Position des Master-Portraits der Gruppe
 * - gridWidth, gridHeight: Grid-Größe für große Portraits
 */
public class PortraitBlockEntity extends BlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortraitBlockEntity.class);
    
    // Ausgewähltes Bild ID
    private String selectedImageId = "";
    
    // Hash des ausgewählten Bildes
    private String imageHash = "";
    
    // Verbundene Portraits (inklusive diesem)
    private Set<BlockPos> connectedPortraits = new HashSet<>();
    
    // Master-Position (Referenz zum Master-Portrait)
    // Wenn masterPos == worldPosition → Dieses Portrait ist der Master
    private BlockPos masterPos = null;
    
    // Grid-Größe (auf allen verbundenen Portraits gleich gesetzt)
    private int gridWidth = 1;
    private int gridHeight = 1;
    
    // Paint system: 1.0 = fully painted, 0.0 = blank canvas
    private float paintProgress = 1.0f;
    // UUID of the player currently painting this portrait (empty when idle)
    private String beingPaintedBy = "";

    public PortraitBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PORTRAIT.get(), pos, state);
        // Initial ist dieses Portrait sein eigener Master
        this.masterPos = pos;
    }

    /**
     * Öffnet den Selection-Screen für dieses Portrait.
     */
    public void openSelectionScreen(ServerPlayer player) {
        // Suche nach Master-Portrait für Grid-Info
        BlockPos actualMasterPos = (masterPos != null) ? masterPos : worldPosition;
        
        // Sende Packet an Client
        PacketDistributor.sendToPlayer(player, 
            new OpenPortraitSelectionS2C(actualMasterPos, gridWidth, gridHeight, selectedImageId));
    }

    /**
     * Setzt das ausgewählte Bild.
     */
    public void setSelectedImage(String imageId) {
        setSelectedImage(imageId, "");
    }

    public void setSelectedImage(String imageId, String imageHash) {
        this.selectedImageId = imageId != null ? imageId : "";
        this.imageHash = imageHash != null ? imageHash : "";
        setChanged();
        syncToClient();
        // Der Master gibt ID und Hash an alle verbundenen Portraits weiter
        if (isMaster()) {
            for (BlockPos pos : connectedPortraits) {
                if (level != null && level.getBlockEntity(pos) instanceof PortraitBlockEntity be) {
                    be.selectedImageId = this.selectedImageId;
                    be.imageHash = this.imageHash;
                    be.setChanged();
                    be.syncToClient();
                }
            }
        }
    }

    /**
     * Holt das ausgewählte Bild.
     */
    public String getSelectedImageId() {
        // Falls dieses Portrait nicht der Master ist, hole Bild vom Master
        if (masterPos != null && !masterPos.equals(worldPosition) && level != null) {
            if (level.getBlockEntity(masterPos) instanceof PortraitBlockEntity masterBe) {
                return masterBe.selectedImageId;
            }
        }
        return selectedImageId;
    }

    /**
     * Prüft ob dieses Portrait der Master ist.
     */
    public boolean isMaster() {
        // Wenn masterPos null ist oder auf sich selbst zeigt → bin ich der Master
        return masterPos == null || masterPos.equals(worldPosition);
    }

    /**
     * Holt die Master-Position.
     */
    public BlockPos getMasterPos() {
        return masterPos != null ? masterPos : worldPosition;
    }

    /**
     * Holt die Grid-Größe.
     */
    public int getGridWidth() {
        return gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    /**
     * Holt die Position innerhalb des Grids (relativ zum Master).
     */
    public BlockPos getPositionInGrid() {
        if (masterPos == null || masterPos.equals(worldPosition)) {
            return BlockPos.ZERO; // Ich bin der Master
        }
        return worldPosition.subtract(masterPos);
    }

    /**
     * Aktualisiert die Verbindungen mit benachbarten Portraits.
     * Sucht nach verbundenen Portraits und bildet ein Rechteck.
     */
    public void updateConnections() {
        if (level == null || level.isClientSide) return;
        
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof PortraitBlock)) return;
        
        Direction facing = state.getValue(PortraitBlock.FACING);
        // The clockwise side of the facing is the grid's +x axis; the same mapping is repeated in
        // the bounds and marking loops below, so all three must change together.
        Direction horizontal = facing.getClockWise();
        
        // Finde alle verbundenen Portraits (rekursive Tiefensuche)
        Set<BlockPos> visited = new HashSet<>();
        Set<BlockPos> connected = new HashSet<>();
        // The search starts at this block, which is a PortraitBlock with this facing, so the
        // result always contains at least this position; the empty branch below only guards
        // against that changing.
        findConnectedPortraits(worldPosition, facing, visited, connected);
        
        // Wenn nichts gefunden wurde, bin ich der Master (freistehend)
        if (connected.isEmpty()) {
            this.connectedPortraits.clear();
            this.masterPos = worldPosition;
            this.gridWidth = 1;
            this.gridHeight = 1;
            setChanged();
            syncToClient();
            return;
        }
        
        // Berechne Rechteck-Grenzen
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        
        for (BlockPos pos : connected) {
            BlockPos local = pos.subtract(worldPosition);
            int x, y;
            if (horizontal == Direction.EAST || horizontal == Direction.WEST) {
                x = horizontal == Direction.EAST ? local.getX() : -local.getX();
            } else {
                x = horizontal == Direction.SOUTH ? local.getZ() : -local.getZ();
            }
            y = local.getY();
            
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        
        // Markiere belegte Positionen im Rechteck
        boolean[][] grid = new boolean[width][height];
        for (BlockPos pos : connected) {
            BlockPos local = pos.subtract(worldPosition);
            int x, y;
            if (horizontal == Direction.EAST || horizontal == Direction.WEST) {
                x = horizontal == Direction.EAST ? local.getX() : -local.getX();
            } else {
                x = horizontal == Direction.SOUTH ? local.getZ() : -local.getZ();
            }
            y = local.getY();
            grid[x - minX][y - minY] = true;
        }
        
        // Finde das größte vollständige Rechteck (breiteste zuerst, dann höchste)
        int actualWidth = 0;
        int actualHeight = 0;
        // Widths are tried from widest down and, for each width, heights from tallest down, so a
        // wider strip beats a taller block of equal area. For a 3x1 row with one extra block above
        // its middle, the result is 3x1, not 1x2.
        search:
        for (int w = width; w >= 1; w--) {
            for (int h = height; h >= 1; h--) {
                if (isValidRectangle(grid, w, h, width, height)) {
                    actualWidth = w;
                    actualHeight = h;
                    break search;
                }
            }
        }
        // Defensive: grid[0 - minX][0 - minY] is this block itself, so a 1x1 rectangle always fits
        // and both values are at least 1 here.
        if (actualWidth == 0 || actualHeight == 0) {
            actualWidth = 1;
            actualHeight = 1;
        }
        
        // Master-Position: linke untere Ecke des Rechtecks
        // Ecke des gefundenen Rechtecks im Grid, zurückgerechnet in Weltkoordinaten
        int[] rectStart = findRectangleStart(grid, actualWidth, actualHeight, width, height);
        BlockPos newMasterPos = rectStart != null
            ? worldPosition.relative(horizontal, rectStart[0] + minX).above(rectStart[1] + minY)
            : findMasterPos(connected, facing, horizontal);
        
        // Aktualisiere Verbindungen
        this.connectedPortraits = connected;
        this.masterPos = newMasterPos;
        this.gridWidth = actualWidth;
        this.gridHeight = actualHeight;
        
        // Bild des Masters wird an alle verbundenen Portraits weitergegeben
        PortraitBlockEntity masterBe = null;
        // masterPos was just set to newMasterPos, so this reads the new master's current image id
        // before any block in the group is overwritten.
        if (level.getBlockEntity(masterPos) instanceof PortraitBlockEntity master) {
            masterBe = master;
        }
        String masterImageId = "";
        if (masterBe != null) {
            masterImageId = masterBe.selectedImageId;
        }
        
        // Aktualisiere alle verbundenen Portraits
        for (BlockPos pos : connected) {
            if (level.getBlockEntity(pos) instanceof PortraitBlockEntity be) {
                // Every member gets the same Set instance, so a later reassignment on one block
                // does not affect the others, but a change to the set's contents would show on all
                // of them.
                be.connectedPortraits = connected;
                be.masterPos = newMasterPos;
                be.gridWidth = actualWidth;
                be.gridHeight = actualHeight;
                
                // Synchronisiere Bild vom Master
                if (!masterImageId.isEmpty()) {
                    be.selectedImageId = masterImageId;
                }
                
                be.setChanged();
                be.syncToClient();
            }
        }
        
        // This block is in connected, so it was already marked changed and synced in the loop;
        // this repeats that step.
        setChanged();
        syncToClient();
    }

    /**
     * Prüft ob ein Rechteck der gewünschten Größe vollständig gefüllt ist.
     */
    private boolean isValidRectangle(boolean[][] grid, int targetWidth, int targetHeight, int gridWidth, int gridHeight) {
        // Slides a targetWidth x targetHeight window over every offset in the bounding box and
        // returns on the first fully filled one. This is cubic per size, which is fine for small
        // clusters.
        for (int startX = 0; startX <= gridWidth - targetWidth; startX++) {
            for (int startY = 0; startY <= gridHeight - targetHeight; startY++) {
                boolean allFilled = true;
                for (int x = startX; x < startX + targetWidth && allFilled; x++) {
                    for (int y = startY; y < startY + targetHeight && allFilled; y++) {
                        if (!grid[x][y]) {
                            allFilled = false;
                        }
                    }
                }
                if (allFilled) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Liefert den Grid-Start {x, y} des ersten vollständig gefüllten Rechtecks, sonst null.
     */
    private int[] findRectangleStart(boolean[][] grid, int targetWidth, int targetHeight, int gridWidth, int gridHeight) {
        for (int startX = 0; startX <= gridWidth - targetWidth; startX++) {
            for (int startY = 0; startY <= gridHeight - targetHeight; startY++) {
                boolean allFilled = true;
                for (int x = startX; x < startX + targetWidth && allFilled; x++) {
                    for (int y = startY; y < startY + targetHeight && allFilled; y++) {
                        if (!grid[x][y]) {
                            allFilled = false;
                        }
                    }
                }
                if (allFilled) {
                    return new int[] {startX, startY};
                }
            }
        }
        return null;
    }

    /**
     * Findet die Master-Position (linke untere Ecke).
     */
    private BlockPos findMasterPos(Set<BlockPos> connected, Direction facing, Direction horizontal) {
        BlockPos master = worldPosition;
        int bestScore = Integer.MAX_VALUE;
        
        for (BlockPos pos : connected) {
            // Score: niedrigste X (linkste), dann niedrigste Y (unterste), in Weltkoordinaten
            int score;
            if (horizontal == Direction.EAST) {
                score = pos.getX() * 1000 + pos.getY();
            } else if (horizontal == Direction.WEST) {
                score = -pos.getX() * 1000 + pos.getY();
            } else if (horizontal == Direction.SOUTH) {
                score = pos.getZ() * 1000 + pos.getY();
            } else {
                score = -pos.getZ() * 1000 + pos.getY();
            }
            if (score < bestScore) {
                bestScore = score;
                master = pos;
            }
        }
        
        return master;
    }

    /**
     * Findet alle verbundenen Portraits mit gleicher FACING (rekursive Tiefensuche).
     */
    private void findConnectedPortraits(BlockPos start, Direction facing, 
                                       Set<BlockPos> visited, Set<BlockPos> result) {
        // Positions are added to visited before any checks, so non-portrait neighbours are also
        // tested only once. Recursion depth grows with cluster size.
        if (visited.contains(start)) return;
        visited.add(start);
        
        if (level == null) return;
        BlockState state = level.getBlockState(start);
        if (!(state.getBlock() instanceof PortraitBlock)) return;
        // Portraits facing another way break the connection even when they are adjacent.
        if (state.getValue(PortraitBlock.FACING) != facing) return;
        
        result.add(start);
        
        // Suche in 4 Richtungen (rechts, links, oben, unten)
        Direction right = facing.getClockWise();
        Direction left = facing.getCounterClockWise();
        
        findConnectedPortraits(start.relative(right), facing, visited, result);
        findConnectedPortraits(start.relative(left), facing, visited, result);
        // Only the four in-plane neighbours are followed; blocks in front of or behind the wall
        // are never joined.
        findConnectedPortraits(start.above(), facing, visited, result);
        findConnectedPortraits(start.below(), facing, visited, result);
    }

    /**
     * Plant einen Tick für alle anderen verbundenen Portraits.
     */
    public void notifyRemoval() {
        if (level == null || level.isClientSide) return;
        
        // Benachrichtige alle verbundenen Portraits
        for (BlockPos pos : connectedPortraits) {
            if (!pos.equals(worldPosition)) {
                if (level.getBlockEntity(pos) instanceof PortraitBlockEntity be) {
                    // Only ticks are scheduled here; each neighbour is expected to recompute its
                    // connections in its own tick, after this block has gone.
                    level.scheduleTick(pos, level.getBlockState(pos).getBlock(), 1);
                }
            }
        }
    }

    /**
     * Synchronisiert zum Client.
     */
    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            // Flag 3 both notifies neighbours and sends the update to clients. getUpdatePacket
            // then carries the tag built by getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /** Returns the hash of the selected image (empty if not set). */
    public String getImageHash() {
        return imageHash != null ? imageHash : "";
    }

    /** Paint system — 1.0 = fully painted, 0.0 = blank canvas. */
    public float getPaintProgress() { return paintProgress; }

    public void setPaintProgress(float p) {
        this.paintProgress = Math.max(0f, Math.min(1f, p));
        this.setChanged();
        this.syncToClient();
    }

    /** UUID string of current artist, or empty string. */
    public String getBeingPaintedBy() { return beingPaintedBy != null ? beingPaintedBy : ""; }

    public void setBeingPaintedBy(String uuid) {
        this.beingPaintedBy = uuid != null ? uuid : "";
        this.setChanged();
        this.syncToClient();
    }

    /**
     * A painter id only counts while progress is below 1, so a finished portrait with a stale
     * painter is not reported as in progress.
     */
    public boolean isBeingPainted() { return paintProgress < 1.0f && !getBeingPaintedBy().isEmpty(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("SelectedImageId", selectedImageId);
        tag.putString("ImageHash", imageHash != null ? imageHash : "");
        tag.putFloat("PaintProgress", paintProgress);
        tag.putString("BeingPaintedBy", beingPaintedBy != null ? beingPaintedBy : "");
        tag.putInt("GridWidth", gridWidth);
        tag.putInt("GridHeight", gridHeight);
        if (masterPos != null) {
            tag.put("MasterPos", NbtUtils.writeBlockPos(masterPos));
        }
        ListTag connectedList = new ListTag();
        for (BlockPos pos : connectedPortraits) {
            connectedList.add(NbtUtils.writeBlockPos(pos));
        }
        tag.put("ConnectedPortraits", connectedList);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        selectedImageId = tag.getString("SelectedImageId");
        imageHash = tag.contains("ImageHash") ? tag.getString("ImageHash") : "";
        paintProgress = tag.contains("PaintProgress") ? tag.getFloat("PaintProgress") : 1.0f;
        // Saved data is clamped the same way as setPaintProgress, keeping progress in the range 0
        // to 1.
        paintProgress = Math.max(0f, Math.min(1f, paintProgress));
        beingPaintedBy = tag.contains("BeingPaintedBy") ? tag.getString("BeingPaintedBy") : "";
        gridWidth = tag.getInt("GridWidth");
        gridHeight = tag.getInt("GridHeight");
        // Falls Grid noch nicht gesetzt, setze Defaults
        if (gridWidth <= 0) gridWidth = 1;
        if (gridHeight <= 0) gridHeight = 1;
        
        if (tag.contains("MasterPos")) {
            // A MasterPos entry that cannot be read falls back to this block, making it its own
            // master.
            masterPos = NbtUtils.readBlockPos(tag, "MasterPos").orElse(worldPosition);
        } else {
            masterPos = worldPosition; // Default: bin der Master
        }
        
        connectedPortraits.clear();
        if (tag.contains("ConnectedPortraits")) {
            ListTag connectedList = tag.getList("ConnectedPortraits", 11); // 11 = IntArrayTag
            for (int i = 0; i < connectedList.size(); i++) {
                // Each entry is an int array {x, y, z}, matching writeBlockPos output.
                int[] p = connectedList.getIntArray(i);
                if (p.length == 3) {
                    connectedPortraits.add(new BlockPos(p[0], p[1], p[2]));
                }
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Sends all persisted fields, including the connection list, so the client sees the same
        // grid state as the server.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
