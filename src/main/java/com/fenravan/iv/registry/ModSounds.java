/*
 * Registers the mod's sound events: five music tracks and one alarm. Each event uses variable
 * range, so how far away it can be heard grows with the volume it is played at. Nothing is created
 * until the register is attached to the mod event bus.
 */
package com.fenravan.iv.registry;

import com.fenravan.iv.Constants;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "intelligentvillagers");

    /**
     * In every entry here, the registry id and the string passed to Constants.rl are kept
     * identical.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_AI_REBORN_DE =
            SOUNDS.register("music.ai_reborn_de",
                    () -> SoundEvent.createVariableRangeEvent(Constants.rl("music.ai_reborn_de")));

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_AI_REBORN_EN =
            SOUNDS.register("music.ai_reborn_en",
                    () -> SoundEvent.createVariableRangeEvent(Constants.rl("music.ai_reborn_en")));

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_VRRW_SUNRISE_DAY_EN =
            SOUNDS.register("music.vrrw_sunrise_day_en",
                    () -> SoundEvent.createVariableRangeEvent(Constants.rl("music.vrrw_sunrise_day_en")));

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_AI_DONT_SLEEP =
            SOUNDS.register("music.ai_dont_sleep",
                    () -> SoundEvent.createVariableRangeEvent(Constants.rl("music.ai_dont_sleep")));

    /** Instrumental version of {@link #MUSIC_AI_DONT_SLEEP}. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_AI_DONT_SLEEP_INSTRUMENTAL =
            SOUNDS.register("music.ai_dont_sleep_instrumental",
                    () -> SoundEvent.createVariableRangeEvent(Constants.rl("music.ai_dont_sleep_instrumental")));

    public static final DeferredHolder<SoundEvent, SoundEvent> ALARM =
            SOUNDS.register("alarm",
                    () -> SoundEvent.createVariableRangeEvent(Constants.rl("alarm")));
}
