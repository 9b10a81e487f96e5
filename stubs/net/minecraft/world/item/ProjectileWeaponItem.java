// Stand-in for Minecraft's ProjectileWeaponItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.getItem() instanceof ArrowItem;

    public ProjectileWeaponItem(Properties properties) { super(properties); }

    /**
     * Abstract in the game; here a subclass that doesn't override it accepts arrows only.
     */
    public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }
    public Predicate<ItemStack> getAllSupportedProjectiles(ItemStack weapon) { return getAllSupportedProjectiles(); }
    public Predicate<ItemStack> getSupportedHeldProjectiles() { return getAllSupportedProjectiles(); }
    public Predicate<ItemStack> getSupportedHeldProjectiles(ItemStack weapon) { return getSupportedHeldProjectiles(); }
    public ItemStack getDefaultCreativeAmmo(Player player, ItemStack weapon) { return new ItemStack(Items.ARROW); }

    public static ItemStack getHeldProjectile(LivingEntity entity, Predicate<ItemStack> predicate) {
        if (predicate.test(entity.getItemInHand(InteractionHand.OFF_HAND))) return entity.getItemInHand(InteractionHand.OFF_HAND);
        if (predicate.test(entity.getItemInHand(InteractionHand.MAIN_HAND))) return entity.getItemInHand(InteractionHand.MAIN_HAND);
        return ItemStack.EMPTY;
    }
}
