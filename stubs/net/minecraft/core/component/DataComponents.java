// Stand-in for Minecraft's DataComponents: only what this mod calls; the game itself is not served here.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;

/**
 * These types are never registered and carry no codecs here, unlike Minecraft's, which are
 * registered in a built-in registry with codecs.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("potion_contents");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = new DataComponentType<>("block_entity_data");
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>("bundle_contents");
    public static final DataComponentType<JukeboxPlayable> JUKEBOX_PLAYABLE = new DataComponentType<>("jukebox_playable");

    private DataComponents() {}
}
