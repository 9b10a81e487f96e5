/*
 * Holds one city's law: an enable flag and up to 32 paragraphs kept in insertion order, which
 * lookups scan front to back so the first match wins. Lookups for NPC crimes and player charges
 * return a paragraph only while the book is enabled, while the id, number and per-track lookups
 * ignore the flag. seedDefaults fills an empty book with seven standard paragraphs, and save and
 * load turn the flag and the paragraph list into NBT and back. CityLawBookManager keeps one book
 * per city owner and resolves court cases through findForNpcCrime and findForPlayerCharge.
 */
package com.fenravan.iv.citycourt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The book of laws of a city: an ordered list of paragraphs.
 */
public class CityLawBook {

    /** Maximum number of paragraphs per law book. */
    public static final int MAX_PARAGRAPHS = 32;

    /**
     * Starts false, so a new or seeded book resolves no case paragraph until it is switched on;
     * CityLawBookManager then returns null and CityJusticeEngine uses its built-in crime-type
     * values.
     */
    private boolean enabled = false;
    private final List<CityLawParagraph> paragraphs = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the backing list itself, so additions made through it are not checked against
     * MAX_PARAGRAPHS the way add checks them; view gives a read-only alternative.
     */
    public List<CityLawParagraph> getParagraphs() {
        return paragraphs;
    }

    public int size() {
        return paragraphs.size();
    }

    public boolean isEmpty() {
        return paragraphs.isEmpty();
    }

    // --- Lookup -----------------------------------------------------------------------------

