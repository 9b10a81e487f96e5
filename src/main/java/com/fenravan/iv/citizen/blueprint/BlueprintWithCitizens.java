/*
 * Keeps a build plan whose blocks are each assigned to one named citizen, on top of the base
 * blueprint's own block list. Citizens are registered first, each getting an empty per-citizen
 * list. Blocks then go into three places: the ordered master list, the list of their citizen, and
 * the base blueprint. Either distribute method can later rebuild the per-citizen lists from the
 * master list, round-robin or greedily by speed. The save and load methods write the build type,
 * citizens and blocks to an NBT compound and read them back, with load calling the same add
 * methods used at build time.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhanced Blueprint mit Multi-Citizen-Support
 * 
 * Erweitert BuildBlueprint um:
 * - Citizen-spezifische Block-Zuweisung
 */
public class BlueprintWithCitizens extends BuildBlueprint {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintWithCitizens.class);
    
    /**
     * Registration order matters: index 0 is the fallback citizen, and round-robin distribution
     * and least-loaded tie-breaks follow this order.
     */
    private final List<String> assignedCitizens;
    /**
     * Per-citizen views into the same block objects held in allBlocks, so a block reassigned by a
     * distribute method must be removed from its old list as well.
     */
    private final Map<String, List<BuildBlockWithCitizen>> blocksByCitizen;
    /**
     * Master list in insertion order; the distribute methods walk it by index, and loadFromNBT
     * relies on its last element being the block just added.
     */
    private final List<BuildBlockWithCitizen> allBlocks;
    private String buildType;
    
    public BlueprintWithCitizens(String name, BlockPos anchor, String designDescription) {
        super(name, anchor, designDescription);
        this.assignedCitizens = new ArrayList<>();
        this.blocksByCitizen = new HashMap<>();
        this.allBlocks = new ArrayList<>();
        // Default build type, overwritten by setBuildType or by loadFromNBT.
        this.buildType = "structure";
    }
    
    /**
     * Fügt einen Citizen zum Blueprint hinzu
     */
    public void addCitizen(String citizenName) {
        // Duplicate names are ignored, so an existing citizen's block list is never replaced by a
        // fresh empty one.
        if (!assignedCitizens.contains(citizenName)) {
            assignedCitizens.add(citizenName);
            blocksByCitizen.put(citizenName, new ArrayList<>());
            LOGGER.info("Added citizen {} to blueprint", citizenName);
        }
    }
    
    /**
     * Fügt mehrere Citizens hinzu
     */
    public void addCitizens(List<String> citizenNames) {
        for (String name : citizenNames) {
            addCitizen(name);
        }
    }
    
    /**
     * Fügt einen Block mit Citizen-Zuweisung hinzu
     */
    public void addBlockWithCitizen(BlockPos position, BlockState blockState,
                                   int priority, BuildBlockEntry.BlockCategory category, String citizen) {
        // An unregistered name is replaced by the first registered citizen. With no citizens at
        // all, the block is dropped after the warning and nothing is stored anywhere.
        if (!assignedCitizens.contains(citizen)) {
            LOGGER.warn("Citizen {} not assigned to blueprint, using first available", citizen);
            if (assignedCitizens.isEmpty()) return;
            citizen = assignedCitizens.get(0);
        }
        
        BuildBlockWithCitizen block = new BuildBlockWithCitizen(
            position, blockState, priority, category, citizen,
            BuildBlockWithCitizen.CoordinateType.ABSOLUTE
        );
        
        allBlocks.add(block);
        blocksByCitizen.computeIfAbsent(citizen, k -> new ArrayList<>()).add(block);
        
        // The base blueprint gets the position, state, priority and category too, so it stays in
        // step with allBlocks.
        super.addBlock(position, blockState, priority, category);
    }
    
    /**
     * Fügt Blöcke mit Citizen-Assignement aus einer Liste hinzu
     */
    public void addBlocksWithCitizens(List<BuildBlockWithCitizen> blocks) {
        for (BuildBlockWithCitizen block : blocks) {
            // Blocks without a citizen go to whoever currently holds the fewest blocks. Filling
            // three blocks for A and B, both starting empty, gives A, B, A.
            if (block.getAssignedCitizen() == null) {
                String citizen = getNextCitizenForDistribution();
                block.assignToCitizen(citizen);
            }
            // The block joins allBlocks before the null check, so it stays in the master list even
            // when no citizen exists to take it.
            allBlocks.add(block);
            String citizen = block.getAssignedCitizen();
            if (citizen != null) {
                blocksByCitizen.computeIfAbsent(citizen, k -> new ArrayList<>()).add(block);
                super.addBlock(block.getPosition(), block.getBlockState(), 
                    block.getPriority(), block.getCategory());
            } else {
                LOGGER.warn("Cannot add block: assigned citizen is null");
            }
        }
    }
    
    /**
     * Weist alle Blöcke automatisch Citizens zu (fair verteilt)
     */
    public void distributeBlocksEqually() {
        if (assignedCitizens.isEmpty()) {
            LOGGER.warn("No citizens assigned, cannot distribute blocks");
            return;
        }
        
        // Lösche alle bisherigen Zuweisungen
        for (String citizen : assignedCitizens) {
            List<BuildBlockWithCitizen> citizenBlocks = blocksByCitizen.get(citizen);
            if (citizenBlocks != null) {
                citizenBlocks.clear();
            }
        }
        
        // Verteile neu
        for (int i = 0; i < allBlocks.size(); i++) {
            // Round-robin by index: with 5 blocks and citizens A, B, blocks 0, 2, 4 go to A and 1,
            // 3 go to B.
            String citizen = assignedCitizens.get(i % assignedCitizens.size());
            BuildBlockWithCitizen block = allBlocks.get(i);
            block.assignToCitizen(citizen);
            blocksByCitizen.computeIfAbsent(citizen, k -> new ArrayList<>()).add(block);
        }
        
        LOGGER.info("Distributed {} blocks among {} citizens", 
            allBlocks.size(), assignedCitizens.size());
        logDistribution();
    }
    
    /**
     * Weist Blöcke mit Speed-basierter Verteilung zu
     */
    public void distributeBlocksBySpeed(Map<String, Float> citizenSpeeds) {
        // Returns silently with no citizens or an empty speed map, and leaves the current
        // assignment unchanged.
        if (assignedCitizens.isEmpty() || citizenSpeeds.isEmpty()) {
            return;
        }
        
        // Ohne positive Gesamtgeschwindigkeit gleichmäßig verteilen
        float totalSpeed = citizenSpeeds.values().stream().reduce(0f, Float::sum);
        // A total of zero or less cannot weight anything, so the equal distribution is used
        // instead.
        if (totalSpeed <= 0f) {
            distributeBlocksEqually();
            return;
        }
        
        // Lösche alte Zuweisungen
        for (String citizen : assignedCitizens) {
            List<BuildBlockWithCitizen> citizenBlocks = blocksByCitizen.get(citizen);
            if (citizenBlocks != null) {
                citizenBlocks.clear();
            }
        }
        
        // Verteile Blöcke nach Geschwindigkeit (jeweils an den schnellsten Citizen)
        for (int i = 0; i < allBlocks.size(); i++) {
            BuildBlockWithCitizen block = allBlocks.get(i);
            
            // Finde den Citizen mit der besten Kapazität
            String fastestCitizen = citizenSpeeds.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(assignedCitizens.isEmpty() ? null : assignedCitizens.get(0));
            
            if (fastestCitizen == null) {
                LOGGER.warn("No fastest citizen available for block distribution");
                continue;
            }
            
            // Reduziere Geschwindigkeit nach Zuweisung
            Float currentSpeed = citizenSpeeds.get(fastestCitizen);
            if (currentSpeed != null) {
                // The caller's map is modified here: every assigned block lowers that citizen's
                // speed by 1. With A=3 and B=1.5, four blocks go A (3→2), A (2→1), B (1.5→0.5), A
                // (1→0), so A gets three blocks and B one.
                citizenSpeeds.put(fastestCitizen, currentSpeed - 1f);
            }
            
            block.assignToCitizen(fastestCitizen);
            blocksByCitizen.computeIfAbsent(fastestCitizen, k -> new ArrayList<>()).add(block);
        }
        
        LOGGER.info("Distributed {} blocks by speed", allBlocks.size());
        logDistribution();
    }
    
    /**
     * Gibt den nächsten Citizen für die Distribution zurück
     */
    private String getNextCitizenForDistribution() {
        // Returns null with no citizens, which addBlocksWithCitizens turns into a warning instead
        // of a registration.
        if (assignedCitizens.isEmpty()) {
            return null;
        }
        
        // Finde den Citizen mit den wenigsten zugewiesenen Blöcken
        return assignedCitizens.stream()
            .min(Comparator.comparingInt(c -> {
                List<BuildBlockWithCitizen> citizenBlocks = blocksByCitizen.get(c);
                return citizenBlocks != null ? citizenBlocks.size() : 0;
            }))
            .orElse(assignedCitizens.get(0));
    }
    
    /**
     * Loggt die aktuelle Verteilung
     */
    private void logDistribution() {
        for (String citizen : assignedCitizens) {
            // Citizens without a list are logged with 0 blocks.
            int count = blocksByCitizen.getOrDefault(citizen, new ArrayList<>()).size();
            LOGGER.info("  {} -> {} blocks", citizen, count);
        }
    }
    
    /**
     * Gibt alle Citizens zurück
     */
    public List<String> getAssignedCitizens() {
        // Copies are returned so callers cannot change the internal lists. The block objects
        // inside are still the shared ones.
        return new ArrayList<>(assignedCitizens);
    }
    
    /**
     * Gibt die Blöcke für einen bestimmten Citizen zurück
     */
    public List<BuildBlockWithCitizen> getBlocksForCitizen(String citizenName) {
        // An unknown name yields an empty list, not null.
        return new ArrayList<>(blocksByCitizen.getOrDefault(citizenName, new ArrayList<>()));
    }
    
    /**
     * Gibt alle Blöcke mit Citizen-Zuweisung zurück
     */
    public List<BuildBlockWithCitizen> getAllBlocksWithCitizens() {
        return new ArrayList<>(allBlocks);
    }
    
    /**
     * Gibt die Block-Anzahl für einen Citizen zurück
     */
    public int getBlockCountForCitizen(String citizenName) {
        return blocksByCitizen.getOrDefault(citizenName, new ArrayList<>()).size();
    }
    
    /**
     * Gibt die Verteilung als Map zurück
     */
    public Map<String, Integer> getDistribution() {
        // Only registered citizens appear as keys, each with 0 if it has no list.
        Map<String, Integer> dist = new HashMap<>();
        for (String citizen : assignedCitizens) {
            dist.put(citizen, blocksByCitizen.getOrDefault(citizen, new ArrayList<>()).size());
        }
        return dist;
    }
    
    /**
     * Setzt oder ändert den Build-Typ
     */
    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }
    
    /**
     * Gibt den Build-Typ zurück
     */
    public String getBuildType() {
        return buildType;
    }
    
    /**
     * Speichert Blueprint + Citizen-Assignments in NBT
     */
    public CompoundTag saveToNBT() {
        CompoundTag tag = new CompoundTag();
        
        // Name and anchor are written but loadFromNBT does not read them back. The name and anchor
        // come from the constructor instead.
        tag.putString("name", getName());
        tag.putString("buildType", buildType);
        tag.putInt("anchorX", getAnchor().getX());
        tag.putInt("anchorY", getAnchor().getY());
        tag.putInt("anchorZ", getAnchor().getZ());
        
        // Assigned Citizens
        ListTag citizensTag = new ListTag();
        for (String citizen : assignedCitizens) {
            citizensTag.add(StringTag.valueOf(citizen));
        }
        tag.put("citizens", citizensTag);
        
        // Blocks with Citizen Assignments
        ListTag blocksTag = new ListTag();
        for (BuildBlockWithCitizen block : allBlocks) {
            CompoundTag blockTag = new CompoundTag();
            // The effective position is stored and read back as an absolute BlockPos, which
            // matches the ABSOLUTE type addBlockWithCitizen assigns.
            blockTag.putInt("x", block.getEffectivePosition().getX());
            blockTag.putInt("y", block.getEffectivePosition().getY());
            blockTag.putInt("z", block.getEffectivePosition().getZ());
            blockTag.put("State", NbtUtils.writeBlockState(block.getBlockState()));
            // The citizen key is left out for unassigned blocks.
            if (block.getAssignedCitizen() != null) {
                blockTag.putString("citizen", block.getAssignedCitizen());
            }
            // The enum's toString is written so that BlockCategory.valueOf can parse it again on
            // load.
            blockTag.putString("category", block.getCategory().toString());
            blockTag.putInt("priority", block.getPriority());
            blockTag.putBoolean("completed", block.isCompleted());
            blocksTag.add(blockTag);
        }
        tag.put("blocks", blocksTag);
        
        return tag;
    }
    
    /**
     * Lädt Blueprint + Citizen-Assignments aus NBT
     */
    public void loadFromNBT(CompoundTag tag) {
        // Loading adds to whatever the blueprint already holds and does not clear existing
        // citizens or blocks first.
        this.buildType = tag.getString("buildType");
        
        // Load Assigned Citizens
        ListTag citizensTag = tag.getList("citizens", 8); // 8 = String type
        for (int i = 0; i < citizensTag.size(); i++) {
            // addCitizen skips names that are already present, so reloading a tag does not
            // duplicate citizens.
            addCitizen(citizensTag.getString(i));
        }
        
        // Load Blocks with Citizen Assignments
        ListTag blocksTag = tag.getList("blocks", 10); // 10 = Compound type
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag blockTag = blocksTag.getCompound(i);
            
            int x = blockTag.getInt("x");
            int y = blockTag.getInt("y");
            int z = blockTag.getInt("z");
            // The stored name is passed on unchecked; addBlockWithCitizen replaces any name not in
            // the loaded list with the first citizen.
            String citizen = blockTag.getString("citizen");
            
            BlockPos pos = new BlockPos(x, y, z);
            // The state is resolved against the built-in block registry from the compound written
            // by NbtUtils.writeBlockState.
            BlockState blockState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), blockTag.getCompound("State"));
            // valueOf throws IllegalArgumentException for a category name that does not match a
            // constant, which stops the load partway through.
            BuildBlockEntry.BlockCategory category = BuildBlockEntry.BlockCategory.valueOf(blockTag.getString("category"));
            int priority = blockTag.getInt("priority");
            
            // Goes through the normal add path, so each loaded block also reaches the base
            // blueprint.
            addBlockWithCitizen(pos, blockState, priority, category, citizen);
            // The block was added above unless no citizen is assigned, so the last entry is its own.
            if (blockTag.getBoolean("completed") && !assignedCitizens.isEmpty()) {
                allBlocks.get(allBlocks.size() - 1).markCompleted();
            }
        }
    }
    
    /**
     * Gibt die Statistik als Text zurück
     */
    public String getStatistics() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Blueprint: %s (%s)\n", getName(), buildType));
        sb.append(String.format("Total Blocks: %d\n", allBlocks.size()));
        sb.append(String.format("Total Citizens: %d\n", assignedCitizens.size()));
        sb.append("Distribution:\n");
        for (String citizen : assignedCitizens) {
            int count = blocksByCitizen.getOrDefault(citizen, new ArrayList<>()).size();
            // The empty check avoids division by zero. For example, 3 of 8 blocks gives 100 × 3 /
            // 8 = 37.5, printed as 37.5%.
            float percentage = allBlocks.isEmpty() ? 0f : (100f * count / allBlocks.size());
            sb.append(String.format("  - %s: %d blocks (%.1f%%)\n", citizen, count, percentage));
        }
        return sb.toString();
    }
}
