// Stand-in for Minecraft's Animal: only what this mod calls; two of a kind in love near each other breed a baby.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean isFood(ItemStack stack) { return false; }
    public boolean canFallInLove() { return inLove <= 0; }
    public void setInLove(Player player) { inLove = 600; }
    public boolean isInLove() { return inLove > 0; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() != 0) inLove = 0;
        if (inLove > 0) inLove--;
        // Breeds at once here; Minecraft leaves it to a goal that walks the pair together first.
        if (inLove > 0 && !level().isClientSide) breedWithPartnerNearby();
    }

    /** Two grown animals of one kind in love within eight blocks have a baby between them and stop being in love. */
    private void breedWithPartnerNearby() {
        for (Animal partner : level().getEntitiesOfClass(getClass(), getBoundingBox().inflate(8.0), a -> a != this && a.isInLove() && a.getAge() == 0)) {
            if (!(getType().create(level()) instanceof Animal baby)) return;
            baby.setAge(-24000);
            baby.moveTo((getX() + partner.getX()) / 2.0, getY(), (getZ() + partner.getZ()) / 2.0, getYRot(), 0.0F);
            level().addFreshEntity(baby);
            for (Animal parent : new Animal[] {this, partner}) {
                parent.inLove = 0;
                parent.setAge(6000);
            }
            return;
        }
    }
}
