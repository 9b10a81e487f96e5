// Stand-in for Minecraft's ItemEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Dropped-item stub whose tick only counts down the pickup delay and age, then expires the item.
 */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (age != -32768) age++;
        // Listeners of the expire event cannot keep the item alive here, whereas NeoForge lets
        // them extend its lifespan.
        if (!level().isClientSide && age >= 6000) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemExpireEvent(this));
            discard();
        }
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    /**
     * Always null here, unlike the game, which looks up the thrower.
     */
    public Entity getOwner() { return null; }
    public UUID getTarget() { return target; }
    public void setTarget(UUID target) { this.target = target; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        if (item.isEmpty()) discard();
    }
}
