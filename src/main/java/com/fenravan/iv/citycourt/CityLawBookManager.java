package com.fenravan.iv.citycourt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * Persistent store of the city law books of all cities (SavedData),
 * keyed by city owner UUID.
 */
public class CityLawBookManager extends SavedData {

    private static final String DATA_NAME = "iv_city_lawbooks";

    private final Map<UUID, CityLawBook> books = new HashMap<>();

    public static CityLawBookManager get(ServerLevel level) {
        // Data is always stored in the overworld, so every dimension shares one set of law books.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(CityLawBookManager::new, CityLawBookManager::load),
            DATA_NAME
        );
    }

    // --- Access ----------------------------------------------------------------------

    /** @return the book of the city or null if none exists. */
    public CityLawBook getBook(UUID cityOwnerUUID) {
        if (cityOwnerUUID == null) {
            return null;
        }
        return books.get(cityOwnerUUID);
    }

    /** @return the book of the city, creating an empty one on first call. */
    public CityLawBook getOrCreateBook(UUID cityOwnerUUID) {
        if (cityOwnerUUID == null) {
            // Null owners get no book, and nothing is created or marked dirty for them.
            return null;
        }
        CityLawBook book = books.get(cityOwnerUUID);
        if (book == null) {
            book = new CityLawBook();
            books.put(cityOwnerUUID, book);
            // The new empty book is marked dirty so it is persisted even before any change is
            // made.
            setDirty();
        }
        return book;
    }

    public boolean hasBook(UUID cityOwnerUUID) {
        return cityOwnerUUID != null && books.containsKey(cityOwnerUUID);
    }

    /** Removes the law book of a city. */
    public void removeBook(UUID cityOwnerUUID) {
        // Dirty is set only when something was actually removed.
        if (cityOwnerUUID != null && books.remove(cityOwnerUUID) != null) {
            setDirty();
        }
    }

    /** Read-only view of all law books (city owner-UUID → book). */
    public Map<UUID, CityLawBook> view() {
        return Collections.unmodifiableMap(books);
    }

    // --- Resolving cases to paragraphs -----------------------------------------------------

    /**
     * Matches an NPC crime to the paragraph of the city. {@code null}
     * if the city has no law book or no enabled paragraph is
     * released for NPC cases and linked to the crime type.
     */
    public CityLawParagraph resolveNpcParagraph(UUID cityOwnerUUID, CityCourtCase.CrimeType crimeType) {
        CityLawBook book = getBook(cityOwnerUUID);
        return book != null ? book.findForNpcCrime(crimeType) : null;
    }

    /**
     * Returns the paragraph selected for a player charge. {@code null}
     * if the city has no law book or the paragraph is not in the current book
     * or not released for player cases.
     */
    public CityLawParagraph resolvePlayerParagraph(UUID cityOwnerUUID, UUID paragraphId) {
        CityLawBook book = getBook(cityOwnerUUID);
        return book != null ? book.findForPlayerCharge(paragraphId) : null;
    }

    /**
     * Matches a case to its paragraph: The bound paragraph ID (player charge)
     * takes precedence; otherwise the city's book is searched by crime type.
     *
     * @param fallbackCityOwner used when the case has no {@code cityOwnerUUID}.
     * @return Paragraph or null → penalty falls back to {@link CityCourtCase.CrimeType} standard values.
     */
    public CityLawParagraph resolveForCase(CityCourtCase courtCase, UUID fallbackCityOwner) {
        if (courtCase == null) {
            return null;
        }
        UUID owner = courtCase.getCityOwnerUUID() != null ? courtCase.getCityOwnerUUID() : fallbackCityOwner;
        if (owner == null) {
            return null;
        }
        // An explicit paragraph ID that no longer resolves falls through to the crime-type lookup
        // instead of failing. This covers a removed paragraph or one that became NPC-only.
        if (courtCase.getParagraphId() != null) {
            CityLawParagraph explicit = resolvePlayerParagraph(owner, courtCase.getParagraphId());
            if (explicit != null) {
                return explicit;
            }
        }
        return resolveNpcParagraph(owner, courtCase.getCrimeType());
    }

    // --- Persistence ------------------------------------------------------------------------

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CityLawBook> entry : books.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("Owner", entry.getKey());
            entryTag.put("Book", entry.getValue().save());
            list.add(entryTag);
        }
        tag.put("Books", list);
        return tag;
    }

    public static CityLawBookManager load(CompoundTag tag, HolderLookup.Provider registries) {
        CityLawBookManager manager = new CityLawBookManager();
        if (tag == null || !tag.contains("Books")) {
            return manager;
        }
        ListTag list = tag.getList("Books", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.getCompound(i);
            // Entries without an owner UUID are skipped, because a book cannot be keyed without
            // one.
            if (entryTag.hasUUID("Owner")) {
                manager.books.put(entryTag.getUUID("Owner"), CityLawBook.load(entryTag.getCompound("Book")));
            }
        }
        return manager;
    }
}
