// Stand-in for Minecraft's VehicleEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Destroying kills the vehicle and drops getDropItem's item if not null, without checking the
 * entity-drops game rule or copying the custom name as the game does.
 */
public abstract class VehicleEntity extends Entity {
    private int hurtTime;
    private int hurtDir = 1;
    private float damage;

    public VehicleEntity(EntityType<?> type, Level level) { super(type, level); }

    public void destroy(DamageSource source) { destroy(getDropItem()); }
    protected void destroy(Item dropItem) {
        kill();
        if (dropItem != null) spawnAtLocation(new ItemStack(dropItem));
    }
    protected Item getDropItem() { return null; }
    public int getHurtTime() { return hurtTime; }
    public int getHurtDir() { return hurtDir; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
}
