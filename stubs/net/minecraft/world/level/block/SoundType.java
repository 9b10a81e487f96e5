// Stand-in for Minecraft's SoundType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "stone");
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, "wood");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "metal");
    private final float volume;
    private final float pitch;
    /**
     * Only a break sound is held here, while Minecraft's SoundType also has step, place, hit and
     * fall sounds.
     */
    private final SoundEvent breakSound;

    private SoundType(float volume, float pitch, String name) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + ".break"));
    }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }
}
