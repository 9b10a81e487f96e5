// Stand-in for Minecraft's Sheep: its colour and shearing (by shears in a player's hand); the game itself is not served here.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    /**
     * Never cleared here; Minecraft regrows wool when the sheep eats grass.
     */
    private boolean sheared;
    private DyeColor color = DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }

    public boolean isSheared() { return sheared; }
    public DyeColor getColor() { return color; }
    public void setColor(DyeColor color) { this.color = color; }
    public boolean readyForShearing() { return isAlive() && !sheared && !isBaby(); }

    /** Shorn: drops one to three wool of its colour. */
    public void shear(SoundSource source) {
        // No sound plays and the source is ignored, unlike Minecraft.
        sheared = true;
        Item wool = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(color.getSerializedName() + "_wool"));
        for (int i = 1 + random.nextInt(3); i > 0; i--) spawnAtLocation(new ItemStack(wool), 1.0F);
    }

    /** Shears in the hand shear a sheep that has wool; the shears take one damage. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!held.is(Items.SHEARS) || !readyForShearing()) return super.mobInteract(player, hand);
        if (!level().isClientSide) {
            shear(SoundSource.PLAYERS);
            held.hurtAndBreak(1, player, getSlotForHand(hand));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
}
