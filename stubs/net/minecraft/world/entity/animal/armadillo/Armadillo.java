// Stand-in for Minecraft's Armadillo: a brush in a player's hand brushes a scute off a grown one; the game itself is not served here.
package net.minecraft.world.entity.animal.armadillo;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Armadillo extends Animal {
    public Armadillo(EntityType<? extends Armadillo> type, Level level) { super(type, level); }

    /** A brush in the hand brushes a scute off a grown armadillo, which lets it fall where it stands, and wears down. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!held.is(Items.BRUSH) || level().isClientSide || isBaby()) return super.mobInteract(player, hand);
        // No brush sound plays here, unlike Minecraft.
        spawnAtLocation(new ItemStack(Items.ARMADILLO_SCUTE));
        held.hurtAndBreak(16, player, getSlotForHand(hand));
        return InteractionResult.SUCCESS;
    }
}
