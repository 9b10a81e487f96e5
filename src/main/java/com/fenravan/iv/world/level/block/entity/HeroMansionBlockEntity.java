package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.HeroMansionMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Houses up to MAX_HEROES heroes and heals them periodically. Heroes are tracked by UUID, so they
 * keep their place across a reload; callers pass and receive runtime entity ids.
 */
public class HeroMansionBlockEntity extends BlockEntity implements MenuProvider {

    private static final int MAX_HEROES = 10;
    private List<UUID> housedHeroIds = new ArrayList<>();
    private int tickCounter = 0;

    public HeroMansionBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HERO_MANSION.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.hero_mansion");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new HeroMansionMenu(id, inv, this.worldPosition);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HeroMansionBlockEntity be) {
        if (level.isClientSide) return;

        // Every 100 ticks each housed living hero gains 2 health, capped at its max. It also gets
        // Regeneration and Resistance for 100 ticks, so the effects stay on continuously between
        // pulses.
        be.tickCounter++;
        if (be.tickCounter >= 100) {
            be.tickCounter = 0;
            // Regeneration for housed heroes
            for (UUID heroId : be.housedHeroIds) {
                // Heroes that do not resolve to a living entity are skipped but stay in the list,
                // and they still count toward MAX_HEROES.
                Entity entity = ((ServerLevel) level).getEntity(heroId);
                if (entity instanceof LivingEntity hero && hero.isAlive()) {
                    float currentHealth = hero.getHealth();
                    float maxHealth = hero.getMaxHealth();
                    if (currentHealth < maxHealth) {
                        hero.setHealth(Math.min(currentHealth + 2.0f, maxHealth));
                    }
                    // Add effects
                    hero.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0, false, false));
                    hero.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0, false, false));
                }
            }
            be.setChanged();
        }
    }

    public boolean canHouseMoreHeroes() {
        return housedHeroIds.size() < MAX_HEROES;
    }

    /**
     * Rejects an id with no entity behind it and duplicates, and refuses new heroes once the mansion
     * is full. Returns whether the hero was added.
     */
    public boolean addHero(int heroEntityId) {
        Entity hero = level.getEntity(heroEntityId);
        if (hero == null || !canHouseMoreHeroes() || housedHeroIds.contains(hero.getUUID())) {
            return false;
        }
        housedHeroIds.add(hero.getUUID());
        setChanged();
        return true;
    }

    public boolean removeHero(int heroEntityId) {
        Entity hero = level.getEntity(heroEntityId);
        boolean removed = hero != null && housedHeroIds.remove(hero.getUUID());
        if (removed) {
            setChanged();
        }
        return removed;
    }

    /**
     * Returns a copy; changing it does not affect the housed list. A housed hero that is not loaded
     * has no runtime id and is given as -1, so each index stays that of its housed hero.
     */
    public List<Integer> getHousedHeroIds() {
        List<Integer> ids = new ArrayList<>();
        for (UUID heroId : housedHeroIds) {
            Entity hero = level instanceof ServerLevel server ? server.getEntity(heroId) : null;
            ids.add(hero == null ? -1 : hero.getId());
        }
        return ids;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        ListTag heroes = new ListTag();
        for (UUID heroId : housedHeroIds) {
            CompoundTag heroTag = new CompoundTag();
            heroTag.putUUID("uuid", heroId);
            heroes.add(heroTag);
        }
        tag.put("HousedHeroes", heroes);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        housedHeroIds.clear();
        // Type 10 is the NBT compound tag id; an older save's array of runtime ids reads as empty.
        ListTag heroes = tag.getList("HousedHeroes", 10);
        for (int i = 0; i < heroes.size(); i++) {
            housedHeroIds.add(heroes.getCompound(i).getUUID("uuid"));
        }
    }
}
