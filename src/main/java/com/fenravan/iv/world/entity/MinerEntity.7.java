package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

    private BlockPos start = null;
    private int targetDepth = -32;
    private int cooldown = 0;
    private int workPhase = 0;
    private Item equippedPickaxe = null;
    private boolean stationCreated = false;
    private int fluidNoStoneTicks = 0; // Compteur de checks sans stone quand fluide présent
    private boolean stoneResupplyRequired = false;
    private int stoneResupplyReturnPhase = -1;
    private boolean tick200;
    
    // ==================== PLANIFICATION SIMPLIFIÉE ====================
    // Stocke les waypoints du détour
    private List<BlockPos> tunnelWaypoints = new ArrayList<>();
    private int currentWaypointIndex = 0;
    private boolean inDetourMode = false;
    private int detourProgress = 0;
    private Direction detourDirection = null; // Direction dans laquelle on fait le détour

    // === Helpers ===
    private boolean isFallingBlock(BlockState state) {
        return state.is(Blocks.GRAVEL) || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) ||
               state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL);
    }

    private boolean isFluid(BlockState state) {
        return state.is(Blocks.WATER) || state.is(Blocks.LAVA) || 
               !state.getFluidState().isEmpty();
    }
    
    // Vérifie si l'inventaire contient des blocs pour sceller (stone, cobblestone, deepslate, dirt, gravel, netherrack)
    private boolean hasStoneInInventory() {
        return countStoneInInventory() > 0;
    }
    
    private int countStoneInInventory() {
        int count = 0;
        SimpleContainer inv = this.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isStoneItem(s)) count += s.getCount();
        }
        return count;
    }
    
    private boolean isStoneItem(ItemStack s) {
        return s.is(Items.COBBLESTONE) || s.is(Items.STONE) || s.is(Items.COBBLED_DEEPSLATE) || s.is(Items.DEEPSLATE)
                || s.is(Items.DIRT) || s.is(Items.GRAVEL) || s.is(Items.NETHERRACK);
    }
    
    // Scelle le périmètre 5x5 du puits pour empêcher la propagation de fluides
    // Retourne true si une action a été faite
    private boolean sealShaftPerimeter5x5(BlockPos shaftCenter, Direction offsetDir) {
        // The center and its neighbour in offsetDir are the shaft itself and are never filled with
        // cobblestone.
        Set<BlockPos> shaftPositions = new HashSet<>();
        shaftPositions.add(shaftCenter);
        shaftPositions.add(shaftCenter.relative(offsetDir));
        
        // Scanner le périmètre 5x5 au niveau du puits
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Seulement les bords du 5x5
                if (dx == -2 || dx == 2 || dz == -2 || dz == 2) {
                    BlockPos perimeterPos = shaftCenter.offset(dx, 0, dz);
                    if (!shaftPositions.contains(perimeterPos) && needsSealing(perimeterPos)) {
                        consumeStoneFromInventory();
                        level().setBlock(perimeterPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        // One block per call: the caller is expected to call again until this
                        // returns false.
                        return true;
                    }
                }
            }
        }
        
        // Sceller aussi le sol autour du puits
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos belowPos = shaftCenter.offset(dx, -1, dz);
                if (!shaftPositions.contains(belowPos) && needsSealing(belowPos)) {
                    consumeStoneFromInventory();
                    level().setBlock(belowPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    return true;
                }
            }
        }
        
        // Sceller les murs du puits vers le haut (sur 3 blocs)
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The ring at distance 1 around the center, from the center's level up two blocks,
                // forms the shaft walls.
                if (dx == -1 || dx == 1 || dz == -1 || dz == 1) {
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos wallPos = shaftCenter.offset(dx, dy, dz);
                        if (!shaftPositions.contains(wallPos) && needsSealing(wallPos)) {
                            consumeStoneFromInventory();
                            level().setBlock(wallPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    // Vérifie si une position a besoin de scellement (air avec fluide adjacent, ou fluide)
    private boolean needsSealing(BlockPos pos) {
        // Unloaded positions are never read, so nothing is sealed in chunks that are not loaded.
        if (pos == null || !level().isLoaded(pos)) return false;
        BlockState state = level().getBlockState(pos);
        
        // Fluide direct = needs sealing
        if (isFluid(state)) return true;
        
        // Air = check si fluide adjacent
        if (!state.isAir()) return false;
        
        for (Direction d : Direction.values()) {
            BlockPos neighbor = pos.relative(d);
            if (level().isLoaded(neighbor) && isFluid(level().getBlockState(neighbor))) {
                return true;
            }
        }
        return false;
    }
    
    // Invoqué quand pierre/cobble manquant: stoppe le minage et signale l'item manquant
    private void requestStoneResupply(String reason) {
        this.stoneResupplyRequired = true;
        // Resetting the counter means the next fluid episode after resupply needs five fresh
        // failed checks before asking again.
        this.fluidNoStoneTicks = 0;
        cancelMining();
        reportMissingItem(reason);
        int previousPhase = this.workPhase;
        // Phase de retour après ravitaillement: 4 si déjà en phase 4, sinon 2
        this.stoneResupplyReturnPhase = previousPhase == 4 ? 4 : 2;
        // Phase 1 falls back to 0 and every other phase to 3; the return phase chosen above is 4
        // only when the miner came from phase 4, otherwise 2.
        setWorkPhase(previousPhase == 1 ? 0 : 3); // Phase 1 -> 0, sinon phase 3
        this.cooldown = 20;
        IntelligentVillagers.LOGGER.info("Miner {} requesting stone resupply from phase {}: {}", getId(), previousPhase, reason);
    }
    
    private boolean sealTunnelFromFluids(BlockPos center, Direction dir, Direction right) {
        int halfWidth = getTunnelHalfWidth();
        
        // D'abord vérifier s'il y a du fluide dans la zone du tunnel actuelle
        // Scanner 3 blocs en hauteur × largeur du tunnel
        boolean hasFluidInTunnel = false;
        for (int dx = -halfWidth; dx <= halfWidth && !hasFluidInTunnel; dx++) {
            for (int dy = 0; dy < 3 && !hasFluidInTunnel; dy++) {
                BlockPos p = center.relative(right, dx).above(dy);
                if (isFluid(level().getBlockState(p))) hasFluidInTunnel = true;
            }
        }
        // Sealing, the stone pickup and the retry counter only run when fluid stands inside the
        // tunnel cross-section itself; fluid only beside the walls is ignored here.
        if (!hasFluidInTunnel) return false;

        // D'abord annuler le minage en cours pour permettre le scellement
        cancelMining();

        if (!hasStoneInInventory()) {
            // Tenter de collecter de la pierre depuis la station si besoin
            if (tryCollectStoneFromStation()) {
                clearStoneResupplyRequirement();
                cooldown = 5;
                return true;
            }
            
            // Compteur: si fluide présent mais toujours pas de pierre après 5 tentatives -> resupply
            fluidNoStoneTicks++;
            if (fluidNoStoneTicks >= 5) {
                IntelligentVillagers.LOGGER.warn("Miner {} no stone to seal fluid after {} checks -> resupply", getId(), fluidNoStoneTicks);
                requestStoneResupply("Stone/Cobblestone to seal tunnel fluids");
                return true;  // Demande stone → cancelMining déjà appelé
            }
            
            // Both paths return true so the caller skips mining this tick while fluid is present
            // and no stone is carried.
            if (tick200) reportMissingItem("Stone/Cobblestone to seal tunnel from fluids");
            cooldown = 20;
            return true;  // Skip mining if no stone
        }
        
        clearStoneResupplyRequirement();
        Direction left = right.getOpposite();
        // Walls sit one block outside the mined width: with halfWidth 1 the tunnel spans -1..1 and
        // the walls lie at offset 2 on each side.
        int wallDist = halfWidth + 1;

        // Scanner les parois du tunnel pour sceller (du sol jusqu'au plafond)
        for (int dy = -1; dy <= 3; dy++) {
            BlockPos leftWall = center.relative(left, wallDist).above(dy);
            if (needsSealing(leftWall)) {
                consumeStoneFromInventory();
                level().setBlock(leftWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 3;
                return true;
            }
            BlockPos rightWall = center.relative(right, wallDist).above(dy);
            if (needsSealing(rightWall)) {
                consumeStoneFromInventory();
                level().setBlock(rightWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 3;
                return true;
            }
        }
        
        // Scanner le plafond
        for (int dx = -wallDist; dx <= wallDist; dx++) {
            BlockPos ceiling = center.relative(right, dx).above(3);
            if (needsSealing(ceiling)) {
                consumeStoneFromInventory();
                level().setBlock(ceiling, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 3;
                return true;
            }
            
            // Scanner le sol
            BlockPos floor = center.relative(right, dx).below();
            if (needsSealing(floor)) {
                consumeStoneFromInventory();
                level().setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 3;
                return true;
            }
        }
        
        // Scanner le contour devant le tunnel
        BlockPos ahead = center.relative(dir);
        for (int dx = -wallDist; dx <= wallDist; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                // Only the rim of the face ahead is sealed, from dy -1 to 3 and at ±wallDist; the
                // inside stays open so the tunnel can advance.
                if (dx == -wallDist || dx == wallDist || dy == -1 || dy == 3) {
                    BlockPos frontWall = ahead.relative(right, dx).above(dy);
                    if (needsSealing(frontWall)) {
                        consumeStoneFromInventory();
                        level().setBlock(frontWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        cooldown = 3;
                        return true;
                    }
                }
            }
        }
        
        // Scanner le tunnel actuel pour du fluide et le sceller
        // Priorité: fluide en hauteur d'abord, puis vers le bas
        for (int dy = 2; dy >= 0; dy--) {
            for (int dx = -halfWidth; dx <= halfWidth; dx++) {
                BlockPos p = center.relative(right, dx).above(dy);
                if (isFluid(level().getBlockState(p))) {
                    consumeStoneFromInventory();
                    level().setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    cooldown = 3;
                    return true;
                }
            }
        }
        // Reaching here means stone is held but no target was found; false lets the caller carry
        // on mining.
        return false;
    }

    private void consumeStoneFromInventory() {
        SimpleContainer inv = this.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isStoneItem(s)) {
                // Removes one item from the first stone stack found; with no stone it does
                // nothing, so callers check hasStoneInInventory first.
                s.shrink(1);
                if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }
    
    // Tente de récupérer des items de pierre/dirt/gravel depuis le conteneur de la station
    private boolean tryCollectStoneFromStation() {
        if (start == null) return false;
        
        int goalY = start.getY() + targetDepth;
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        Direction tunnelDirection = this.getDirection();
        Direction right = tunnelDirection.getClockWise();
        
        // Chercher dans l'inventaire de déchargement (si station créée)
        if (stationCreated) {
            // The unload container is expected four blocks along the tunnel from the shaft bottom,
            // one block down and one to the right.
            BlockPos unloadBlockPos = shaftBottom.relative(tunnelDirection, 4).below().relative(right);
            IItemHandler handler = level().isLoaded(unloadBlockPos) 
                ? InventoryUtils.getItemHandlerAt(level(), unloadBlockPos) : null;
            
            if (handler != null) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStackInSlot(i);
                    if (!stack.isEmpty() && isStoneItem(stack)) {
                        // Stone is topped up to 64 items in total across all stone types; once
                        // already holding 64 or more, nothing is taken.
                        int toTake = Math.min(stack.getCount(), 64 - countStoneInInventory());
                        if (toTake > 0) {
                            ItemStack taken = handler.extractItem(i, toTake, false);
                            if (!taken.isEmpty()) {
                                storeInInventory(taken);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        
        // Chercher aussi dans les conteneurs proches
        BlockPos searchCenter = stationCreated ? shaftBottom : start;
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos checkPos = searchCenter.offset(dx, dy, dz);
                    if (level().isLoaded(checkPos)) {
                        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), checkPos);
                        if (handler != null) {
                            for (int i = 0; i < handler.getSlots(); i++) {
                                ItemStack stack = handler.getStackInSlot(i);
                                if (!stack.isEmpty() && isStoneItem(stack)) {
                                    int toTake = Math.min(stack.getCount(), 64 - countStoneInInventory());
                                    if (toTake > 0) {
                                        ItemStack taken = handler.extractItem(i, toTake, false);
                                        if (!taken.isEmpty()) {
                                            storeInInventory(taken);
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    // === Navigation déclarative: détours ===
    
    // Crée un détour simple pour contourner un gravel/fluide
    private boolean tryCreateDetour(BlockPos currentPos, Direction mainDir, Direction right) {
        // Essayer de faire un détour vers la droite, sinon vers la gauche
        Direction[] detourOptions = {right, right.getOpposite()};
        
        for (Direction detourDir : detourOptions) {
            // Planned path: 3 blocks sideways, 4 forward, then 3 back, which ends 4 blocks ahead
            // on the original line.
            BlockPos detourStart = currentPos.relative(detourDir, 3);
            BlockPos detourMiddle = detourStart.relative(mainDir, 4);
            BlockPos detourEnd = detourMiddle.relative(detourDir.getOpposite(), 3);
            
            // Vérifier que le détour n'est pas bloqué par du fluide
            if (!hasFluidInArea(detourStart, mainDir, right, 4) &&
                !hasFluidInArea(detourMiddle, detourDir.getOpposite(), mainDir, 3)) {
                
                // Détour viable: définir les waypoints
                tunnelWaypoints.clear();
                // The first waypoint is the current position, so the index starts at 0 on the spot
                // the miner is already standing on.
                tunnelWaypoints.add(currentPos);
                tunnelWaypoints.add(detourStart);
                tunnelWaypoints.add(detourMiddle);
                tunnelWaypoints.add(detourEnd);
                
                currentWaypointIndex = 0;
                inDetourMode = true;
                detourProgress = 0;
                detourDirection = detourDir;
                return true;
            }
        }
        return false;
    }
    
    // Vérifie si une zone contient du fluide
    private boolean hasFluidInArea(BlockPos center, Direction dir, Direction right, int depth) {
        // Depth is inclusive, so a depth of 4 checks 5 slices along dir.
        for (int d = 0; d <= depth; d++) {
            BlockPos checkCenter = center.relative(dir, d);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = 0; dy < 3; dy++) {
                    if (isFluid(level().getBlockState(checkCenter.relative(right, dx).above(dy)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private int getMiningTime(BlockState state, BlockPos pos) {
        // Utilise la dureté du bloc selon Minecraft
        float hardness = state.getDestroySpeed(level(), pos);
        
        // Negative hardness marks an unbreakable block; returning the 200-tick cap means the
        // caller waits the full limit rather than spinning on it.
        if (hardness < 0) return 200;       // Infini/Bedrock (force fail après check hardness)
        if (hardness == 0) return 1;        // Instantané (tapis, torches, herbe)
        
        // Trouver la meilleure pioche dans l'inventaire
        ItemStack toolStack = findPickaxeInInventory();
        
        float speedMultiplier = 1.0f;
        boolean canHarvest = true;
        
        if (toolStack != null && !toolStack.isEmpty()) {
             speedMultiplier = toolStack.getDestroySpeed(state);
             canHarvest = toolStack.isCorrectToolForDrops(state) || !state.requiresCorrectToolForDrops();
        } else {
             canHarvest = !state.requiresCorrectToolForDrops();
        }
        
        // A stack that does not speed up this block reports 1.0 or less; clamping keeps the
        // divisor at least 1 so the time never grows past the bare-hand value.
        if (speedMultiplier <= 1.0f) speedMultiplier = 1.0f;
        
        float breakTime;
        if (canHarvest) {
            // With a tool that can harvest, time is hardness × 1.5 / speed in seconds: stone at
            // hardness 1.5 with an iron pickaxe (6.0) gives 0.375 s, which is 7 ticks.
            breakTime = hardness * 1.5f / speedMultiplier;
        } else {
            // Without a proper tool the speed multiplier is ignored and the penalty is hardness ×
            // 5: obsidian-like hardness 50 gives 250 s, which the 200-tick cap then cuts down.
            breakTime = hardness * 5.0f;
        }
        
        // Truncation could round a very short time down to 0 ticks, so at least 1 tick is kept.
        int ticks = Math.max(1, (int)(breakTime * 20));
        
        // LIMITATION: Max 10 secondes (200 ticks) pour éviter loop infini de blocages
        // Si un bloc nécessite plus, c'est probablement impossible à casser dans le temps imparti
        return Math.min(ticks, 200);
    }
    
    private ItemStack findPickaxeInInventory() {
        SimpleContainer inv = this.getInventory();
        ItemStack bestPickaxe = null;
        float bestSpeed = 0.0f;
        
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && isPickaxe(stack)) {
                float speed = getToolSpeed(stack);
                if (speed > bestSpeed) {
                    bestSpeed = speed;
                    bestPickaxe = stack;
                }
            }
        }
        return bestPickaxe;
    }
    
    private float getToolSpeed(ItemStack stack) {
        if (stack.is(Items.NETHERITE_PICKAXE)) return 9.0f;
        if (stack.is(Items.DIAMOND_PICKAXE)) return 8.0f;
        // Gold is ranked fastest here, so findPickaxeInInventory and findAndEquipNewPickaxe will
        // prefer a golden pickaxe over netherite or diamond.
        if (stack.is(Items.GOLDEN_PICKAXE)) return 12.0f;
        if (stack.is(Items.IRON_PICKAXE)) return 6.0f;
        if (stack.is(Items.STONE_PICKAXE)) return 4.0f;
        if (stack.is(Items.WOODEN_PICKAXE)) return 2.0f;
        // Any other item counted as a pickaxe still scores above the starting best of 0.0, so it
        // can be picked when nothing better is present.
        return 1.0f;
    }
    
    /**
     * Endommage la pioche équipée et la consomme/remplace si cassée
     */
    private void damagePickaxe() {
        SimpleContainer inv = this.getInventory();
        // Trouver la pioche équipée dans l'inventaire
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Only the stack matching the equipped item is damaged; the first matching slot gets
            // the wear.
            if (!stack.isEmpty() && isPickaxe(stack) && stack.is(equippedPickaxe)) {
                // Appliquer le dommage
                int slotIndex = i;
                if (level() instanceof ServerLevel serverLevel) {
                    // When the pickaxe breaks, the slot is cleared and the best remaining pickaxe
                    // is equipped in the same callback, so the miner does not carry on with a
                    // broken tool.
                    stack.hurtAndBreak(1, serverLevel, null, item -> {
                        // Quand la pioche se casse, on la retire manuellement du slot
                        inv.setItem(slotIndex, ItemStack.EMPTY);
                        equippedPickaxe = null;
                        // Sync counters after removing broken pickaxe
                        syncCountersFromInventory();
                        // Chercher et équiper une nouvelle pioche
                        findAndEquipNewPickaxe();
                    });
                }
                break;
            }
        }
    }
    
    /**
     * Trouve et équipe une nouvelle pioche dans l'inventaire
     */
    private void findAndEquipNewPickaxe() {
        SimpleContainer inv = this.getInventory();
        ItemStack bestPickaxe = null;
        float bestSpeed = 0.0f;
        
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && isPickaxe(stack)) {
                float speed = getToolSpeed(stack);
                if (speed > bestSpeed) {
                    bestSpeed = speed;
                    bestPickaxe = stack;
                }
            }
        }
        
        if (bestPickaxe != null) {
            equippedPickaxe = bestPickaxe.getItem();
            // The hand gets a copy, so the hand stack and the inventory stack are separate; wear
            // is applied to the inventory stack in damagePickaxe.
            setItemInHand(InteractionHand.MAIN_HAND, bestPickaxe.copy());
        } else {
            equippedPickaxe = null;
            setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
    
    /**
     * Envoie un message de statut au joueur propriétaire
     */
    private void reportStatus(String message) {
        UUID ownerUUID = this.getOwnerUUID();
        if (ownerUUID != null && level() instanceof ServerLevel serverLevel) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
            if (player != null) {
                player.displayClientMessage(
                    Component.literal("§a[" + getWorkerName() + "] §f" + message),
                    false
                );
            }
        }
    }
    
    // === Sécurité Cage ===
    private boolean canMineBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.is(Blocks.BEDROCK)) return false;
        // Any block with negative hardness is refused, not only bedrock.
        if (state.getDestroySpeed(level(), pos) < 0) return false; // Infini/Bedrock -> Skip immédiatement
        
        if (isPartOfLadderShaft(pos)) return false; // PROTECTION ÉCHELLE
        
        // Protect station blocks and unload blocks
        if (state.is((Block) ModBlocks.PRIMITIVE_UNLOAD_CRANE.get())) return false;
        if (state.is((Block) ModBlocks.MINER_CONTAINER.get())) return false;
        if (state.is((Block) ModBlocks.MINER_STOP.get())) return false;
        if (state.is((Block) ModBlocks.MINER_UNLOAD.get())) return false;
        if (state.is((Block) ModBlocks.ROBOTIC_UNLOAD_STATION.get())) return false;
        if (state.is((Block) ModBlocks.DIXI_KLO.get())) return false;
        if (state.is((Block) ModBlocks.KINETIC_SHAFT.get())) return false;
        if (state.is((Block) ModBlocks.ELECTRICAL_CABLE.get())) return false;
        if (state.getBlock() instanceof ConveyorBeltBlock) return false;
        if (state.is(Blocks.CHEST) || state.is(Blocks.BARREL)) return false;
        if (state.is(Blocks.RAIL) || state.is(Blocks.POWERED_RAIL) || state.is(Blocks.DETECTOR_RAIL) || state.is(Blocks.ACTIVATOR_RAIL)) return false;
        if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH) || state.is(Blocks.SOUL_TORCH) || state.is(Blocks.SOUL_WALL_TORCH)) return false;
        
        return true;
    }
}
