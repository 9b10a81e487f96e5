/*
 * Holds one CompoundTag under the key "DiseaseData" as game saved data. setDiseaseData marks the
 * data dirty so the game writes it on its next save, and factory supplies the constructor and
 * loader.
 */
package com.fenravan.iv.disease;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public class DiseaseSavedData extends SavedData {
    private CompoundTag diseaseData = new CompoundTag();

    public static DiseaseSavedData load(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider registries) {
        DiseaseSavedData data = new DiseaseSavedData();
        // A missing key leaves the empty tag created at construction.
        if (tag.contains("DiseaseData")) {
            data.diseaseData = tag.getCompound("DiseaseData");
        }
        return data;
    }

    @NotNull
    @Override
    public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("DiseaseData", diseaseData);
        return tag;
    }

    /**
     * The held tag is returned directly, so edits made through it are not marked dirty.
     */
    public net.minecraft.nbt.CompoundTag getDiseaseData() {
        return diseaseData;
    }

    public void setDiseaseData(net.minecraft.nbt.CompoundTag data) {
        this.diseaseData = data;
        this.setDirty();
    }

    public static SavedData.Factory<DiseaseSavedData> factory() {
        return new SavedData.Factory<>(
            DiseaseSavedData::new,
            DiseaseSavedData::load,
            null
        );
    }
}
