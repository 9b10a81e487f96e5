/*
 * Supplies the cable model's geometry under ID, read from a model's JSON through the single
 * INSTANCE. read ignores the JSON and returns an empty Geometry. At bake time, Geometry takes the
 * model's "cable" texture or the fallback, plus the block-light flag, and builds a CableBakedModel
 * that creates all shape from blockstate connections.
 */
package com.fenravan.iv.client.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.function.Function;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

/**
 * Geometry loader for the cable model; bakes into a {@link CableBakedModel} using the "cable"
 * texture, or the default cable texture when the model does not define one.
 */
public class CableModelLoader implements IGeometryLoader<CableModelLoader.Geometry> {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cable");
    public static final CableModelLoader INSTANCE = new CableModelLoader();
    private static final String TEXTURE_KEY = "cable";
    private static final ResourceLocation FALLBACK_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "block/electrical_cable");

    /**
     * A private constructor leaves INSTANCE as the only instance.
     */
    private CableModelLoader() {
    }

    @Override
    public Geometry read(JsonObject json, JsonDeserializationContext context) {
        // No JSON field is read, because all shape comes from the blockstate.
        return new Geometry();
    }

    /** Carries no geometry; every baked strand is generated from the blockstate connections. */
    public static final class Geometry implements IUnbakedGeometry<Geometry> {
        @Override
        public BakedModel bake(IGeometryBakingContext context, ModelBaker baker,
                               Function<Material, TextureAtlasSprite> spriteGetter,
                               ModelState modelState, ItemOverrides overrides) {
            // Models that define no "cable" texture fall back to the electrical cable texture on
            // the block atlas.
            Material material = context.hasMaterial(TEXTURE_KEY)
                    ? context.getMaterial(TEXTURE_KEY)
                    : new Material(InventoryMenu.BLOCK_ATLAS, FALLBACK_TEXTURE);
            // The block-light flag becomes the model's shade setting for every quad.
            return new CableBakedModel(spriteGetter.apply(material), context.useBlockLight());
        }
    }
}
