/*
 * Holds the rendering parameters of one architecture structure block: the structure type, a
 * material and an infill texture location, a Y rotation, a scale and a tint colour. Each setter
 * calls setChanged so that the change is saved. saveAdditional feeds both the NBT save and the
 * client update tag, and handleUpdateTag reads that tag back through loadAdditional, so server and
 * client share one format. Loading falls back to defaults or keeps current values where keys are
 * missing or unknown.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.ArchitectureStructureType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * BlockEntity für Architektur-Strukturen.
 * Speichert Strukturtyp, Material-Textur, Infill-Textur, Rotation, Skalierung und Farbe.
 */
public class ArchitectureStructureBlockEntity extends BlockEntity {

    /**
     * This is the type used until a saved or synced tag names another.
     */
    private ArchitectureStructureType structureType = ArchitectureStructureType.COLUMN_THIN;

    // Material-Textur (Vanilla Block Textur)
    private ResourceLocation materialTexture = ResourceLocation.withDefaultNamespace("block/oak_planks");

    // Infill-Textur (für halbtransparente Flächen wie Fachwerk)
    private ResourceLocation infillTexture = ResourceLocation.withDefaultNamespace("block/white_terracotta");

    // Rotation in Grad (Y-Achse)
    private float rotationY = 0f;

    // Skalierung (1.0 = Standard)
    private float scale = 1.0f;

    // Tint-Farbe (0xFFFFFF = keine Farbveränderung)
    private int color = 0xFFFFFF;

    public ArchitectureStructureBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARCHITECTURE_STRUCTURE.get(), pos, state);
    }

    // ── Getters / Setters ─────────────────────────────────────────────────────

    public ArchitectureStructureType getStructureType() { return structureType; }
    public void setStructureType(ArchitectureStructureType type) {
        this.structureType = type;
        setChanged();
    }

    public ResourceLocation getMaterialTexture() { return materialTexture; }
    public void setMaterialTexture(ResourceLocation texture) {
        this.materialTexture = texture;
        setChanged();
    }
    public void setMaterialTexture(String texturePath) {
        // A bare path resolves in the minecraft namespace, so "block/stone" becomes
        // "minecraft:block/stone".
        this.materialTexture = ResourceLocation.withDefaultNamespace(texturePath);
        setChanged();
    }

    public ResourceLocation getInfillTexture() { return infillTexture; }
    public void setInfillTexture(ResourceLocation texture) {
        this.infillTexture = texture;
        setChanged();
    }
    public void setInfillTexture(String texturePath) {
        // A bare path resolves in the minecraft namespace, just as in setMaterialTexture.
        this.infillTexture = ResourceLocation.withDefaultNamespace(texturePath);
        setChanged();
    }

    public float getRotationY() { return rotationY; }
    /**
     * The value is stored as given in degrees, without clamping or wrapping to 0–360.
     */
    public void setRotationY(float rotation) {
        this.rotationY = rotation;
        setChanged();
    }

    public float getScale() { return scale; }
    /**
     * Any float is accepted here, including zero or negative values.
     */
    public void setScale(float scale) {
        this.scale = scale;
        setChanged();
    }

    public int getColor() { return color; }
    /**
     * The colour is a packed 0xRRGGBB value; 0xFFFFFF leaves the texture colours unchanged.
     */
    public void setColor(int color) {
        this.color = color;
        setChanged();
    }

    // ── Network Sync ──────────────────────────────────────────────────────────

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The sync tag carries every field that saveAdditional writes, so a client can render the
        // structure from it alone.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The client copy is overwritten through the same loadAdditional path used for saved data.
        loadAdditional(tag, registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ── NBT ───────────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The type is stored by its serialized name and each texture as a "namespace:path" string.
        tag.putString("structureType", structureType.getSerializedName());
        tag.putString("materialTexture", materialTexture.toString());
        tag.putString("infillTexture", infillTexture.toString());
        tag.putFloat("rotationY", rotationY);
        tag.putFloat("scale", scale);
        tag.putInt("color", color);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // An unknown type name leaves the current structure type unchanged instead of failing.
        if (tag.contains("structureType")) {
            String typeName = tag.getString("structureType");
            for (ArchitectureStructureType type : ArchitectureStructureType.values()) {
                if (type.getSerializedName().equals(typeName)) {
                    this.structureType = type;
                    break;
                }
            }
        }
        if (tag.contains("materialTexture")) {
            // This parses the "namespace:path" form that saveAdditional wrote, so the namespace
            // survives the round trip.
            this.materialTexture = ResourceLocation.parse(tag.getString("materialTexture"));
        }
        if (tag.contains("infillTexture")) {
            this.infillTexture = ResourceLocation.parse(tag.getString("infillTexture"));
        }
        // A missing rotation reads as 0, which is also its default; scale and colour need explicit
        // fallbacks because a missing key would read as 0, meaning a zero scale or a black tint.
        this.rotationY = tag.getFloat("rotationY");
        this.scale = tag.contains("scale") ? tag.getFloat("scale") : 1.0f;
        this.color = tag.contains("color") ? tag.getInt("color") : 0xFFFFFF;
    }
}
