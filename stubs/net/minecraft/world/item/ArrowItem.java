// Stand-in for Minecraft's ArrowItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class ArrowItem extends Item implements ProjectileItem {
    public ArrowItem(Properties properties) { super(properties); }

    /**
     * Returns null here, where the game builds an arrow entity from the ammo.
     */
    public AbstractArrow createArrow(Level level, ItemStack ammo, LivingEntity shooter, ItemStack weapon) { return null; }
    public boolean isInfinite(ItemStack ammo, ItemStack weapon, LivingEntity shooter) { return false; }

    @Override
    public Projectile asProjectile(Level level, Position position, ItemStack stack, Direction direction) { return null; }
}
