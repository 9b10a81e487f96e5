// Stand-in for Minecraft's MinecartChest: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;

/**
 * Drops no item when destroyed, unlike the game's chest minecart.
 */
public class MinecartChest extends AbstractMinecartContainer {
    public MinecartChest(EntityType<? extends MinecartChest> type, Level level) { super(type, level); }

    @Override
    public int getContainerSize() { return 27; }

    @Override
    public Type getMinecartType() { return Type.CHEST; }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return ChestMenu.threeRows(containerId, inventory, this); }
}
