/*
 * Slotless menu tied to a block position, with six public lists for hero names, types, health, max
 * health, entity ids and levels. The lists start empty and nothing in this class fills them;
 * maxHeroes starts at 10.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class HeroMansionMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    /**
     * These are separate ArrayLists, and nothing here keeps their lengths equal, so a reader
     * indexing them together must check each size.
     */
    public List<String> heroNames = new ArrayList<>();
    public List<String> heroTypes = new ArrayList<>();
    public List<Float> heroHealths = new ArrayList<>();
    public List<Float> heroMaxHealths = new ArrayList<>();
    public List<Integer> heroEntityIds = new ArrayList<>();
    public List<Integer> heroLevels = new ArrayList<>();
    public int maxHeroes = 10;

    public HeroMansionMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.HERO_MANSION.get(), id);
        this.pos = pos;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
