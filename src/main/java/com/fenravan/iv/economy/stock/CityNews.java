/*
 * Immutable news item with an id, title, content, image id and timestamp. toNBT writes each
 * component under a key named after it, and fromNBT reads the same keys back into a new record.
 */
package com.fenravan.iv.economy.stock;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record CityNews(UUID id, String title, String content, String imageId, long timestamp) {

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("title", title);
        tag.putString("content", content);
        tag.putString("imageId", imageId);
        tag.putLong("timestamp", timestamp);
        return tag;
    }

    public static CityNews fromNBT(CompoundTag tag) {
        return new CityNews(
                tag.getUUID("id"),
                tag.getString("title"),
                tag.getString("content"),
                tag.getString("imageId"),
                tag.getLong("timestamp")
        );
    }
}
