/*
 * Manages a wall of display blocks. Displays that share one facing and touch above, below or
 * sideways in their own plane form a grid with one master block, a shared width and height, and
 * one linked camera. The server rebuilds the grid in tick when a per-block flag is set, and only
 * after more than five ticks have passed since the last rebuild. A rebuild flood-fills from this
 * block, measures the grid along the display's right and up axes, picks the lowest then leftmost
 * member as master, and writes the result into every member. Camera links are set and read through
 * the master, and opening the screen sends the player's cameras from CameraManager in a packet.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.net.s2c.OpenDisplayScreenS2C;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.DisplayBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class DisplayBlockEntity extends BlockEntity {
    private UUID ownerUUID;
    private String ownerName = "";
    /**
     * Null means no camera. Each member holds its own copy, which setLinkedCamera and
     * updateConnections keep equal to the master's.
     */
    private BlockPos linkedCameraPos = null;

    /**
     * After a rebuild, every member holds the same Set object. The set is not saved, so it is
     * empty again after loading until the next rebuild.
     */
    private Set<BlockPos> connectedDisplays = new HashSet<>();
    /**
     * Starts at this block's own position, so a new block is its own master in a 1x1 grid.
     */
    private BlockPos masterPos = null;
    private int gridWidth = 1;
    private int gridHeight = 1;

    /**
     * Starts true, including for entities loaded from disk, so an early server tick rebuilds the
     * grid and refills connectedDisplays.
     */
    private boolean needsConnectionUpdate = true;
    /**
     * Game time of the last rebuild; because it starts at 0, any world past tick 5 rebuilds on the
     * first tick.
     */
    private long lastConnectionUpdate = 0;

    public DisplayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISPLAY.get(), pos, state);
        this.masterPos = pos;
    }

    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        this.setChanged();
        syncToClient();
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public String getOwnerName() { return ownerName; }

    public void setLinkedCamera(BlockPos cameraPos) {
        // Jeśli nie jesteśmy masterem, przekieruj ustawienie do mastera
        if (!isMaster() && level != null && masterPos != null) {
            BlockEntity masterBE = level.getBlockEntity(masterPos);
            if (masterBE instanceof DisplayBlockEntity masterDisplay) {
                masterDisplay.setLinkedCamera(cameraPos);
                return;
            }
        }
        this.linkedCameraPos = cameraPos;
        this.setChanged();
        syncToClient();

        // Propaguj do wszystkich połączonych display'ów
        for (BlockPos connectedPos : connectedDisplays) {
            if (level != null && !connectedPos.equals(worldPosition)) {
                BlockEntity be = level.getBlockEntity(connectedPos);
                if (be instanceof DisplayBlockEntity display) {
                    display.linkedCameraPos = cameraPos;
                    display.setChanged();
                    display.syncToClient();
                }
            }
        }
    }

    public BlockPos getLinkedCameraPos() {
        // Jeśli nie jesteśmy masterem, zwróć kamerę mastera
        if (masterPos != null && !masterPos.equals(worldPosition) && level != null) {
            BlockEntity masterBE = level.getBlockEntity(masterPos);
            if (masterBE instanceof DisplayBlockEntity masterDisplay) {
                return masterDisplay.linkedCameraPos;
            }
        }
        return linkedCameraPos;
    }

    public boolean isMaster() {
        // A null masterPos also counts as master, matching getMasterPos, which falls back to this
        // position.
        return masterPos == null || masterPos.equals(worldPosition);
    }

    public BlockPos getMasterPos() {
        return masterPos != null ? masterPos : worldPosition;
    }

    public int getGridWidth() { return gridWidth; }
    public int getGridHeight() { return gridHeight; }

    public BlockPos getPositionInGrid() {
        if (masterPos == null || masterPos.equals(worldPosition)) {
            return BlockPos.ZERO;
        }
        // This is a world-space offset from the master, not turned into grid axes: a master at
        // (10,64,5) and this block at (11,65,5) give (1,1,0).
        return worldPosition.subtract(masterPos);
    }

    public void scheduleConnectionUpdate() {
        // Only sets the flag; the rebuild waits for a server tick that passes the throttle.
        this.needsConnectionUpdate = true;
    }

    public void openScreen(ServerPlayer player) {
        List<CameraManager.CameraInfo> cameras = new ArrayList<>();
        if (level instanceof ServerLevel serverLevel) {
            // Camera lookup needs a ServerLevel; in any other level an empty list is sent.
            cameras = CameraManager.getCamerasForPlayer(serverLevel, player.getUUID());
        }

        // Sends this block's own linkedCameraPos field, which the spreading in setLinkedCamera and
        // updateConnections keeps equal to the master's.
        PacketDistributor.sendToPlayer(player, new OpenDisplayScreenS2C(
                worldPosition, gridWidth, gridHeight, linkedCameraPos, cameras
        ));
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DisplayBlockEntity be) {
        if (level.isClientSide) return;

        long gameTime = level.getGameTime();
        // Needs more than five ticks since the last rebuild: after a rebuild at tick 100, a
        // request made at tick 103 runs at tick 106.
        if (be.needsConnectionUpdate && gameTime - be.lastConnectionUpdate > 5) {
            be.updateConnections();
            // The flag is cleared only when a rebuild runs, so requests held back by the throttle
            // are kept for a later tick.
            be.needsConnectionUpdate = false;
            be.lastConnectionUpdate = gameTime;
        }
    }

    public void updateConnections() {
        if (level == null || level.isClientSide) return;

        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof DisplayBlock)) return;

        Direction facing = state.getValue(DisplayBlock.FACING);
        // The counter-clockwise side of the facing is used as the grid's right; for example,
        // facing NORTH gives WEST as right.
        Direction right = facing.getCounterClockWise();

        Set<BlockPos> visited = new HashSet<>();
        Set<BlockPos> connected = new HashSet<>();

        // The fill includes this block itself, since its state was just checked to be a display
        // with this facing.
        findConnectedDisplays(worldPosition, facing, visited, connected);

        // Resets this block to a lone 1x1 grid that is its own master.
        if (connected.isEmpty()) {
            this.connectedDisplays.clear();
            this.masterPos = worldPosition;
            this.gridWidth = 1;
            this.gridHeight = 1;
            this.setChanged();
            syncToClient();
            return;
        }

        // Oblicz wymiary grida
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

        // Turns each member's offset into grid coordinates, with x along right and y as height.
        // For right EAST, x is dx; for WEST, -dx; for SOUTH, dz; for NORTH, -dz. For example,
        // right WEST and offset (-2,1,0) give x=2, y=1.
        for (BlockPos p : connected) {
            BlockPos relative = p.subtract(worldPosition);
            int x, y;

            if (right == Direction.EAST || right == Direction.WEST) {
                x = right == Direction.EAST ? relative.getX() : -relative.getX();
            } else {
                x = right == Direction.SOUTH ? relative.getZ() : -relative.getZ();
            }
            y = relative.getY();

            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        // Width and height come from the bounding box, so members spanning x from -1 to 2 and y
        // from 0 to 1 give a 4x2 grid.
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;

        BlockPos newMaster = findMasterPos(connected, facing, right);

        // Zachowaj link do kamery
        BlockPos linkedCamera = null;
        // The new master's link wins; otherwise the first member found with a link is used, in
        // HashSet iteration order, so with two different links the choice does not follow
        // position.
        BlockEntity masterBE = level.getBlockEntity(newMaster);
        if (masterBE instanceof DisplayBlockEntity masterDisplay) {
            linkedCamera = masterDisplay.linkedCameraPos;
        }
        if (linkedCamera == null) {
            for (BlockPos p : connected) {
                if (level.getBlockEntity(p) instanceof DisplayBlockEntity member && member.linkedCameraPos != null) {
                    linkedCamera = member.linkedCameraPos;
                    break;
                }
            }
        }

        // Aktualizuj wszystkie połączone display'y
        for (BlockPos p : connected) {
            BlockEntity be = level.getBlockEntity(p);
            if (be instanceof DisplayBlockEntity display) {
                // Every member, including this one, is given the same Set object.
                display.connectedDisplays = connected;
                display.masterPos = newMaster;
                display.gridWidth = width;
                display.gridHeight = height;
                // When no member has a link, each member keeps its current value.
                if (linkedCamera != null) {
                    display.linkedCameraPos = linkedCamera;
                }
                display.setChanged();
                display.syncToClient();
            }
        }

        this.connectedDisplays = connected;
        this.masterPos = newMaster;
        this.gridWidth = width;
        this.gridHeight = height;
        this.setChanged();
        syncToClient();
    }

    private void findConnectedDisplays(BlockPos pos, Direction facing, Set<BlockPos> visited, Set<BlockPos> connected) {
        // A position is marked visited before the type check, so non-display and wrong-facing
        // neighbours are each probed only once.
        if (visited.contains(pos)) return;
        visited.add(pos);

        if (level == null) return;
        BlockState state = level.getBlockState(pos);

        if (!(state.getBlock() instanceof DisplayBlock)) return;
        // A block with a different facing stops the fill, so adjacent walls facing different ways
        // never merge.
        if (state.getValue(DisplayBlock.FACING) != facing) return;

        connected.add(pos);

        Direction right = facing.getCounterClockWise();
        Direction left = facing.getClockWise();

        // Each step along the fill adds a stack frame, so recursion depth grows with the size of
        // the connected wall.
        findConnectedDisplays(pos.above(), facing, visited, connected);
        findConnectedDisplays(pos.below(), facing, visited, connected);
        findConnectedDisplays(pos.relative(right), facing, visited, connected);
        findConnectedDisplays(pos.relative(left), facing, visited, connected);
    }

    private BlockPos findMasterPos(Set<BlockPos> connected, Direction facing, Direction right) {
        BlockPos master = null;
        int bestScore = Integer.MAX_VALUE;

        for (BlockPos p : connected) {
            BlockPos relative = p.subtract(worldPosition);
            int x, y;

            if (right == Direction.EAST || right == Direction.WEST) {
                x = right == Direction.EAST ? relative.getX() : -relative.getX();
            } else {
                x = right == Direction.SOUTH ? relative.getZ() : -relative.getZ();
            }
            y = relative.getY();

            // Master = najniżej, najbardziej w lewo
            int score = y * 1000 + x;
            if (score < bestScore) {
                bestScore = score;
                master = p;
            }
        }

        return master != null ? master : worldPosition;
    }

    /**
     * Only flags the other members; each one rebuilds in its own tick by scanning the blocks
     * again, so the grid is recomputed from whatever displays remain.
     */
    public void notifyRemoval() {
        if (level == null || level.isClientSide) return;

        for (BlockPos connectedPos : connectedDisplays) {
            if (!connectedPos.equals(worldPosition)) {
                BlockEntity be = level.getBlockEntity(connectedPos);
                if (be instanceof DisplayBlockEntity display) {
                    display.scheduleConnectionUpdate();
                }
            }
        }
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            // UPDATE_ALL notifies neighbours and makes the server send getUpdatePacket to clients
            // watching the chunk.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The owner UUID is written only when set, while OwnerName is always written and is empty
        // by default.
        if (ownerUUID != null) tag.putUUID("OwnerUUID", ownerUUID);
        tag.putString("OwnerName", ownerName);
        if (linkedCameraPos != null) {
            // Loading checks only CameraX, so all three coordinates are written together.
            tag.putInt("CameraX", linkedCameraPos.getX());
            tag.putInt("CameraY", linkedCameraPos.getY());
            tag.putInt("CameraZ", linkedCameraPos.getZ());
        }
        if (masterPos != null) {
            tag.putInt("MasterX", masterPos.getX());
            tag.putInt("MasterY", masterPos.getY());
            tag.putInt("MasterZ", masterPos.getZ());
        }
        tag.putInt("GridWidth", gridWidth);
        tag.putInt("GridHeight", gridHeight);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("OwnerUUID")) ownerUUID = tag.getUUID("OwnerUUID");
        ownerName = tag.getString("OwnerName");
        // Without CameraX the current value is left in place, not cleared.
        if (tag.contains("CameraX")) {
            linkedCameraPos = new BlockPos(tag.getInt("CameraX"), tag.getInt("CameraY"), tag.getInt("CameraZ"));
        }
        if (tag.contains("MasterX")) {
            masterPos = new BlockPos(tag.getInt("MasterX"), tag.getInt("MasterY"), tag.getInt("MasterZ"));
        }
        // Missing sizes read as 0 and are turned into 1.
        gridWidth = tag.getInt("GridWidth");
        gridHeight = tag.getInt("GridHeight");
        if (gridWidth <= 0) gridWidth = 1;
        if (gridHeight <= 0) gridHeight = 1;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Uses the same fields as the disk save, so clients see owner, camera, master and grid
        // size, while connectedDisplays stays on the server.
        saveAdditional(tag, registries);
        return tag;
    }
}
