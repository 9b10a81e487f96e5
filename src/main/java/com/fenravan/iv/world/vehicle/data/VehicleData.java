package com.fenravan.iv.world.vehicle.data;

import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunk;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.physics.VehicleInertiaData;
import com.fenravan.iv.world.vehicle.physics.VehiclePhysicsData;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Contenedor de datos ECS para un vehiculo.
 * Separa los datos de la entidad de su comportamiento (VehicleObject).
 * 
 * Componentes:
 * - Identidad: ID y nombre
 * - Transform: posicion, rotacion (VehicleTransform)
 * - Physics: contraints y comportamiento fisico (VehiclePhysicsData)
 * - Chunks: estructura en chunks (VehicleChunkManager)
 * - State: fuel, propietario, conductor
 */
public class VehicleData {
    
    // ==================== IDENTIDAD ====================
    private final UUID id;                      // ID unico del vehiculo
    private final String name;                  // Nombre del vehiculo
    private final long createdTime;             // Timestamp de creacion
    
    // ==================== COMPONENTES ====================
    private final VehicleTransform transform;   // Posicion, rotacion, velocidad
    private final VehiclePhysicsData physicsData;  // Constraints y param fisicos
    private final VehicleInertiaData inertiaData; // Tensor de inercia
    private final VehicleChunkManager chunkManager; // Estructura de chunks
    private Vector3d shipyardCenterPos;         // Centro en el shipyard, o null
    
    // ==================== ESTADO ====================
    private int fuelLevel;                      // Fuel disponible.
    private EngineType engineType;              // tipo de motor
    private UUID ownerUUID;                     // Jugador propietario
    private UUID driverUUID;                    // Jugador actual conductor (puede ser null)
    private BlockPos engineBlockPos;            // Posicion del bloque motor principal
    private BlockPos driverSeatBlockPos;        // Posicion del bloque asiento del conductor
    
    // ==================== CONTROL FLAGS ====================
    private boolean isLoaded;                   // Si el vehiculo esta cargado en memoria
    private boolean isDanglingChunk;            // Si es un chunk huerfano
    
    // ==================== CONTROLES DE CONDUCTOR ====================
    // Valores de input del conductor, volatile para leerlos desde otros hilos
    private volatile float throttle = 0.0f;     // Acelerador: -1.0 a 1.0
    private volatile float steering = 0.0f;     // Direccion: -1.0 a 1.0 (izq/der)
    private volatile float vertical = 0.0f;     // Vertical: -1.0 a 1.0 (altitud)
    private volatile boolean brake = false;
    private volatile boolean engineRunning = false;  // Estado del motor (on/off)
    private final List<ItemStack> engineInventory;
    private volatile int engineFuelTicks = 0;
    private volatile int engineMaxFuelTicks = 0;
    private volatile int engineStoredKineticEnergy = 0;
    private volatile boolean isEngineOn = false;
    private boolean pilotControlled = false;
    
    /**
     * Inventarios de contenedores por clave de contenedor
     * (key: generada por containerKey(BlockPos))
     */
    private final Map<String, SimpleContainer> blockContainers = new HashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntitySnapshots = new HashMap<>();
    private final Map<String, CompoundTag> storedContainerInventories = new HashMap<>();
    private HolderLookup.Provider itemRegistries;
    private CompoundTag pendingEngineInventory;
    
    /**
     * Constructor principal
     * 
     * @param id UUID del vehiculo
     * @param name Nombre del vehiculo
     * @param initialWorldPos Posicion inicial en el mundo
     * @param engineType Tipo de motor
     */
    public VehicleData(UUID id, String name, Vector3d initialWorldPos, EngineType engineType) {
        this(id, name, initialWorldPos, engineType, System.currentTimeMillis());
    }

    public VehicleData(UUID id, String name, Vector3d initialWorldPos, EngineType engineType, long createdTime) {
        this.id = id;
        this.name = name;
        this.createdTime = createdTime;
        this.transform = new VehicleTransform(initialWorldPos);
        this.physicsData = new VehiclePhysicsData();
        this.inertiaData = new VehicleInertiaData();
        this.chunkManager = new VehicleChunkManager();
        this.fuelLevel = 0;
        this.engineType = engineType;
        this.isLoaded = false;
        this.isDanglingChunk = false;
        // The engine inventory always has nine slots, and no method in this class changes its
        // size.
        this.engineInventory = new ArrayList<>();
        for (int i = 0; i < 9; i++)
            this.engineInventory.add(ItemStack.EMPTY);
    }
    
