// Stand-in for Minecraft's Cow: milked into a bucket held by a player, beef when killed; the game itself is not served here.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) { super(type, level); }

    /** An empty bucket in the hand of a player becomes a milk bucket; a stack of buckets gives one up. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!held.is(Items.BUCKET) || isBaby()) return super.mobInteract(player, hand);
        ItemStack milk = new ItemStack(Items.MILK_BUCKET);
        // Shrinks even in creative, unlike Minecraft.
        held.shrink(1);
        if (held.isEmpty()) player.setItemInHand(hand, milk);
        else if (!player.getInventory().add(milk)) player.drop(milk, false);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** A grown cow leaves a piece of beef. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Always one beef and no leather, unlike Minecraft.
        if (!isBaby()) spawnAtLocation(new ItemStack(Items.BEEF));
    }
}
