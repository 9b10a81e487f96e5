/*
 * Keeps a client-side map from each radio block position to the sound playing there. Every packet
 * first stops and removes the sound at its position, so both a stop packet and a new song end the
 * old one. A play packet then looks up the sound event by id and starts it as a jukebox song at
 * the block centre.
 */
package com.fenravan.iv.net.handler.music;

import com.fenravan.iv.net.s2c.music.RadioPlaybackS2C;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Plays or stops the song of a radio block at its position; one song per radio.
 */
public class RadioPlaybackS2CHandler {
    /**
     * A plain HashMap is enough because it is only touched inside enqueueWork on the client
     * thread.
     */
    private static final Map<BlockPos, SoundInstance> PLAYING = new HashMap<>();

    public static void handle(RadioPlaybackS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            SoundInstance previous = PLAYING.remove(packet.pos());
            if (previous != null) mc.getSoundManager().stop(previous);
            if (!packet.playing()) return;
            ResourceLocation id = ResourceLocation.tryParse(packet.soundEventId());
            SoundEvent sound = id == null ? null : BuiltInRegistries.SOUND_EVENT.get(id);
            if (sound == null) return;
            SoundInstance song = SimpleSoundInstance.forJukeboxSong(sound, Vec3.atCenterOf(packet.pos()));
            // The key is stored immutable, so a mutable BlockPos from the packet cannot change the
            // entry later.
            PLAYING.put(packet.pos().immutable(), song);
            mc.getSoundManager().play(song);
        });
    }
}
