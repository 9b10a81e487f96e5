// Stand-in for Minecraft's MushroomCow: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MushroomCow extends Cow {
    /**
     * Always red: no setter here.
     */
    private MushroomType variant = MushroomType.RED;

    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) { super(type, level); }

    public MushroomType getVariant() { return variant; }

    public enum MushroomType { RED, BROWN }
}
