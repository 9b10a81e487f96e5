package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless research center menu. Data slots, read live from the block entity: 0 = researchers,
 * 1 = researcher capacity, 2 = knowledge points.
 */
public class ResearchCenterMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final ContainerData data;

    public ResearchCenterMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf != null && buf.readableBytes() >= 8 ? buf.readBlockPos() : BlockPos.ZERO, new SimpleContainerData(3));
    }

    public ResearchCenterMenu(int id, Inventory inv, BlockPos pos, ResearchCenterBlockEntity be) {
        this(id, inv, pos, new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> be.getResearcherCount();
                    case 1 -> be.getResearcherCapacity();
                    case 2 -> be.getKnowledgePoints();
                    default -> 0;
                };
            }
            @Override public void set(int index, int value) { }
            @Override public int getCount() { return 3; }
        });
    }

    private ResearchCenterMenu(int id, Inventory inv, BlockPos pos, ContainerData data) {
        super(ModMenus.RESEARCH_CENTER.get(), id);
        this.pos = pos;
        this.data = data;
        addDataSlots(data);
    }

    public int getResearcherCount() { return data.get(0); }
    public int getResearcherCapacity() { return data.get(1); }
    public int getKnowledgePoints() { return data.get(2); }

    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide) return true;
        return player.level().getBlockEntity(pos) instanceof ResearchCenterBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
