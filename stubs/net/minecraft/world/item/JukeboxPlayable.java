// Stand-in for Minecraft's JukeboxPlayable: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Holder;

/** The song is empty when only a data-driven song key was given, as no song data is loaded here. */
public record JukeboxPlayable(Optional<Holder<JukeboxSong>> song, boolean showInTooltip) {
}
