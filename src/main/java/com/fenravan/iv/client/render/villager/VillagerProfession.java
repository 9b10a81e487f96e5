/*
 * Enumerates the villager roles the renderer knows, each carrying a display name and a colour
 * value and delegating its animation list to VillagerAnimationType. getTexture borrows a vanilla
 * Minecraft villager skin for each role. Most roles map to a path in the profession folder, while
 * CITIZEN and MERCHANT use whole-entity texture paths. getFallbackTexture returns the same
 * librarian path for every role.
 */
package com.fenravan.iv.client.render.villager;

import net.minecraft.resources.ResourceLocation;

public enum VillagerProfession {
    // Workers
    LUMBERJACK("lumberjack", "Holzfäller", 0x8B4513),
    FARMER("farmer", "Bauer", 0xD2B48C),
    MINER("miner", "Bergmann", 0x4A4A4A),
    RANCHER("rancher", "Hirte", 0xA0522D),
    BUILDER("builder", "Baumeister", 0x808080),
    AUTOSORTER("autosorter", "Sortierer", 0x4169E1),
    TRANSPORTER("transporter", "Transporter", 0x8B7355),

    // Soldiers
    SOLDIER_MELEE("soldier", "Krieger", 0xC41E3A),
    /**
     * The two ranged soldiers share the fletcher texture but have separate animation sequences.
     */
    SOLDIER_ARCHER("archer", "Bogenschütze", 0x228B22),
    SOLDIER_CROSSBOW("crossbow", "Armbrustschütze", 0x1C1C7F),

    // NPCs
    CITIZEN("citizen", "Bürger", 0x90EE90),
    PIRATE("pirate", "Pirat", 0x2F4F4F),
    MERCHANT("country_seller", "Händler", 0xDC143C);

    private final String textureName;
    private final String displayName;
    private final int primaryColor;

    VillagerProfession(String textureName, String displayName, int primaryColor) {
        this.textureName = textureName;
        this.displayName = displayName;
        this.primaryColor = primaryColor;
    }

    /**
     * Get the texture for this profession - maps to Minecraft's vanilla VillagerProfession textures
     */
    public ResourceLocation getTexture() {
        // Map our custom professions to vanilla Minecraft profession textures
        String vanillaTextureName = switch (this) {
            // Only the name part is chosen here; the folder and extension are added below.
            case LUMBERJACK -> "weaponsmith";
            case FARMER -> "farmer";
            case MINER -> "toolsmith";
            case RANCHER -> "shepherd";
            case BUILDER -> "mason";
            // AUTOSORTER and TRANSPORTER look identical, since both resolve to the cartographer
            // skin.
            case AUTOSORTER, TRANSPORTER -> "cartographer";
            case SOLDIER_MELEE -> "armorer";
            case SOLDIER_ARCHER, SOLDIER_CROSSBOW -> "fletcher";
            case CITIZEN -> "villager";
            case PIRATE -> "butcher";
            case MERCHANT -> "wandering_trader";
            default -> "villager";
        };

        String path = switch (this) {
            // CITIZEN and MERCHANT ignore the name chosen above and use full paths that sit
            // outside the profession folder.
            case CITIZEN -> "textures/entity/villager/villager.png";
            case MERCHANT -> "textures/entity/wandering_trader.png";
            // For BUILDER this yields textures/entity/villager/profession/mason.png.
            default -> "textures/entity/villager/profession/" + vanillaTextureName + ".png";
        };
        // Every texture is looked up in the minecraft namespace rather than in the mod's own.
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    /**
     * Get a fallback texture if primary fails
     */
    public ResourceLocation getFallbackTexture() {
        return ResourceLocation.fromNamespaceAndPath("minecraft",
            "textures/entity/villager/profession/librarian.png");
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    /**
     * Get the animation sequence for this profession
     */
    public VillagerAnimationType[] getJobAnimations() {
        // Delegates to the static mapping, which builds a new array on every call.
        return VillagerAnimationType.getJobAnimations(this);
    }
}
