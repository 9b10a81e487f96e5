/*
 * Turns a player's citizen into a soldier assigned to a barracks. validate chains checks through a
 * ValidationPipeline: the barracks is within 512 of the player, the barracks has free capacity and
 * a free bed, the citizen exists and is not owned by someone else, and the player can pay 1000
 * currency; each failing check messages the player and returns false. execute then charges the
 * player, frees the citizen's home bed, spawns the soldier at a barracks bed and discards the
 * citizen. Its unchecked casts depend on validate's type checks having passed.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.barracks.BarracksTrainCitizenC2S;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Handler for BarracksTrainCitizenC2S packet.
 * <p>
 * Validates: range, barracks capacity, beds, citizen entity and its owner, V currency.
 */
public class BarracksTrainCitizenC2SHandler extends PacketHandlerBase<BarracksTrainCitizenC2S> {
    @Override protected String getHandlerName() { return "BarracksTrainCitizenC2S"; }

    @Override
    protected boolean validate(BarracksTrainCitizenC2S msg) {
        return new ValidationPipeline(player)
                .requireInRange(msg.barracksPos(), 512.0)
                .custom(() -> {
                    // An unloaded position counts as having no block entity, so it fails the type
                    // check below with the wrong-block message.
                    BlockEntity be = level.isLoaded(msg.barracksPos()) ? level.getBlockEntity(msg.barracksPos()) : null;
                    if (!(be instanceof BarracksBlockEntity barracks)) {
                        MessageUtil.sendWrongBlockType(player, "Barracks");
                        return false;
                    }
                    // Both checks are needed because execute claims a soldier slot and a bed for
                    // the new soldier.
                    if (!barracks.hasFreeCapacity()) {
                        MessageUtil.sendCapacityFull(player, "Barracks", barracks.capacity());
                        return false;
                    }
                    if (!barracks.hasFreeBed()) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.barracks.no_free_beds");
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    Entity entity = level.getEntity(msg.citizenEntityId());
                    if (!(entity instanceof CitizenEntity citizen)) {
                        MessageUtil.sendEntityNotFound(player, "Citizen");
                        return false;
                    }
                    // A citizen with no owner passes; only a citizen owned by a different player
                    // is rejected.
                    if (citizen.getOwnerUUID() != null && !citizen.getOwnerUUID().equals(player.getUUID())) {
                        MessageUtil.sendTranslatableError(player, "citizen.error.not_owner");
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    // This amount must stay equal to the cost charged in execute, or the balance
                    // check would not cover the charge.
                    long cost = 1000L;
                    if (!OnlineSafeCurrencyV39.hasBalance(player, cost)) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.barracks.not_enough_money", OnlineSafeCurrencyV39.format(cost));
                        return false;
                    }
                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(BarracksTrainCitizenC2S msg) throws Exception {
        // These casts have no instanceof guard; they rely on validate having confirmed both types
        // for the same position and entity id.
        var barracks = (BarracksBlockEntity) level.getBlockEntity(msg.barracksPos());
        var citizen = (CitizenEntity) level.getEntity(msg.citizenEntityId());
        long cost = 1000L;
        OnlineSafeCurrencyV39.removeBalance(player, cost);
        PacketLogger.logInventoryChange("BarracksTrainCitizenC2S", player, "V-Currency", (int) cost, "Removed");

        // Remove citizen's bed
        VillagersHomeBlockEntity home = findHomeForCitizen(citizen.getUUID(), msg.barracksPos());
        if (home != null) {
            home.removeBed(citizen.getUUID());
        }

        // Spawn soldier
        EntityType<?> soldierType = getSoldierType(msg.soldierType());
        BaseSoldierEntity soldier = (BaseSoldierEntity) soldierType.create(level);
        if (soldier == null) {
            throw new IllegalStateException("Failed to create soldier entity");
        }

        // The bed is assigned to the new soldier's UUID; when none is returned, the soldier spawns
        // at the citizen's position instead. For a bed at (10, 64, -3) the soldier is placed at
        // (10.5, 64, -2.5), centred on the block, with yaw and pitch 0.
        BlockPos bedPos = barracks.assignFreeBed(soldier.getUUID());
        barracks.assignSoldier(soldier.getUUID());
        BlockPos spawnPos = bedPos != null ? bedPos : citizen.blockPosition();
        soldier.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0, 0);
        soldier.setBarracks(msg.barracksPos());
        soldier.setSoldierLevel(1);
        soldier.setOwnerUUID(player.getUUID());

        // All soldier fields are set before the entity is added to the level.
        level.addFreshEntity(soldier);
        PacketLogger.logEntitySpawn("BarracksTrainCitizenC2S", player, spawnPos, "Soldier-" + msg.soldierType());

        // The citizen is removed only after the soldier has been added, so it is the last world
        // change.
        citizen.discard();
        PacketLogger.logPacketSuccess("BarracksTrainCitizenC2S", player, "Trained citizen into " + msg.soldierType());
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.barracks.trained", msg.soldierType());
    }

    /**
     * Scans a box of 129 × 33 × 129 positions around the centre (64 blocks each way horizontally,
     * 16 vertically), x outermost and z innermost, and returns the first home holding a bed for
     * the UUID. One mutable position is reused for every lookup.
     */
    private VillagersHomeBlockEntity findHomeForCitizen(UUID citizenUUID, BlockPos searchCenter) {
        int searchRadius = 64;
        BlockPos.MutableBlockPos searchPos = new BlockPos.MutableBlockPos();
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int y = -16; y <= 16; y++) {
                for (int z = -searchRadius; z <= searchRadius; z++) {
                    searchPos.set(searchCenter.getX() + x, searchCenter.getY() + y, searchCenter.getZ() + z);
                    BlockEntity blockEntity = level.getBlockEntity(searchPos);
                    if (blockEntity instanceof VillagersHomeBlockEntity home) {
                        if (home.hasBedFor(citizenUUID)) {
                            return home;
                        }
                    }
                }
            }
        }
        return null;
    }

    private EntityType<?> getSoldierType(String typeString) {
        // Lower-casing makes the match case-insensitive, so "Archer" selects the archer type.
        return switch (typeString.toLowerCase()) {
            case "archer" -> ModEntities.SOLDIER_ARCHER.get();
            case "crossbow" -> ModEntities.SOLDIER_CROSSBOW.get();
            case "melee" -> ModEntities.SOLDIER_MELEE.get();
            default -> ModEntities.SOLDIER_MELEE.get();
        };
    }

    /**
     * Sums the counts of every emerald stack across all container slots.
     */
    private int countEmeraldsBySearching(Inventory inventory) {
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(Items.EMERALD)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Takes from emerald stacks in slot order until the amount is reached. With stacks of 5 and 10
     * and an amount of 8, it takes 5 then 3, leaving 7. If fewer emeralds exist, it takes all of
     * them, and an amount of zero or less changes nothing.
     */
    private void removeEmeraldsBySearching(Inventory inventory, int amount) {
        int remaining = amount;
        for (int i = 0; i < inventory.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(Items.EMERALD)) {
                int take = Math.min(stack.getCount(), remaining);
                stack.shrink(take);
                remaining -= take;
            }
        }
    }
}
