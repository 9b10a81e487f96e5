/*
 * Shows a Scholar entity's level, XP, professor flag and XP needed for the next level in a menu
 * with no item slots. The constructor gets the entity id, copies the four stats from the entity
 * into a ContainerData and registers its slots for syncing. Every stat getter reads only that
 * data, never the entity. getScholar finds the entity again by id, and stillValid uses it to close
 * the menu once the Scholar is dead, gone or too far away.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.entity.ScholarEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Menu for Scholar GUI - displays Scholar stats.
 */
public class ScholarMenu extends AbstractContainerMenu {
    private final int entityId;
    private final ContainerData data;
    private final Level level;

    public ScholarMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // A null buffer or fewer than four readable bytes gives -1, which getScholar treats as no
        // entity, so the stats keep their defaults and stillValid fails.
        this(id, inv, (buf != null && buf.readableBytes() >= 4) ? buf.readInt() : -1);
    }

    public ScholarMenu(int id, Inventory inv, int entityId) {
        super(ModMenus.SCHOLAR.get(), id);
        this.entityId = entityId;
        this.level = inv.player.level();

        // Container data for stats
        this.data = new ContainerData() {
            // Inside this anonymous class this int level hides the menu's Level field; these
            // defaults are reported until a value is set.
            private int level = 1;
            private int xp = 0;
            private int isProfessor = 0;
            private int xpForNext = 120;

            @Override
            public int get(int i) {
                return switch (i) {
                    case 0 -> level;
                    case 1 -> xp;
                    case 2 -> isProfessor;
                    case 3 -> xpForNext;
                    default -> 0;
                };
            }

            @Override
            public void set(int i, int v) {
                switch (i) {
                    case 0 -> this.level = v;
                    case 1 -> this.xp = v;
                    case 2 -> this.isProfessor = v;
                    case 3 -> this.xpForNext = v;
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        };

        // Indices 0 to 3 match the switches in get and set: level, XP, professor flag as 0 or 1,
        // and XP for the next level.
        for (int i = 0; i < 4; i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }

        // Sync data from entity
        ScholarEntity scholar = getScholar();
        if (scholar != null) {
            data.set(0, scholar.getLevel());
            data.set(1, scholar.getXp());
            data.set(2, scholar.isProfessor() ? 1 : 0);
            data.set(3, scholar.getXpForNextLevel(scholar.getLevel()));
        }
    }

    public ScholarEntity getScholar() {
        if (entityId < 0) return null;
        Entity entity = level.getEntity(entityId);
        return entity instanceof ScholarEntity scholar ? scholar : null;
    }

    public int getScholarLevel() {
        return data.get(0);
    }

    public int getScholarXp() {
        return data.get(1);
    }

    public boolean isProfessor() {
        return data.get(2) == 1;
    }

    public int getXpForNextLevel() {
        return data.get(3);
    }

    public float getXpProgress() {
        int needed = getXpForNextLevel();
        // A threshold of zero or less yields 0 instead of dividing by zero; with 60 XP and 120
        // needed the result is 0.5.
        if (needed <= 0) return 0f;
        return (float) getScholarXp() / (float) needed;
    }

    public boolean canPromoteToProf() {
        // Level 10 or more and not yet a professor; for example a level 12 professor gives false.
        return getScholarLevel() >= 10 && !isProfessor();
    }

    @Override
    public boolean stillValid(Player player) {
        ScholarEntity scholar = getScholar();
        // A squared distance below 64 keeps the player within 8 blocks of a living Scholar.
        return scholar != null && scholar.isAlive() && player.distanceToSqr(scholar) < 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
