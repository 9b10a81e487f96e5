package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ui.VrrwUiKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

public class TutorialScreen extends Screen {

    private List<ContentLine> getHeroMansionContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.6"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.8"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.9"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.10"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.12"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.14"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero_mansion.15"), false, true));
        return c;
    }

    private List<ContentLine> getMilitaryTerminalContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.9"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.11"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.12"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_terminal.15"), true));
        return c;
    }

    private List<ContentLine> getWeaponsArmoryContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.5"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.8"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.10"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.weapons_armory.11"), false, true));
        return c;
    }

    private List<ContentLine> getTaxOfficeContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.7"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.10"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.12"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.14"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.16"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.17"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.tax_office.19"), false, true));
        return c;
    }

    private List<ContentLine> getHackblockContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.6"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.7"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.11"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.13"), true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.15"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.16"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.hackblock.18"), true));
        return c;
    }

    private List<ContentLine> getGladiatorGateContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.6"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.7"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.8"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.10"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.11"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.13"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.14"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.15"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.gladiator_gate.17"), false, true));
        return c;
    }

    private List<ContentLine> getPortraitContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.2"), false, true));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.4"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.5"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.6"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.7"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.13"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.14"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.16"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.18"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.19"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.20"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.portrait.21"), 1));
        return c;
    }

    private List<ContentLine> getDecorationFurnitureContent() {
        List<ContentLine> c = new ArrayList<>();
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.4"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.5"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.6"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.7"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.13"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.15"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.16"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.17"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.18"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.19"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.20"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.21"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.23"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.24"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.25"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.27"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.28"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.29"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.30"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.31"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.32"), 1));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.34"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.35"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.36"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.37"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.38"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.39"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.40"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.41"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.decoration_furniture.42"), true));
        return c;
    }

    // Inner classes
    private static class Chapter {
        final String name;
        final String icon; // Icon character/text
        final List<SubChapter> subChapters = new ArrayList<>();
        boolean isExpanded = false;

        Chapter(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }

        void addSubChapter(SubChapter sub) {
            subChapters.add(sub);
        }
    }

    private static class SubChapter {
        final String name;
        final List<ContentLine> content;
        boolean isRecipePage = false;
        String recipeCategoryKey = null;

        SubChapter(String name, List<ContentLine> content) {
            this.name = name;
            this.content = content;
        }

        SubChapter(String name, List<ContentLine> content, boolean isRecipePage, String categoryKey) {
            this.name = name;
            this.content = content;
            this.isRecipePage = isRecipePage;
            this.recipeCategoryKey = categoryKey;
        }
    }

    private static class ContentLine {
        final String text;
        final boolean isHeader;
        final boolean isHighlight;
        final boolean isBullet;
        final int indent;

        ContentLine(String text) {
            this(text, false, false, false, 0);
        }

        ContentLine(String text, boolean isBullet) {
            this(text, false, false, isBullet, 0);
        }

        ContentLine(String text, int indent) {
            this(text, false, false, false, indent);
        }

        ContentLine(String text, boolean isHeader, boolean isHighlight) {
            this(text, isHeader, isHighlight, false, 0);
        }

        ContentLine(String text, boolean isHeader, boolean isHighlight, boolean isBullet, int indent) {
            this.text = text;
            this.isHeader = isHeader;
            this.isHighlight = isHighlight;
            this.isBullet = isBullet;
            this.indent = indent;
        }
    }

    private static class SearchResult {
        final Chapter chapter;
        final SubChapter subChapter;
        final String previewText;

        SearchResult(Chapter chapter, SubChapter subChapter, String previewText) {
            this.chapter = chapter;
            this.subChapter = subChapter;
            this.previewText = previewText;
        }
    }

    // Parsed recipe data
    private static class ParsedRecipe {
        String resultItemId;
        String displayName;
        ItemStack resultStack;
        int resultCount;
        String type;
        String[] pattern;
        Map<Character, ItemStack> keyMap;
        List<ItemStack> ingredients;
        String category;
    }

    private static class ClickableRegion {
        final int x, y, width, height;
        final String targetItemId;

        ClickableRegion(int x, int y, int width, int height, String targetItemId) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.targetItemId = targetItemId;
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        VrrwUiKit.drawBackdrop(graphics, this.width, this.height);
    }
}
