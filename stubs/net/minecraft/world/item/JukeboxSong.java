// Stand-in for Minecraft's JukeboxSong: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {
    /**
     * Registries are ignored, so a disc made from a song key gives empty here.
     */
    public static Optional<Holder<JukeboxSong>> fromStack(HolderLookup.Provider registries, ItemStack stack) {
        JukeboxPlayable playable = stack.get(DataComponents.JUKEBOX_PLAYABLE);
        return playable == null ? Optional.empty() : playable.song();
    }

    /** A vanilla disc song, named like its sound event "music_disc.NAME". */
    static Holder<JukeboxSong> disc(String name, float seconds, int comparatorOutput) {
        SoundEvent sound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music_disc." + name));
        return Holder.direct(new JukeboxSong(Holder.direct(sound), Component.translatable("jukebox_song.minecraft." + name), seconds, comparatorOutput));
    }
}