    // ==================== GETTERS ====================
    
    public UUID getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }

    public long getCreatedTime() {
        return createdTime;
    }
    
    /**
     * Obtiene la transformacion del vehiculo
     * Contiene: posicion, velocidad, rotacion, velocidad angular
     */
    public VehicleTransform getTransform() {
        return transform;
    }
    
    /** World position of the vehicle, from its transform. */
    public Vector3d getShipWorldPosition() {
        return transform.getPosition();
    }

    /** World rotation as Euler angles, from its transform. */
    public Vector3d getShipWorldRotation() {
        return transform.getEulerAngles();
    }

    public Vector3d getShipWorldVelocity() {
        return transform.getVelocity();
    }

    /** Centre of the vehicle's shipyard copy, or null while it has none. */
    public Vector3d getShipyardCenterPos() {
        return shipyardCenterPos;
    }

    public void setShipyardCenterPos(Vector3d center) {
        this.shipyardCenterPos = center == null ? null : new Vector3d(center);
    }

    /**
     * Sin efecto; se conserva solo por compatibilidad.
     */
    @Deprecated
    public void updateCenterCoord() {}
    
    /**
     * Obtiene los datos de fisicas del vehiculo
     * Contiene: constraints, dampings, modos de comportamiento
     */
    public VehiclePhysicsData getPhysicsData() {
        return physicsData;
    }
    
    /**
     * Obtiene los datos de inercia del vehiculo
     * Contiene: tensor de inercia, mass, center of mass
     */
    public VehicleInertiaData getInertiaData() {
        return inertiaData;
    }
    
    /**
     * Obtiene el gestor de chunks del vehiculo
     * Contiene: blockStates por cada chunk individual
     */
    public VehicleChunkManager getChunkManager() {
        return chunkManager;
    }
    
    /**
     * Reune los blockStates de todos los chunks en un solo mapa.
     */
    @Deprecated
    public Map<BlockPos, BlockState> getBlockStructure() {
        Map<BlockPos, BlockState> result = new HashMap<>();
        // The chunk manager is final and set in the constructor, so it is never null here. Later
        // chunks overwrite earlier ones if they share a position.
        if (chunkManager == null) return result;
        for (VehicleChunk chunk : chunkManager.getAllChunks()) {
            result.putAll(chunk.getAllBlockStates());
        }
        return result;
    }
    
    /**
     * Obtiene la cantidad total de bloques del vehiculo
     */
    public int getBlockCount() {
        return chunkManager != null ? chunkManager.getTotalBlocks() : 0;
    }
    
    /**
     * Obtiene el nivel de fuel actual
     */
    public int getFuelLevel() {
        return fuelLevel;
    }
    
    /**
     * Establece el nivel de fuel
     */
    public void setFuelLevel(int fuel) {
        this.fuelLevel = fuel;
    }
    
    /**
     * Obtiene el tipo de motor del vehiculo
     */
    public EngineType getEngineType() {
        return engineType;
    }
    
    /**
     * Obtiene el tipo de motor (alias de getEngineType)
     */
    public EngineType getType() {
        return engineType;
    }
    
    /**
     * Establece el tipo de motor
     */
    public void setEngineType(EngineType type) {
        this.engineType = type;
    }
    
    /**
     * Obtiene el UUID del propietario
     */
    public UUID getOwnerUUID() {
        return ownerUUID;
    }
    
    /**
     * Establece el propietario del vehiculo
     */
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }
    
    /**
     * Obtiene el UUID del conductor actual
     */
    public UUID getDriverUUID() {
        return driverUUID;
    }
    
    /**
     * Establece el conductor actual
     */
    public void setDriverUUID(UUID uuid) {
        this.driverUUID = uuid;
    }
    
    /**
     * Obtiene la posicion del bloque motor principal
     */
    public BlockPos getEngineBlockPos() {
        return engineBlockPos;
    }
    
    /**
     * Establece la posicion del bloque motor
     */
    public void setEngineBlockPos(BlockPos pos) {
        this.engineBlockPos = pos;
    }

    /**
     * Obtiene la posicion del bloque asiento del conductor.
     */
    public BlockPos getDriverSeatBlockPos() {
        return driverSeatBlockPos;
    }

    /**
     * Establece la posicion del bloque asiento del conductor.
     */
    public void setDriverSeatBlockPos(BlockPos pos) {
        this.driverSeatBlockPos = pos;
    }
    
    /**
     * Verifica si el vehiculo esta cargado
     */
    public boolean isLoaded() {
        return isLoaded;
    }
    
    /**
     * Establece si el vehiculo esta cargado
     */
    public void setLoaded(boolean loaded) {
        this.isLoaded = loaded;
    }
    
    /**
     * Verifica si es un chunk dangling (huerfano)
     */
    public boolean isDanglingChunk() {
        return isDanglingChunk;
    }
    
    /**
     * Establece el estado dangling
     */
    public void setDanglingChunk(boolean dangling) {
        this.isDanglingChunk = dangling;
    }
    
    // ==================== GETTERS DE PROPIEDADES FISICAS ====================
    
    /**
     * Obtiene la mass del vehiculo en unidades de juego.
     */
    public double getMass() {
        return inertiaData.getGameTickMass();
    }
    
    /**
     * Establece la mass del vehiculo en unidades de juego.
     */
    public void setMass(double mass) {
        inertiaData.setGameTickMass(mass);
    }
    
    /**
     * Obtiene el center of mass en unidades de juego.
     */
    public Vector3d getCenterOfMass() {
        // Returns a new vector, so changing it does not move the stored center of mass.
        return new Vector3d(inertiaData.getGameTickCenterOfMass());
    }
    
    public void setCenterOfMass(Vector3d centerOfMass) {
        inertiaData.setGameTickCenterOfMass(centerOfMass);
    }
    
    // ==================== GETTERS/SETTERS DE CONTROLES DE CONDUCTOR ====================
    
    /**
     * Obtiene el input de aceleracion (-1.0 a 1.0)
     * Positivo: acelerar hacia adelante
     * Negativo: reversa
     */
    public float getThrottle() {
        return throttle;
    }
    
    /**
     * Ingresa el input de aceleracion (-1.0 a 1.0)
     */
    public void setThrottle(float throttle) {
        // The input is clamped to -1..1. For example, 1.7 is stored as 1.0.
        this.throttle = Math.max(-1.0f, Math.min(1.0f, throttle));
    }
    
    /**
     * Obtiene el input de direccion (-1.0 a 1.0)
     * Negativo: girar izquierda
     * Positivo: girar derecha
     */
    public float getSteering() {
        return steering;
    }
    
    /**
     * Ingresa el input de direccion (-1.0 a 1.0)
     */
    public void setSteering(float steering) {
        this.steering = Math.max(-1.0f, Math.min(1.0f, steering));
    }

    /**
     * Obtiene el input vertical de vuelo (-1.0 a 1.0)
     * Positivo: subir, Negativo: bajar
     */
    public float getVertical() {
        return vertical;
    }

    /**
     * Ingresa el input vertical de vuelo (-1.0 a 1.0)
     */
    public void setVertical(float vertical) {
        this.vertical = Math.max(-1.0f, Math.min(1.0f, vertical));
    }

    public boolean isBrake() {
        return brake;
    }

    public void setBrake(boolean brake) {
        this.brake = brake;
    }
    
    /**
     * Estado del motor encendido/apagado.
     * 
     * @return true si el motor esta encendido
     */
    public boolean isEngineRunning() {
        return engineRunning;
    }
    
    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }
    
    // ==================== ENGINE INVENTORY ====================
    
    /**
     * Obtiene el inventario del motor como List<ItemStack>.
     * 
     * @return Lista de ItemStacks (siempre 9 slots)
     */
    public List<ItemStack> getEngineInventory() {
        return engineInventory;
    }

    public SimpleContainer getLiveEngineInventory() {
        // This is a live view over engineInventory rather than a copy. Writes go through
        // setEngineInventorySlot, so they reach this vehicle's data.
        return new SimpleContainer(engineInventory.size()) {
            @Override
            public int getContainerSize() {
                return engineInventory.size();
            }

            @Override
            public boolean isEmpty() {
                return engineInventory.stream().allMatch(ItemStack::isEmpty);
            }

            @Override
            public ItemStack getItem(int slot) {
                return getEngineInventorySlot(slot);
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
                if (slot < 0 || slot >= engineInventory.size()) return;
                // Stacks are copied and trimmed to their max stack size. For example, 80 of an
                // item that stacks to 64 is stored as 64, and the rest is lost.
                ItemStack copy = stack.copy();
                copy.setCount(Math.min(copy.getCount(), copy.getMaxStackSize()));
                setEngineInventorySlot(slot, copy);
                this.setChanged();
            }

            @Override
            public ItemStack removeItem(int slot, int amount) {
                if (amount <= 0) return ItemStack.EMPTY;
                // split acts on the stored stack instance, so the removed amount leaves the
                // inventory directly. An out-of-range slot yields ItemStack.EMPTY, which splits to
                // empty.
                ItemStack result = getEngineInventorySlot(slot).split(amount);
                if (!result.isEmpty()) this.setChanged();
                return result;
            }

            @Override
            public ItemStack removeItemNoUpdate(int slot) {
                // The stored stack is returned, and setChanged is not called.
                ItemStack result = getEngineInventorySlot(slot);
                setEngineInventorySlot(slot, ItemStack.EMPTY);
                return result;
            }

            @Override
            public void clearContent() {
                for (int slot = 0; slot < engineInventory.size(); slot++) {
                    setEngineInventorySlot(slot, ItemStack.EMPTY);
                }
                this.setChanged();
            }
        };
    }

    /**
     * Obtiene un slot del inventario del motor por indice.
     */
    public ItemStack getEngineInventorySlot(int slot) {
        // Out-of-range slots read as ItemStack.EMPTY instead of throwing.
        if (slot < 0 || slot >= engineInventory.size()) return ItemStack.EMPTY;
        return engineInventory.get(slot);
    }

    /**
     * Establece un slot del inventario del motor por indice.
     */
    public void setEngineInventorySlot(int slot, ItemStack stack) {
        // Out-of-range writes are ignored silently, and the stack is stored as a copy.
        if (slot >= 0 && slot < engineInventory.size()) {
            engineInventory.set(slot, stack.copy());
        }
    }

    public int getEngineFuelTicks() {
        return engineFuelTicks;
    }

    public void setEngineFuelTicks(int engineFuelTicks) {
        this.engineFuelTicks = engineFuelTicks;
    }

    public int getEngineMaxFuelTicks() {
        return engineMaxFuelTicks;
    }

    public void setEngineMaxFuelTicks(int engineMaxFuelTicks) {
        this.engineMaxFuelTicks = engineMaxFuelTicks;
    }

    public int getEngineStoredKineticEnergy() {
        return engineStoredKineticEnergy;
    }

    public void setEngineStoredKineticEnergy(int engineStoredKineticEnergy) {
        this.engineStoredKineticEnergy = engineStoredKineticEnergy;
    }

    public boolean isEngineOn() {
        return isEngineOn;
    }

    public void setEngineOn(boolean engineOn) {
        this.isEngineOn = engineOn;
    }

    public boolean isPilotControlled() {
        return pilotControlled;
    }

    public void setPilotControlled(boolean pilotControlled) {
        this.pilotControlled = pilotControlled;
    }
    /**
     * Devuelve la instancia compartida para una clave de contenedor. Nunca crea
     * una copia separada ni descarta silenciosamente un tamano previo.
     */
    public SimpleContainer getOrCreateContainer(String containerKey, int size) {
        // Sizes run from 1 to 256 because saved slots are read as an unsigned byte (Slot & 255),
        // so slot indexes 0..255 are the only ones that can round-trip. A size of 0 or 257 is
        // rejected here instead of producing a container that cannot be saved.
        if (size < 1 || size > 256) {
            throw new IllegalArgumentException("Unsupported vehicle container size: " + size);
        }
        // computeIfAbsent returns the existing container for a key and ignores the requested size.
        // A caller asking for 27 slots after the key was created with 9 still gets the 9-slot
        // instance, and every view of that block shares one inventory.
        return blockContainers.computeIfAbsent(containerKey, key -> {
            // On first creation, the contents come from restored storage first and from the block
            // entity snapshot second. That lets a container reopened after reload show its items
            // again.
            CompoundTag saved = savedContainerInventory(key);
            SimpleContainer container = new SimpleContainer(size);
            if (saved != null && saved.contains("Items", Tag.TAG_LIST)) {
                NonNullList<ItemStack> contents =
                        decodeInventory(saved, savedInventorySize(saved, size));
                for (int slot = 0; slot < size; slot++) {
                    container.setItem(slot, contents.get(slot));
                }
            }
            return container;
        });
    }

    /**
     * Lookup order is explicit restored storage, then the snapshot whose position produces the
     * same key. It returns null when neither exists. The snapshot scan is linear in the number of
     * snapshots.
     */
    private CompoundTag savedContainerInventory(String key) {
        CompoundTag saved = storedContainerInventories.get(key);
        if (saved != null) return saved;
        for (Map.Entry<BlockPos, CompoundTag> entry : blockEntitySnapshots.entrySet()) {
            if (containerKey(entry.getKey()).equals(key)) return entry.getValue();
        }
        return null;
    }

    /**
     * Merges the live contents with saved entries whose slot is at or beyond the live size. Items
     * kept as overflow therefore survive every save, even though the live container cannot hold
     * them. Without a live container it returns a copy of the saved tag, so callers may modify the
     * result.
     */
    private CompoundTag containerInventory(String key) {
        CompoundTag saved = savedContainerInventory(key);
        SimpleContainer live = blockContainers.get(key);
        if (live == null) return saved == null ? null : saved.copy();
        CompoundTag current = encodeInventory(live);
        ListTag items = current.getList("Items", Tag.TAG_COMPOUND);
        if (saved != null) {
            for (Tag entry : saved.getList("Items", Tag.TAG_COMPOUND)) {
                // Slot is a signed byte, and masking with 255 maps it to 0..255. For example, byte
                // -1 becomes slot 255, not a negative index.
                if ((((CompoundTag) entry).getByte("Slot") & 255) >= live.getContainerSize()) {
                    items.add(entry.copy());
                }
            }
        }
        current.put("Items", items);
        return current;
    }

    /**
     * Returns at least minimum, raised to the highest saved slot plus one. For example, with
     * minimum 9 and saved slots 3 and 12, the result is 13.
     */
    private static int savedInventorySize(CompoundTag tag, int minimum) {
        int size = minimum;
        for (Tag entry : tag.getList("Items", Tag.TAG_COMPOUND)) {
            size = Math.max(size, (((CompoundTag) entry).getByte("Slot") & 255) + 1);
        }
        return size;
    }

    /** Lee los elementos guardados en slots mas alla de los slots reales del bloque. */
    public List<ItemStack> getContainerOverflow(BlockPos position, int realSlots) {
        // An empty list means nothing is stored for this block. Decoding can throw if items exist
        // but no registries are bound.
        CompoundTag saved = containerInventory(containerKey(position));
        if (saved == null) return List.of();
        NonNullList<ItemStack> contents =
                decodeInventory(saved, savedInventorySize(saved, realSlots));
        List<ItemStack> overflow = new ArrayList<>();
        for (int slot = realSlots; slot < contents.size(); slot++) {
            if (!contents.get(slot).isEmpty()) overflow.add(contents.get(slot).copy());
        }
        return overflow;
    }

    /**
     * Reemplaza los elementos preservados fuera del rango visible, conservando
     * los slots reales del bloque.
     */
    public void replaceContainerOverflow(
            BlockPos position, int realSlots, List<ItemStack> overflow) {
        // The overflow is renumbered from realSlots upward with empty stacks skipped. For example,
        // with realSlots 9 and stacks [A, empty, B], A lands in slot 9 and B in slot 10. The
        // result is written to restored storage, which savedContainerInventory checks first.
        String key = containerKey(position);
        CompoundTag saved = containerInventory(key);
        // Nothing happens when the block has no saved or live inventory at all, so the overflow
        // passed in is dropped in that case.
        if (saved == null) return;
        ListTag items = new ListTag();
        for (Tag entry : saved.getList("Items", Tag.TAG_COMPOUND)) {
            if ((((CompoundTag) entry).getByte("Slot") & 255) < realSlots) {
                items.add(entry.copy());
            }
        }
        int slot = realSlots;
        for (ItemStack stack : overflow) {
            if (stack.isEmpty()) continue;
            // Throws instead of dropping an item when the slot index would pass 255 or stacks
            // cannot be encoded yet. Entries already collected are not written in that case.
            if (slot >= 256 || itemRegistries == null) {
                throw new IllegalStateException("Cannot retain vehicle container overflow");
            }
            CompoundTag item = new CompoundTag();
            item.putByte("Slot", (byte) slot++);
            items.add(stack.save(itemRegistries, item));
        }
        saved.put("Items", items);
        storedContainerInventories.put(key, saved);
    }

    public void removeContainerOverflow(BlockPos position, int realSlots) {
        replaceContainerOverflow(position, realSlots, List.of());
    }

    /**
     * Registries must be non-null. Binding also decodes any engine inventory that was restored
     * before registries were available, then clears the pending tag. After that, saves encode from
     * the live slots again.
     */
    public void bindItemRegistries(HolderLookup.Provider registries) {
        this.itemRegistries = Objects.requireNonNull(registries);
        if (pendingEngineInventory == null) return;
        NonNullList<ItemStack> contents =
                decodeInventory(pendingEngineInventory, engineInventory.size());
        for (int slot = 0; slot < contents.size(); slot++) {
            setEngineInventorySlot(slot, contents.get(slot));
        }
        pendingEngineInventory = null;
    }

    /**
     * Keys embed the vehicle id, so identical local positions on different vehicles never share a
     * container.
     */
    public String containerKey(BlockPos position) {
        return id + "_" + position.toShortString();
    }

    /**
     * A null tag removes the snapshot. The tag and position are stored as copies, so later changes
     * by the caller have no effect here.
     */
    public void setBlockEntityData(BlockPos position, CompoundTag tag) {
        if (tag == null) blockEntitySnapshots.remove(position);
        else blockEntitySnapshots.put(position.immutable(), tag.copy());
        // The local slot changed without replacing a block.
        chunkManager.touchBlock(position);
    }

    /**
     * Returns null only when the block has neither a snapshot nor an inventory. With an inventory
     * and no snapshot, a minimal tag with id and x, y, z is built from the block at that position,
     * and this throws if that block cannot hold a block entity.
     */
    public CompoundTag getBlockEntityData(BlockPos position) {
        CompoundTag original = blockEntitySnapshots.get(position);
        String key = containerKey(position);
        CompoundTag inventory = containerInventory(key);
        if (original == null && inventory == null) return null;

        CompoundTag result;
        if (original != null) {
            result = original.copy();
        } else {
            BlockState state = chunkManager.getBlockState(position);
            if (state == null || !(state.getBlock() instanceof EntityBlock factory)) {
                throw new IllegalStateException(
                        "Vehicle inventory has no block entity at " + position);
            }
            BlockEntity entity = factory.newBlockEntity(position, state);
            if (entity == null) {
                throw new IllegalStateException(
                        "Cannot snapshot vehicle container at " + position);
            }
            result = new CompoundTag();
            result.putString("id",
                    BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()).toString());
            result.putInt("x", position.getX());
            result.putInt("y", position.getY());
            result.putInt("z", position.getZ());
        }
        // Item data from the live or stored inventory replaces any Items in the snapshot, so the
        // returned tag reflects current contents.
        if (inventory != null && inventory.contains("Items", Tag.TAG_LIST)) {
            result.put("Items", inventory.getList("Items", Tag.TAG_COMPOUND).copy());
        }
        // The engine block additionally carries the engine inventory under "inventory", with its
        // slot count under "Size".
        if (position.equals(engineBlockPos)) {
            CompoundTag engine = saveEngineInventory();
            engine.putInt("Size", engineInventory.size());
            result.put("inventory", engine);
        }
        return result;
    }

    /**
     * Only positions with a snapshot are listed. Containers that exist only as inventories are not
     * included here.
     */
    public Map<BlockPos, CompoundTag> getAllBlockEntityData() {
        Map<BlockPos, CompoundTag> result = new HashMap<>();
        for (BlockPos position : blockEntitySnapshots.keySet()) {
            result.put(position, getBlockEntityData(position));
        }
        return Collections.unmodifiableMap(result);
    }

    public void removeBlockEntityData(BlockPos position) {
        blockEntitySnapshots.remove(position);
        removeContainer(containerKey(position));
    }

    public Map<String, CompoundTag> getSavedContainerInventories() {
        Map<String, CompoundTag> result = new HashMap<>();
        storedContainerInventories.forEach((key, tag) -> result.put(key, tag.copy()));
        // Live contents overwrite the stored copy for the same key, so the result reflects the
        // current items plus retained overflow.
        blockContainers.forEach((key, value) -> result.put(key, containerInventory(key)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * The tag is stored as a copy. Removing the live instance makes the next getOrCreateContainer
     * rebuild it from this tag, and clearing it empties any view still holding the old instance.
     */
    public void restoreContainerInventory(String key, CompoundTag tag) {
        storedContainerInventories.put(key, tag.copy());
        // Reloading replaces stale storage. The old live instance is emptied so
        // it no longer holds the previous items.
        SimpleContainer previous = blockContainers.remove(key);
        if (previous != null) previous.clearContent();
    }

    public CompoundTag saveEngineInventory() {
        // While registries are unbound, the undecoded tag is returned unchanged, so saving before
        // binding does not lose the engine items.
        if (pendingEngineInventory != null) return pendingEngineInventory.copy();
        SimpleContainer container = new SimpleContainer(engineInventory.size());
        for (int slot = 0; slot < engineInventory.size(); slot++) {
            container.setItem(slot, engineInventory.get(slot).copy());
        }
        return encodeInventory(container);
    }

    public void restoreEngineInventory(CompoundTag tag) {
        // A deserialized stack cannot be converted correctly before an item
        // registry lookup is available. Keep the canonical vanilla data until
        // bindItemRegistries() is called.
        this.pendingEngineInventory = tag.copy();
        // With registries already bound, the tag is decoded right away, which replaces the nine
        // slots and clears the pending tag.
        if (itemRegistries != null) bindItemRegistries(itemRegistries);
    }

    private NonNullList<ItemStack> decodeInventory(CompoundTag tag, int size) {
        NonNullList<ItemStack> contents = NonNullList.withSize(size, ItemStack.EMPTY);
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        // An empty Items list decodes without registries, giving an all-empty list of the
        // requested size.
        if (items.isEmpty()) return contents;
        if (itemRegistries == null) {
            throw new IllegalStateException("Vehicle item registries are not bound");
        }
        // ContainerHelper deliberately ignores out-of-range slots. Never accept
        // that behavior when persisting or restoring a vehicle: it would erase
        // an item without telling the caller.
        for (int i = 0; i < items.size(); ++i) {
            if ((items.getCompound(i).getByte("Slot") & 255) >= size) {
                throw new IllegalStateException("Vehicle container contains an unsupported slot");
            }
        }
        ContainerHelper.loadAllItems(tag, contents, itemRegistries);
        return contents;
    }

    private CompoundTag encodeInventory(SimpleContainer container) {
        CompoundTag result = new CompoundTag();
        NonNullList<ItemStack> contents =
                NonNullList.withSize(container.getContainerSize(), ItemStack.EMPTY);
        boolean hasItems = false;
        for (int slot = 0; slot < contents.size(); slot++) {
            ItemStack stack = container.getItem(slot);
            contents.set(slot, stack.copy());
            hasItems |= !stack.isEmpty();
        }
        // An empty container can be encoded without registries as an empty Items list. Any real
        // item makes this throw instead of being saved without its data.
        if (itemRegistries == null) {
            if (hasItems) {
                throw new IllegalStateException("Cannot save vehicle items without registries");
            }
            result.put("Items", new ListTag());
        } else {
            ContainerHelper.saveAllItems(result, contents, itemRegistries);
        }
        // The lowercase "size" key is separate from the "Size" key that getBlockEntityData adds
        // for the engine.
        result.putInt("size", contents.size());
        return result;
    }
    
    /**
     * Obtiene el inventario de un contenedor por su key
     */
    public SimpleContainer getContainer(String containerKey) {
        return blockContainers.get(containerKey);
    }
    
    /**
     * Remueve un contenedor
     */
    public void removeContainer(String containerKey) {
        // Emptying the removed instance keeps any open view from still holding those items, and
        // dropping the stored tag discards any retained overflow.
        SimpleContainer previous = blockContainers.remove(containerKey);
        if (previous != null) previous.clearContent();
        storedContainerInventories.remove(containerKey);
    }
    
    /**
     * Obtiene todas las keys de contenedores
     */
    public Set<String> getContainerKeys() {
        // This is the live key set of the map, not a copy.
        return blockContainers.keySet();
    }
    
    @Override
    public String toString() {
        return "VehicleData{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", pos=" + transform.getPosition() +
            ", blocks=" + chunkManager.getTotalBlocks() +
            ", fuel=" + fuelLevel +
            ", engineType=" + engineType +
            ", loaded=" + isLoaded +
            '}';
    }
}
