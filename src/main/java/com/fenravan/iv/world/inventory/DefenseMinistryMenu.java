/*
 * Shows a defense ministry block's weapon statistics, targeting flags and player list sizes, plus
 * the blacklist and whitelist names. The server constructor reads eleven values from the block
 * entity at the given position into a data container registered with addDataSlots. Menu sync
 * copies those values to the client's own container. The client constructor reads the position and
 * both name lists from the open packet. The menu has no item slots.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.DefenseMinistryBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DefenseMinistryMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    /**
     * Index layout: 0 total weapons, 1 stationary defense, 2 siege weapons, 3 missile systems, 4
     * ammo, 5 manned, 6 max operators, 7 and 8 targeting flags as 1 or 0, 9 and 10 blacklist and
     * whitelist sizes. The getters below read the same indices.
     */
    private final ContainerData data;
    private final List<String> blacklistNames = new ArrayList<>();
    private final List<String> whitelistNames = new ArrayList<>();

    public DefenseMinistryMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.DEFENSE_MINISTRY.get(), id);
        // Eight bytes is the size of a block position written as a long. A shorter or null buffer
        // leaves pos at BlockPos.ZERO and both lists empty. The packet must carry the blacklist
        // before the whitelist, each as a VarInt count followed by names of at most 64 characters.
        if (buf != null && buf.readableBytes() >= 8) {
            this.pos = buf.readBlockPos();
            int blCount = buf.readVarInt();
            for (int i = 0; i < blCount; i++) blacklistNames.add(buf.readUtf(64));
            int wlCount = buf.readVarInt();
            for (int i = 0; i < wlCount; i++) whitelistNames.add(buf.readUtf(64));
        } else {
            this.pos = BlockPos.ZERO;
        }
        // Starts all zero on the client; values arrive through the data slot sync from the server
        // menu.
        SimpleContainerData simpleData = new SimpleContainerData(11);
        this.data = simpleData;
        this.addDataSlots(this.data);
    }

    public DefenseMinistryMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.DEFENSE_MINISTRY.get(), id);
        this.pos = pos;
        SimpleContainerData simpleData = new SimpleContainerData(11);
        this.data = simpleData;

        Level level = inv.player.level();
        // If no defense ministry block entity is at pos, every value stays 0.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            BlockEntity be = serverLevel.getBlockEntity(pos);
            if (be instanceof DefenseMinistryBlockEntity ministry) {
                simpleData.set(0, ministry.getWeaponCount());
                simpleData.set(1, ministry.getCountByCategory(DefenseMinistryBlockEntity.WeaponCategory.STATIONARY_DEFENSE));
                simpleData.set(2, ministry.getCountByCategory(DefenseMinistryBlockEntity.WeaponCategory.SIEGE_WEAPON));
                simpleData.set(3, ministry.getCountByCategory(DefenseMinistryBlockEntity.WeaponCategory.MISSILE_SYSTEM));
                simpleData.set(4, ministry.getTotalAmmo());
                simpleData.set(5, ministry.getTotalManned());
                simpleData.set(6, ministry.getTotalMaxOperators());
                simpleData.set(7, ministry.isTargetMonsters() ? 1 : 0);
                simpleData.set(8, ministry.isTargetEnemyPlayers() ? 1 : 0);
                simpleData.set(9, ministry.getBlacklistedPlayers().size());
                simpleData.set(10, ministry.getWhitelistedPlayers().size());
            }
        }
        this.addDataSlots(this.data);
    }

    /**
     * There is no range or removal check, so the menu stays open wherever the player is.
     */
    @Override public boolean stillValid(Player player) { return true; }
    /**
     * With no item slots, shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    public int getTotalWeapons() { return data.get(0); }
    public int getStationaryCount() { return data.get(1); }
    public int getSiegeCount() { return data.get(2); }
    public int getMissileCount() { return data.get(3); }
    public int getTotalAmmo() { return data.get(4); }
    public int getTotalManned() { return data.get(5); }
    public int getTotalMaxOperators() { return data.get(6); }
    public boolean isTargetMonsters() { return data.get(7) != 0; }
    public boolean isTargetEnemyPlayers() { return data.get(8) != 0; }
    public int getBlacklistSize() { return data.get(9); }
    public int getWhitelistSize() { return data.get(10); }

    /**
     * Returns the live lists, so callers see and change this menu's own copy. The add and remove
     * methods below edit only these local lists, and remove drops the first equal name. Only the
     * packet constructor fills the lists, so on the server they start empty.
     */
    public List<String> getBlacklistNames() { return blacklistNames; }
    public List<String> getWhitelistNames() { return whitelistNames; }
    public void addBlacklistName(String name) { blacklistNames.add(name); }
    public void removeBlacklistName(String name) { blacklistNames.remove(name); }
    public void addWhitelistName(String name) { whitelistNames.add(name); }
    public void removeWhitelistName(String name) { whitelistNames.remove(name); }
}
