// Stand-in for Minecraft's AbstractHorse: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected SimpleContainer inventory = new SimpleContainer(1);
    private boolean tamed;
    private UUID ownerUUID;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    @Override
    public boolean canBeLeashed() { return true; }
    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }
    public boolean isSaddled() { return inventory.getItem(0).is(Items.SADDLE); }

    /** Slot 400 is the saddle slot. */
    public SlotAccess getSlot(int slot) {
        // Only slot 400 is served here; instead of returning SlotAccess.NULL, the game's
        // AbstractHorse passes other slot numbers on to its parent's getSlot.
        if (slot != 400) return SlotAccess.NULL;
        return new SlotAccess() {
            @Override public ItemStack get() { return inventory.getItem(0); }
            @Override public boolean set(ItemStack stack) {
                if (!stack.isEmpty() && !stack.is(Items.SADDLE)) return false;
                inventory.setItem(0, stack);
                return true;
            }
        };
    }
}
