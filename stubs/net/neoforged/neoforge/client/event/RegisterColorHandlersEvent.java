// Stand-in for NeoForge's RegisterColorHandlersEvent: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class Block extends RegisterColorHandlersEvent {
        /**
         * Ignored here; NeoForge registers the color handler.
         */
        public void register(BlockColor blockColor, net.minecraft.world.level.block.Block... blocks) {
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        public void register(ItemColor itemColor, ItemLike... items) {
        }
    }
}
