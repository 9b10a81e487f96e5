// Stand-in for Minecraft's AbstractArrow: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Copies the pickup and weapon stacks and lets player-fired arrows be picked up, but has no
 * flight, hit or pickup behaviour of its own, unlike the game's arrow.
 */
public abstract class AbstractArrow extends Projectile {
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;
    private double baseDamage = 2.0;
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }
    protected ItemStack getDefaultPickupItem() { return ItemStack.EMPTY; }
    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
