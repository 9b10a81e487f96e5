/*
 * Holds the mod id and the harvest_logs block tag key in that namespace.
 */
package com.fenravan.iv.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class IVTags {
    public static final String MODID = "intelligentvillagers";
    /**
     * The key only names the tag; its blocks come from tag data at that path.
     */
    public static final TagKey<Block> HARVEST_LOGS = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath(MODID, "harvest_logs")
    );


}
