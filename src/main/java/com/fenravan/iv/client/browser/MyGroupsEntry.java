/*
 * Holds one membership row and normalizes it on construction.
 */
package com.fenravan.iv.client.browser;

/**
 * A group the signed-in Wix member belongs to.
 */
public record MyGroupsEntry(String id, String name, String slug, String imageUrl, boolean isPublic, boolean isOwner) {
    /**
     * Rejects a blank id or slug and strips both. A blank name falls back to the slug, and a null
     * image URL becomes empty.
     */
    public MyGroupsEntry {
        if (id == null || id.isBlank() || slug == null || slug.isBlank()) {
            throw new IllegalArgumentException("invalid_group_membership");
        }
        id = id.strip();
        slug = slug.strip();
        name = name == null || name.isBlank() ? slug : name.strip();
        imageUrl = imageUrl == null ? "" : imageUrl;
    }
}
