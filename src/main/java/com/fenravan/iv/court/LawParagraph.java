/*
 * Describes one numbered law entry with a title, a description and the punishments it permits: a
 * prison range in days, a fine range in amounts, and a death flag. Setters clamp the ranges so
 * minimums are not negative and a maximum set after its minimum is not below it; the range checks
 * then test a proposed sentence against the flag and both bounds. save and load copy every field
 * to and from NBT.
 */
package com.fenravan.iv.court;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A single paragraph in a law book.
 *
 * Each paragraph defines which punishments are permitted under it:
 *   - allowsPrison: off / ranged (min-max days)
 *   - allowsFine: off / ranged (min-max amounts)
 *   - allowsDeath: off / on
 */
public class LawParagraph {

    // ── Fields ───────────────────────────────────────────────────────────
    private UUID paragraphId;
    /**
     * Display number only; identity is paragraphId, which stays fixed when the number changes.
     */
    private int paragraphNumber;        // 1-based display number
    private String title = "";
    private String description = "";

    // Punishment capabilities
    private boolean allowsPrison = true;
    private int minPrisonDays = 1;
    private int maxPrisonDays = 7;

    private boolean allowsFine = true;
    private long minFine = 100;
    private long maxFine = 1000;

    private boolean allowsDeath = false;

    /**
     * Each new paragraph gets a fresh random id, which load replaces with the stored one when
     * present.
     */
    public LawParagraph() {
        this.paragraphId = UUID.randomUUID();
        this.paragraphNumber = 1;
    }

    public LawParagraph(int paragraphNumber, String title, String description) {
        this();
        this.paragraphNumber = paragraphNumber;
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
    }

    // ── Getters ──────────────────────────────────────────────────────────
    public UUID getParagraphId() { return paragraphId; }
    public int getParagraphNumber() { return paragraphNumber; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    public boolean allowsPrison() { return allowsPrison; }
    public int getMinPrisonDays() { return minPrisonDays; }
    public int getMaxPrisonDays() { return maxPrisonDays; }

    public boolean allowsFine() { return allowsFine; }
    public long getMinFine() { return minFine; }
    public long getMaxFine() { return maxFine; }

    public boolean allowsDeath() { return allowsDeath; }

    // ── Setters ──────────────────────────────────────────────────────────
    public void setParagraphNumber(int n) { this.paragraphNumber = n; }
    public void setTitle(String t) { this.title = t != null ? t : ""; }
    public void setDescription(String d) { this.description = d != null ? d : ""; }

    public void setAllowsPrison(boolean b) { this.allowsPrison = b; }
    /**
     * Negative inputs become 0; this does not raise an existing maximum, so setting the minimum
     * above it leaves min greater than max.
     */
    public void setMinPrisonDays(int d) { this.minPrisonDays = Math.max(0, d); }
    /**
     * Clamped against the current minimum, so set the minimum first: with a minimum of 3,
     * setMaxPrisonDays(1) stores 3.
     */
    public void setMaxPrisonDays(int d) { this.maxPrisonDays = Math.max(minPrisonDays, d); }

    public void setAllowsFine(boolean b) { this.allowsFine = b; }
    public void setMinFine(long f) { this.minFine = Math.max(0, f); }
    /**
     * Same clamp as for prison days: with a minimum fine of 250, setMaxFine(100) stores 250.
     */
    public void setMaxFine(long f) { this.maxFine = Math.max(minFine, f); }

    public void setAllowsDeath(boolean b) { this.allowsDeath = b; }

    /**
     * Format label as "§ 5 – Hochverrat".
     */
    public String getFormattedLabel() {
        return "§ " + paragraphNumber + " – " + title;
    }

    /**
     * Returns true if a permitted punishment range allows the given prison duration.
     */
    public boolean isPrisonInRange(int days) {
        if (!allowsPrison) return false;
        // Both bounds are inclusive: with a range of 1 to 5, both 1 and 5 pass while 0 and 6 fail;
        // a disabled prison option fails any value.
        return days >= minPrisonDays && days <= maxPrisonDays;
    }

    /** Same for fines. */
    public boolean isFineInRange(long amount) {
        if (!allowsFine) return false;
        // Inclusive bounds as for prison; a disabled fine option rejects every amount, including
        // 0.
        return amount >= minFine && amount <= maxFine;
    }

    // ── Serialization ────────────────────────────────────────────────────
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", paragraphId);
        tag.putInt("Num", paragraphNumber);
        tag.putString("Title", title);
        tag.putString("Desc", description);
        tag.putBoolean("Prison", allowsPrison);
        tag.putInt("MinPrison", minPrisonDays);
        tag.putInt("MaxPrison", maxPrisonDays);
        tag.putBoolean("Fine", allowsFine);
        tag.putLong("MinFine", minFine);
        tag.putLong("MaxFine", maxFine);
        tag.putBoolean("Death", allowsDeath);
        return tag;
    }

    public static LawParagraph load(CompoundTag tag) {
        LawParagraph p = new LawParagraph();
        // Without a stored id the constructor's random id is kept.
        if (tag.hasUUID("Id")) p.paragraphId = tag.getUUID("Id");
        // Values are assigned directly, bypassing the setter clamps; missing keys read as 0, empty
        // text or false.
        p.paragraphNumber = tag.getInt("Num");
        p.title = tag.getString("Title");
        p.description = tag.getString("Desc");
        p.allowsPrison = tag.getBoolean("Prison");
        p.minPrisonDays = tag.getInt("MinPrison");
        p.maxPrisonDays = tag.getInt("MaxPrison");
        p.allowsFine = tag.getBoolean("Fine");
        p.minFine = tag.getLong("MinFine");
        p.maxFine = tag.getLong("MaxFine");
        p.allowsDeath = tag.getBoolean("Death");
        return p;
    }
}
