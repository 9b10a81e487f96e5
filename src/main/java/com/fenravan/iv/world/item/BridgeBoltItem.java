/*
 * Ammunition item that makes a launcher fire a BridgeAssemblyBoltEntity instead of a plain arrow.
 * createArrow serves shots from a living shooter. asProjectile builds a shooter-less bolt from the
 * registered entity type for launches without a shooter, such as a dispenser. The tooltip adds one
 * grey translated line after the inherited text.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.BridgeAssemblyBoltEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Bridge-Assembly Bolt: ammunition that fires a {@link BridgeAssemblyBoltEntity}.
 */
public final class BridgeBoltItem extends ArrowItem {

    public BridgeBoltItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public AbstractArrow createArrow(final Level level, final ItemStack ammo,
            final LivingEntity shooter, final ItemStack weapon) {
        // The bolt receives the shooter and the ammo and weapon stacks of this particular shot.
        return new BridgeAssemblyBoltEntity(level, shooter, ammo, weapon);
    }

    /** Always consumed when fired. */
    @Override
    public boolean isInfinite(final ItemStack ammo, final ItemStack weapon, final LivingEntity shooter) {
        // Returning false for every weapon means an Infinity-enchanted bow still uses up this
        // ammo.
        return false;
    }

    @Override
    public Projectile asProjectile(final Level level, final Position position,
            final ItemStack stack, final Direction direction) {
        // No shooter exists on this path, so the bolt comes from the registered entity type; the
        // stack and direction arguments are not used.
        final BridgeAssemblyBoltEntity bolt =
                new BridgeAssemblyBoltEntity(ModEntities.BRIDGE_ASSEMBLY_BOLT.get(), level);
        // Only the position is set here; any velocity is left to the caller.
        bolt.setPos(position.x(), position.y(), position.z());
        return bolt;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context,
            final List<Component> tooltip, final TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.intelligentvillagers.bridge_bolt")
                .withStyle(ChatFormatting.GRAY));
    }
}