    public CityLawParagraph getById(UUID id) {
        if (id == null) {
            return null;
        }
        // Linear scan; if two paragraphs share an id, the earlier one in list order is returned.
        for (CityLawParagraph p : paragraphs) {
            if (p.getParagraphId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public CityLawParagraph getByNumber(int number) {
        // add does not keep numbers unique, so with duplicates the first in list order wins.
        for (CityLawParagraph p : paragraphs) {
            if (p.getParagraphNumber() == number) {
                return p;
            }
        }
        return null;
    }

    /**
     * Finds the paragraph that is mapped to an NPC crime type.
     * Only applies if the law book is activated and the paragraph
     * is released for NPC cases.
     */
    public CityLawParagraph findForNpcCrime(CityCourtCase.CrimeType crimeType) {
        if (!enabled || crimeType == null) {
            return null;
        }
        // With several NPC paragraphs mapped to the same crime type, the first in list order
        // decides the case, so reordering with sortByNumber can switch which paragraph applies.
        for (CityLawParagraph p : paragraphs) {
            if (p.getScope().appliesToNpc() && crimeType == p.getMappedNpcCrimeType()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Finds the player-side paragraph via charge ID. Only applies if the law
     * book is activated and the paragraph is released for player cases.
     */
    public CityLawParagraph findForPlayerCharge(UUID paragraphId) {
        if (!enabled) {
            return null;
        }
        // A null id falls through getById to null, so an unbound charge resolves to nothing.
        CityLawParagraph p = getById(paragraphId);
        return p != null && p.getScope().appliesToPlayer() ? p : null;
    }

    /** Lists the paragraphs that are effective for one track. */
    public List<CityLawParagraph> getParagraphsFor(boolean playerSide) {
        // Builds a fresh list on each call in book order, so callers may change it without
        // touching the book.
        List<CityLawParagraph> result = new ArrayList<>();
        for (CityLawParagraph p : paragraphs) {
            if (playerSide ? p.getScope().appliesToPlayer() : p.getScope().appliesToNpc()) {
                result.add(p);
            }
        }
        return result;
    }

    // --- Modifications -----------------------------------------------------------------------

    /** @return the inserted paragraph or null if it is null or the limit of 32 is reached. */
    public CityLawParagraph add(CityLawParagraph p) {
        // Callers must check for null, because once 32 paragraphs exist further ones are refused;
        // duplicate ids or numbers are not rejected here.
        if (p == null || paragraphs.size() >= MAX_PARAGRAPHS) {
            return null;
        }
        paragraphs.add(p);
        return p;
    }

    public boolean removeById(UUID id) {
        if (id == null) {
            return false;
        }
        // Removes every paragraph carrying the id and reports whether at least one was removed.
        return paragraphs.removeIf(p -> p.getParagraphId().equals(id));
    }

    /** Next not-used paragraph number (biggest number +1). */
    public int nextFreeNumber() {
        // Starting at 0 makes an empty book yield 1 and keeps numbers at or below zero from
        // counting; gaps are not reused, e.g. numbers 1, 2 and 7 give 8.
        int max = 0;
        for (CityLawParagraph p : paragraphs) {
            if (p.getParagraphNumber() > max) {
                max = p.getParagraphNumber();
            }
        }
        return max + 1;
    }

    /** Sorts the paragraphs ascending by number. */
    public void sortByNumber() {
        // List.sort is stable, so paragraphs with equal numbers keep their relative order.
        paragraphs.sort((a, b) -> Integer.compare(a.getParagraphNumber(), b.getParagraphNumber()));
    }

    // --- Defaults ---------------------------------------------------------------------------

    /**
     * Populates the law book with common default paragraphs.
     * Does nothing if the law book already contains paragraphs.
     */
    public void seedDefaults() {
        // The non-empty check means seeding never overwrites existing paragraphs; seeding also
        // leaves the enabled flag untouched.
        if (!paragraphs.isEmpty()) {
            return;
        }
        // Each NPC default uses the same base conviction chance and severity as
        // CityJusticeEngine's built-in values for its crime type, e.g. theft 0.68 and 3.5.
        add(npcDefault(1, "Sachbesch\u00e4digung",
            "Mutwilliges Zerst\u00f6ren von Bl\u00f6cken und Einrichtungen der Stadt.",
            CityCourtCase.CrimeType.VANDALISM, 1, 2, 0.62f, 2.5));
        add(npcDefault(2, "Diebstahl",
            "Entwenden von G\u00fctern aus Truhen, Lagern oder Gesch\u00e4ften der Stadt.",
            CityCourtCase.CrimeType.THEFT, 1, 3, 0.68f, 3.5));
        add(npcDefault(3, "K\u00f6rperverletzung",
            "T\u00e4tlicher Angriff auf B\u00fcrger oder Bedienstete der Stadt ohne Notwehrlage.",
            CityCourtCase.CrimeType.ASSAULT, 3, 7, 0.74f, 6.5));
        add(npcDefault(4, "Pl\u00fcnderung",
            "Gewaltsames Eindringen in Geb\u00e4ude und Ausr\u00e4umen ihres Inhalts.",
            CityCourtCase.CrimeType.LOOTING, 2, 5, 0.78f, 5.5));

        // Player-only paragraphs without an NPC crime mapping.
        CityLawParagraph robbery = new CityLawParagraph(5, "Bank\u00fcberfall",
            "Bedrohung eines Bankangestellten zur Erzwingung einer Auszahlung.");
        robbery.setScope(CityLawScope.PLAYER_ONLY);
        robbery.setProcedureMode(ProcedureMode.SUMMARY_ALLOWED);
        // Severity 6 or more adds a grave-offence factor in CityJusticeEngine of (severity - 5) ×
        // 0.3, here 0.9; assault at 6.5 adds 0.45 and murder at 10 adds 1.5.
        robbery.setSeverity(8.0);
        CityPenalty robberyPenalty = robbery.getPenalty();
        robberyPenalty.setMode(CityPenalty.PenaltyMode.RANGE);
        robberyPenalty.setAllowsPrison(true);
        robberyPenalty.setMinPrisonDays(3);
        robberyPenalty.setMaxPrisonDays(10);
        robberyPenalty.setAllowsFine(true);
        robberyPenalty.setMinFine(5_000);
        robberyPenalty.setMaxFine(50_000);
        robberyPenalty.setBaseConvictionChance(0.80f);
        add(robbery);

        CityLawParagraph trespass = new CityLawParagraph(6, "Hausfriedensbruch",
            "Betreten fremder Grundst\u00fccke der Stadt ohne Erlaubnis des Inhabers.");
        trespass.setScope(CityLawScope.PLAYER_ONLY);
        trespass.setProcedureMode(ProcedureMode.SUMMARY_ALLOWED);
        trespass.setSeverity(2.0);
        CityPenalty trespassPenalty = trespass.getPenalty();
        trespassPenalty.setMode(CityPenalty.PenaltyMode.RANGE);
        trespassPenalty.setAllowsPrison(false);
        trespassPenalty.setAllowsFine(true);
        trespassPenalty.setMinFine(100);
        trespassPenalty.setMaxFine(1_000);
        trespassPenalty.setBaseConvictionChance(0.70f);
        add(trespass);

        CityLawParagraph murder = new CityLawParagraph(7, "Mord an B\u00fcrgern",
            "T\u00f6tung eines Einwohners oder Bediensteten der Stadt.");
        murder.setScope(CityLawScope.PLAYER_ONLY);
        murder.setProcedureMode(ProcedureMode.TRIAL_REQUIRED);
        murder.setOwnerConfirmsVerdict(true);
        murder.setSeverity(10.0);
        CityPenalty murderPenalty = murder.getPenalty();
        murderPenalty.setMode(CityPenalty.PenaltyMode.RANGE);
        murderPenalty.setAllowsPrison(true);
        murderPenalty.setMinPrisonDays(14);
        murderPenalty.setMaxPrisonDays(30);
        // CityJusticeEngine sentences death only when the penalty allows it and the severity
        // position reaches 0.67, so a guilty murder verdict below that position carries no death
        // sentence.
        murderPenalty.setAllowsDeath(true);
        murderPenalty.setBaseConvictionChance(0.85f);
        add(murder);
    }

    private static CityLawParagraph npcDefault(int number, String title, String description,
                                               CityCourtCase.CrimeType crimeType,
                                               int minDays, int maxDays,
                                               float baseConviction, double severity) {
        // NPC defaults apply to both tracks, carry the crime-type link that findForNpcCrime
        // matches on, and allow prison only, with no fine or death.
        CityLawParagraph p = new CityLawParagraph(number, title, description);
        p.setScope(CityLawScope.BOTH);
        p.setMappedNpcCrimeType(crimeType);
        p.setProcedureMode(ProcedureMode.TRIAL_REQUIRED);
        p.setSeverity(severity);
        CityPenalty penalty = p.getPenalty();
        penalty.setMode(CityPenalty.PenaltyMode.RANGE);
        penalty.setAllowsPrison(true);
        penalty.setMinPrisonDays(minDays);
        penalty.setMaxPrisonDays(maxDays);
        penalty.setAllowsFine(false);
        penalty.setAllowsDeath(false);
        penalty.setBaseConvictionChance(baseConviction);
        return p;
    }

    // --- Persistence ---------------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Paragraphs are written in list order, so load restores the order that first-match
        // lookups depend on.
        tag.putBoolean("Enabled", enabled);
        ListTag list = new ListTag();
        for (CityLawParagraph p : paragraphs) {
            list.add(p.save());
        }
        tag.put("Paragraphs", list);
        return tag;
    }

    public static CityLawBook load(CompoundTag tag) {
        CityLawBook book = new CityLawBook();
        if (tag == null) {
            return book;
        }
        // A missing Enabled key reads as false, leaving the loaded book disabled.
        book.enabled = tag.getBoolean("Enabled");
        if (tag.contains("Paragraphs")) {
            // Type 10 is the NBT compound tag id, so only compound entries are read.
            ListTag list = tag.getList("Paragraphs", 10);
            // Entries beyond 32 are dropped, matching the cap that add enforces.
            for (int i = 0; i < list.size() && book.paragraphs.size() < MAX_PARAGRAPHS; i++) {
                book.paragraphs.add(CityLawParagraph.load(list.getCompound(i)));
            }
        }
        return book;
    }

    /** Read-only view of the paragraphs. */
    public List<CityLawParagraph> view() {
        // The wrapper reflects later changes to the book but rejects writes made through it.
        return Collections.unmodifiableList(paragraphs);
    }
}
