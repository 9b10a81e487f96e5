// Stand-in for Minecraft's SoundEvent: only what this mod calls; the game itself is not served here.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float fixedRange;

    private SoundEvent(ResourceLocation location, float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, 0.0F);
    }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) {
        return new SoundEvent(location, range);
    }

    public ResourceLocation getLocation() { return location; }

    public float getRange(float volume) {
        // A fixed range of zero or less counts as variable here; Minecraft returns it unchanged.
        return fixedRange > 0 ? fixedRange : volume > 1.0F ? 16.0F * volume : 16.0F;
    }
}
