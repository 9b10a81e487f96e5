/*
 * Backs the engine screen: nine fuel slots above the player's inventory, plus six integer data
 * slots sent to the client. These carry fuel ticks, maximum fuel ticks, kinetic energy, engine
 * type ordinal, the on/off flag and stored energy. A block-based menu holds a position and, once a
 * level is set, stays open only near the engine block entity; on close it copies its container
 * back into that entity. A vehicle-bound menu is set up through bindVehicle. It refreshes its data
 * slots from the vehicle's data before every broadcast and checks ownership, permissions and
 * distance to the engine's world position instead. The network constructors read the block
 * position from the buffer when one is present.
 */
package com.fenravan.iv.menu;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.level.block.vehicle.EngineBlock;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineMenu extends AbstractContainerMenu {

    private static final Logger LOGGER = LoggerFactory.getLogger(EngineMenu.class);
    
    // 9 Slots für Brennstoff
    private static final int INVENTORY_SIZE = 9;
    
    /**
     * Holds the fuel items shown in menu slots 0 to 8. For block-based menus its contents reach
     * the block entity only in removed().
     */
    private final SimpleContainer engineInventory; // Engine's brennstoff
    /**
     * Six values at indices 0 to 5, in the order of setEngineData's parameters. Each index is
     * registered as its own data slot so the base menu syncs it to the client.
     */
    private final ContainerData engineData;
    /**
     * Stays ZERO unless the buffer, setBlockPos or bindVehicle supplies a position. For vehicle
     * menus this is a position in vehicle space, not world space.
     */
    private BlockPos blockPos = BlockPos.ZERO;
    /**
     * Null unless setLevel is called. While it is null, stillValid returns true for block menus
     * and removed() syncs nothing.
     */
    private Level level;
    /**
     * A non-null value marks a vehicle menu and switches the validity check, data refresh and
     * close handling to the vehicle path.
     */
    private VehicleObjectServer vehicleOwner;

    // Erstelle EngineMenu und lade die echte BlockPos vom FriendlyByteBuf
    public EngineMenu(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        // Delegates with an empty nine-slot container, so on this path the fuel slots start empty
        // and no level is set.
        this(id, playerInventory, new SimpleContainer(INVENTORY_SIZE));
        
        // Lade die BlockPos vom Buffer, wenn vorhanden
        if (buf.readableBytes() >= 8) { // BlockPos = 1 long = 8 bytes
            // The 8-byte check matches a BlockPos packed into one long. With fewer bytes the
            // position stays ZERO, and a read failure is logged only at debug level.
            try {
                BlockPos pos = buf.readBlockPos();
                this.setBlockPos(pos);
                LOGGER.debug("EngineMenu constructor - BlockPos from buffer: {}", pos);
            } catch (Exception e) {
                LOGGER.debug("EngineMenu constructor - Failed to read BlockPos: {}", e.getMessage());
            }
        } else {
            LOGGER.debug("EngineMenu constructor - No BlockPos data in buffer, readable bytes: {}", buf.readableBytes());
        }
    }

    public EngineMenu(int id, Inventory playerInventory, SimpleContainer engineInv) {
        super(ModMenus.ENGINE.get(), id);

        this.engineInventory = engineInv;

        // Setup Engine's ContainerData (Fuel Ticks, Energie-Updates etc)
        this.engineData = new ContainerData() {
            private int fuelTicks = 0; // Verbleibende Brennstoff-Ticks
            private int maxFuelTicks = 0; // Maximale Brennstoff-Ticks

            private int kineticEnergy = 0; // Aktuelle Energie

            private int engineType = 0; // Ordinal des Engine-Typs
            // Stored as 0 or 1 because data slots carry ints. setEngineData converts the boolean,
            // and isEngineOn() treats any non-zero value as on.
            private int isEngineOn = 0; // Engine ON/OFF Status (0 oder 1)

            private int storedEnergy = 0; // Interne Energie-Reserve

            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> fuelTicks;
                    case 1 -> maxFuelTicks;
                    case 2 -> kineticEnergy;
                    case 3 -> engineType;

                    case 4 -> isEngineOn;
                    case 5 -> storedEnergy;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                switch (index) {
                    case 0 -> fuelTicks = value;
                    case 1 -> maxFuelTicks = value;
                    case 2 -> kineticEnergy = value;
                    case 3 -> engineType = value;

                    case 4 -> isEngineOn = value;
                    case 5 -> storedEnergy = value;
                }
            }
            @Override
            public int getCount() {
                return 6;
            }
        };

        // Registration order fixes the data slot indices that the getters read.
        addDataSlot(DataSlot.forContainer(this.engineData, 0));
        addDataSlot(DataSlot.forContainer(this.engineData, 1));
        addDataSlot(DataSlot.forContainer(this.engineData, 2));
        addDataSlot(DataSlot.forContainer(this.engineData, 3));
        addDataSlot(DataSlot.forContainer(this.engineData, 4));
        addDataSlot(DataSlot.forContainer(this.engineData, 5));

        // Brennstoff-Slots in einer Reihe
        int engineInvX = 8;
        int engineInvY = 18;
        // Menu slots 0 to 8 form the fuel row at y = 18, with x = 8, 26, ..., 152. quickMoveStack
        // relies on these being the first INVENTORY_SIZE slots.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            this.addSlot(new Slot(engineInventory, i, engineInvX + i * 18, engineInvY));
        }

        int playerInvX = 8;
        int playerInvY = 50;
        // Menu slots 9 to 35 map to player inventory indices 9 to 35, in three rows at y = 50, 68
        // and 86. For example, row 1, column 2 uses inventory index 2 + 9 + 9 = 20 at x = 44, y =
        // 68.
        for (int row = 0; row < 3; row++) {
            for(int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }

        // Menu slots 36 to 44 are the hotbar, player indices 0 to 8, at y = 50 + 58 = 108.
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, playerInvX + col * 18, playerInvY + 58));
        }
    }

    // Methode um Daten von BlockEntity zu setzen
    public void setEngineData(int fuelTicks, int maxFuelTicks, int kineticEnergy, int engineType, boolean isEngineOn, int storedEnergy) {
        // Writes straight into the local ContainerData. On the server the base menu sends changed
        // values on its next broadcast.
        this.engineData.set(0, fuelTicks);
        this.engineData.set(1, maxFuelTicks);
        this.engineData.set(2, kineticEnergy);
        this.engineData.set(3, engineType);

        this.engineData.set(4, isEngineOn ? 1 : 0);
        this.engineData.set(5, storedEnergy);
    }

    // Methode um Brennstoff-Ticks der Engine abzufragen
    public int getFuelTicks() {
        // getCount is always 6 here, so each getter reads its index directly.
        return this.engineData.getCount() > 0 ? this.engineData.get(0) : 0;
    }

    public int getMaxFuelTicks() {
        return this.engineData.getCount() > 1 ? this.engineData.get(1) : 0;
    }

    // Methode um kinetische Energie der Engine abzufragen
    public int getKineticEnergy() {
        return this.engineData.getCount() > 2 ? this.engineData.get(2) : 0;
    }

    // Methode um Engine Type abzufragen
    public int getEngineType() {
        return this.engineData.getCount() > 3 ? this.engineData.get(3) : 0;
    }


    public boolean isEngineOn() {
        return this.engineData.getCount() > 4 && this.engineData.get(4) != 0;
    }

    public int getStoredEnergy() {
        return this.engineData.getCount() > 5 ? this.engineData.get(5) : 0;
    }

    // Methoden um BlockPos zu setzen
    public void setBlockPos(BlockPos pos) {
        this.blockPos = pos;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    // Brennstoff-Füllstand in Prozent
    public int getFuelPercent() {
        // Returns the integer percentage of fuel left, truncated: 150 of 600 ticks gives 15000 /
        // 600 = 25. A maximum of zero or less returns 0 instead of dividing by zero.
        int max = getMaxFuelTicks();
        if (max <= 0) return 0;
        return (getFuelTicks() * 100) / max;
    }

    public int getRemainingSeconds() {
        // Integer division truncates, so 59 ticks give 2 seconds.
        return getFuelTicks() / 20; // 20 Ticks pro Sekunde
    }

    @Override
    @NotNull
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot.hasItem()) {
            ItemStack stackInSlot = slot.getItem();
            // The copy taken before moving is returned on success. A non-empty result tells the
            // base menu that items moved; EMPTY tells it nothing did.
            result = stackInSlot.copy();

            // Behandle 9 Engine Slots + Spieler Inventar
            if (index < INVENTORY_SIZE) {
                // Engine Slot -> Player Inventory
                if (!this.moveItemStackTo(stackInSlot, INVENTORY_SIZE, this.slots.size(), true)) {
                    // Moving to the player side fills from the highest slot down, so the hotbar is
                    // tried before the main inventory. If nothing fits, the stack stays where it
                    // is.
                    return ItemStack.EMPTY;
                }
            } else {
                // Prüfe ob es sich um Brennstoff handelt (Coal oder Charcoal)
                if (stackInSlot.is(Items.COAL) || stackInSlot.is(Items.CHARCOAL)) {
                    // From the player side only coal and charcoal go into the fuel slots. Any
                    // other item stays in place and EMPTY is returned.
                    if (!this.moveItemStackTo(stackInSlot, 0, INVENTORY_SIZE, false)) {
                        return ItemStack.EMPTY;
                    }
                } else {
                    return ItemStack.EMPTY;
                }
            }

            // moveItemStackTo shrinks stackInSlot in place. An empty stack therefore means
            // everything moved, and the slot is cleared; otherwise the slot is only marked
            // changed.
            if (stackInSlot.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return result;
    }

    /**
     * Block-based engine menus close when the engine block entity is gone or the player is out
     * of reach; vehicle-bound menus are checked each tick through their vehicle data.
     */
    @Override
    public boolean stillValid(Player player) {
        // Vehicle-Menüs überspringen die Position-Validierung
        // Das Fahrzeug bewegt sich, Validierung erfolgt per Daten-Checks
        if (vehicleOwner != null) {
            return canControlVehicle(player);
        }
        // A block menu without a level, such as one built by the buffer constructor, is never
        // closed by this check.
        if (this.level == null) {
            return true;
        }
        // Closes when the player changes level, the engine block entity is gone, or the block is
        // out of reach, using the 4.0 allowance passed to canInteractWithBlock.
        return player.level() == this.level
                && this.level.getBlockEntity(this.blockPos) instanceof EngineBlockEntity
                && player.canInteractWithBlock(this.blockPos, 4.0);
    }

    public void bindVehicle(@NotNull VehicleObjectServer vehicle) {
        this.vehicleOwner = vehicle;
        // The engine position comes from the vehicle data in vehicle space. The data slots are
        // filled at once, so the first broadcast already carries vehicle values.
        this.setBlockPos(vehicle.getData().getEngineBlockPos());
        this.refreshVehicleData();
    }

    public boolean isVehicleMenu() {
        return this.vehicleOwner != null;
    }

    public VehicleObjectServer getVehicleOwner() {
        return vehicleOwner;
    }

    /**
     * Any failed check denies control. Only server players qualify, so a client-side menu always
     * gets false; spectators, players who may not build, players in another level and vehicles
     * whose data is not loaded are also refused.
     */
    public boolean canControlVehicle(Player player) {
        if (this.vehicleOwner == null || !(player instanceof ServerPlayer)) {
            return false;
        }

        if (player.isSpectator() || !player.getAbilities().mayBuild) {
            return false;
        }

        if (player.level() != vehicleOwner.getServerLevel() || !vehicleOwner.getData().isLoaded()) {
            return false;
        }

        // When an owner UUID is set, any other player needs permission level 2. A vehicle without
        // an owner UUID is open to anyone who passes the other checks.
        VehicleData data = this.vehicleOwner.getData();
        // Nur der Besitzer oder Spieler mit Berechtigung dürfen zugreifen
        if (data.getOwnerUUID() != null && !data.getOwnerUUID().equals(player.getUUID()) && !player.hasPermissions(2)) {
            return false;
        }

        // The engine block is looked up in the vehicle's own chunk storage at the vehicle-space
        // position, so control is denied once no engine block is there.
        BlockState engineState = data.getChunkManager().getBlockState(this.blockPos);
        if (!(engineState != null && engineState.getBlock() instanceof EngineBlock)) {
            return false;
        }

        // The block centre is converted from vehicle space to world space through the vehicle's
        // current transform, so the distance follows the vehicle as it moves.
        Vector3d enginePosWorld = data.getTransform().transformPositionShipToWorld(
                new Vector3d(this.blockPos.getX() + 0.5, this.blockPos.getY() + 0.5, this.blockPos.getZ() + 0.5)
        );

        double distanceSqr = player.getEyePosition().distanceToSqr(enginePosWorld.x(), enginePosWorld.y(), enginePosWorld.z());

        // Reach is measured from the eyes, compared squared against the interaction range plus
        // one. With a range of 4.5 the limit is 5.5 squared, 30.25. The world must also allow
        // interaction at the block containing that point.
        return distanceSqr <= Math.pow((player.blockInteractionRange() + 1.0), 2)
                && this.vehicleOwner.getServerLevel().mayInteract(
                (ServerPlayer) player,
                BlockPos.containing(enginePosWorld.x(), enginePosWorld.y(), enginePosWorld.z())
        );
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before the base broadcast lets the latest vehicle values be compared and sent
        // in the same call.
        this.refreshVehicleData();

        super.broadcastChanges();
    }



    private void refreshVehicleData() {
        if (this.vehicleOwner == null) {
            return;
        }

        VehicleData data = this.vehicleOwner.getData();
        // Index 5 also receives the stored kinetic energy, so for vehicle menus indices 2 and 5
        // carry the same value.
        this.setEngineData(
                data.getEngineFuelTicks(),
                data.getEngineMaxFuelTicks(),
                data.getEngineStoredKineticEnergy(),
                data.getEngineType().ordinal(),
                data.isEngineOn(),
                data.getEngineStoredKineticEnergy()
        );
    }

    @Override
    public void removed(Player player) {
        super.removed(player);

        // Vehicle menus return after the base cleanup without touching any block entity.
        if (this.vehicleOwner != null) {
            return;
        }
        
        // SYNC ENGINE INVENTAR ZURÜCK ZUM BLOCKENTITY
        // Wenn GUI geschlossen wird, synchronisiere die Inventar-Änderungen zurück
        if (this.level != null && !this.level.isClientSide) {
            // This runs only on the server and only with a level set. The engine block entity
            // takes the container contents and is marked changed so they are saved.
            BlockEntity blockEntity = this.level.getBlockEntity(this.blockPos);
            if (blockEntity instanceof EngineBlockEntity engine) {
                engine.syncInventoryFromContainer(this.engineInventory);
                engine.setChanged();
                LOGGER.debug("Engine inventory synced back to BlockEntity");
            }
        }
    }

    // Static-Methode um EngineMenu vom Netzwerk zu erstellen
    public static EngineMenu fromNetwork(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Prüfe ob buffer existiert
        if (buffer == null) {
            // Without a buffer the menu keeps position ZERO.
            LOGGER.debug("EngineMenu fromNetwork - buffer is null, creating default menu");
            return new EngineMenu(containerId, playerInventory, new SimpleContainer(INVENTORY_SIZE));
        }
        
        // Lese BlockPos vom Netzwerk
        try {
            // Unlike the buffer constructor, this reads without checking the readable bytes. A
            // failed read is logged and yields a menu at ZERO.
            BlockPos pos = buffer.readBlockPos();
            EngineMenu menu = new EngineMenu(containerId, playerInventory, new SimpleContainer(INVENTORY_SIZE));
            menu.setBlockPos(pos);
            LOGGER.debug("EngineMenu fromNetwork - BlockPos successfully read: {}", pos);
            return menu;
        } catch (Exception e) {
            LOGGER.warn("EngineMenu fromNetwork - Failed to read BlockPos: {}", e.getMessage());
            LOGGER.debug("EngineMenu fromNetwork - Full error:", e);
            return new EngineMenu(containerId, playerInventory, new SimpleContainer(INVENTORY_SIZE));
        }
    }
}
