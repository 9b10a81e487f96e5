// Stand-in for Minecraft's VehicleEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    private int hurtTime;
    private int hurtDir = 1;
    private float damage;

    public VehicleEntity(EntityType<?> type, Level level) { super(type, level); }

    public int getHurtTime() { return hurtTime; }
    public void setHurtTime(int hurtTime) { this.hurtTime = hurtTime; }
    public int getHurtDir() { return hurtDir; }
    public void setHurtDir(int hurtDir) { this.hurtDir = hurtDir; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
}
