/*
 * Holds an on/off flag and an insertion-ordered list of law paragraphs, with lookup by id or by
 * display number, a capped add, removal by id, and NBT save and load of both. add does not keep
 * paragraph numbers unique; nextFreeNumber computes one above the current highest so callers can
 * number new entries. seedDefaults fills an empty book with five preset paragraphs through add.
 */
package com.fenravan.iv.court;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A law book: an ordered collection of law paragraphs, capped at MAX_PARAGRAPHS.
 */
public class LawBook {

    /**
     * add refuses new entries once the list holds this many.
     */
    public static final int MAX_PARAGRAPHS = 32;

    /**
     * A new book starts disabled; load restores the stored flag, reading false when the key is
     * absent.
     */
    private boolean enabled = false;
    private final List<LawParagraph> paragraphs = new ArrayList<>();

    public LawBook() {}

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Returns the backing list itself, so changes made through it change the book directly.
     */
    public List<LawParagraph> getParagraphs() { return paragraphs; }

    public int size() { return paragraphs.size(); }

    public LawParagraph getById(UUID id) {
        if (id == null) return null;
        for (LawParagraph p : paragraphs) {
            if (p.getParagraphId().equals(id)) return p;
        }
        return null;
    }

    /**
     * Returns the first paragraph in list order with this number, or null; later paragraphs
     * sharing the number are not reached.
     */
    public LawParagraph getByNumber(int number) {
        for (LawParagraph p : paragraphs) {
            if (p.getParagraphNumber() == number) return p;
        }
        return null;
    }

    public LawParagraph add(LawParagraph p) {
        if (p == null) return null;
        // At the cap this returns null and leaves the list untouched, so a null result means
        // nothing was added.
        if (paragraphs.size() >= MAX_PARAGRAPHS) return null;
        paragraphs.add(p);
        return p;
    }

    public boolean removeById(UUID id) {
        if (id == null) return false;
        // Removes every paragraph with that id and reports whether any was removed.
        return paragraphs.removeIf(p -> p.getParagraphId().equals(id));
    }

    /** Find the next free paragraph number (max + 1, or 1 if empty). */
    public int nextFreeNumber() {
        int max = 0;
        for (LawParagraph p : paragraphs) {
            if (p.getParagraphNumber() > max) max = p.getParagraphNumber();
        }
        // Example: numbers 1, 2 and 5 give 6, since gaps are not reused; an empty book gives 1.
        return max + 1;
    }

    /**
     * Seed a default set of paragraphs if the book is empty.
     */
    public void seedDefaults() {
        // A book holding even one paragraph skips seeding entirely, so an existing book is left as
        // it is.
        if (!paragraphs.isEmpty()) return;
        LawParagraph p1 = new LawParagraph(1, "Diebstahl",
                "Wer einem anderen Mitglied oder Verbündeten Ressourcen, Werkzeuge oder Geld entwendet.");
        p1.setAllowsPrison(true); p1.setMinPrisonDays(1); p1.setMaxPrisonDays(5);
        p1.setAllowsFine(true); p1.setMinFine(100); p1.setMaxFine(2000);
        p1.setAllowsDeath(false);
        add(p1);

        LawParagraph p2 = new LawParagraph(2, "Betrug",
                "Vorsätzliche Täuschung zum Nachteil eines Mitglieds (z.B. falsche Jobs, manipulierte Verträge).");
        p2.setAllowsPrison(true); p2.setMinPrisonDays(2); p2.setMaxPrisonDays(10);
        p2.setAllowsFine(true); p2.setMinFine(250); p2.setMaxFine(5000);
        p2.setAllowsDeath(false);
        add(p2);

        LawParagraph p3 = new LawParagraph(3, "Vertragsbruch",
                "Nichterfüllung vereinbarter Job-Leistungen oder schriftlicher Vereinbarungen.");
        // The minimum is set to 0 before the maximum because the maximum setter clamps against the
        // current minimum.
        p3.setAllowsPrison(true); p3.setMinPrisonDays(0); p3.setMaxPrisonDays(3);
        p3.setAllowsFine(true); p3.setMinFine(50); p3.setMaxFine(1500);
        p3.setAllowsDeath(false);
        add(p3);

        LawParagraph p4 = new LawParagraph(4, "Körperverletzung",
                "Tätliche Angriffe auf Mitglieder der Allianz oder ihrer Bürger ohne Notwehrlage.");
        p4.setAllowsPrison(true); p4.setMinPrisonDays(3); p4.setMaxPrisonDays(14);
        p4.setAllowsFine(true); p4.setMinFine(200); p4.setMaxFine(3000);
        p4.setAllowsDeath(false);
        add(p4);

        LawParagraph p5 = new LawParagraph(5, "Hochverrat",
                "Weitergabe von Militär- oder Ratsinformationen an Feinde, Sabotage strategischer Güter.");
        p5.setAllowsPrison(true); p5.setMinPrisonDays(7); p5.setMaxPrisonDays(30);
        p5.setAllowsFine(true); p5.setMinFine(1000); p5.setMaxFine(20000);
        p5.setAllowsDeath(true);
        add(p5);
    }

    // ── Persistence ──────────────────────────────────────────────────────

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Enabled", enabled);
        ListTag list = new ListTag();
        for (LawParagraph p : paragraphs) list.add(p.save());
        tag.put("Paragraphs", list);
        return tag;
    }

    public static LawBook load(CompoundTag tag) {
        LawBook book = new LawBook();
        if (tag == null) return book;
        book.enabled = tag.getBoolean("Enabled");
        if (tag.contains("Paragraphs")) {
            // Entries are read as compound tags; each is rebuilt through LawParagraph.load and
            // appended in stored order.
            ListTag list = tag.getList("Paragraphs", 10);
            for (int i = 0; i < list.size(); i++) {
                book.paragraphs.add(LawParagraph.load(list.getCompound(i)));
            }
        }
        return book;
    }
}
