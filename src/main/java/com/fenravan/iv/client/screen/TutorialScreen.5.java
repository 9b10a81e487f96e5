package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * Intelligent Villagers – Tutorial / Wiki Screen
 *
 * Left sidebar with collapsible chapter tree, right content panel,
 * plus a crafting recipe book with clickable item links.
 */
public class TutorialScreen extends Screen {

    private final List<Chapter> chapters = new ArrayList<>();
    private Chapter selectedChapter = null;
    private SubChapter selectedSubChapter = null;
    private int contentScrollOffset = 0;
    private int maxContentScroll = 0;
    private final Map<String, List<ParsedRecipe>> recipesByCategory = new LinkedHashMap<>();
    private final Map<String, ParsedRecipe> recipesByItemId = new HashMap<>();
    private ParsedRecipe selectedRecipe = null;

    // ─── Data Classes ────────────────────────────────────────────────────────

    /** A sub-chapter in the sidebar */
    private static class SubChapter {
        final String name;
        final List<ContentLine> content;
        boolean isRecipePage = false;
        String recipeCategoryKey = null;

        SubChapter(String name, List<ContentLine> content) {
            this.name = name; this.content = content;
        }

        SubChapter(String name, List<ContentLine> content, boolean isRecipePage, String recipeCategoryKey) {
            this.name = name; this.content = content;
            this.isRecipePage = isRecipePage; this.recipeCategoryKey = recipeCategoryKey;
        }
    }

    /** A chapter in the sidebar */
    private static class Chapter {
        final String name;
        final String icon;
        final List<SubChapter> subChapters = new ArrayList<>();
        boolean isExpanded = false;

        Chapter(String name, String icon) {
            this.name = name; this.icon = icon;
        }

        void addSubChapter(SubChapter sub) { subChapters.add(sub); }
    }

    /** A parsed crafting recipe for the recipe book */
    private static class ParsedRecipe {
        String resultItemId;
        String displayName;
        ItemStack resultStack;
        int resultCount;
        String type;          // "shaped" or "shapeless"
        String[] pattern;     // shaped only: pattern rows
        Map<Character, ItemStack> keyMap;  // shaped only: key → item
        List<ItemStack> ingredients; // shapeless only
        String category;      // category key
    }

    /** A clickable item-link region on screen */
    private static class ClickableRegion {
        final int x, y, width, height;
        final String targetItemId;
        ClickableRegion(int x, int y, int w, int h, String targetItemId) {
            this.x = x; this.y = y; this.width = w; this.height = h;
            this.targetItemId = targetItemId;
        }
    }

    // ─── Navigation Helpers ──────────────────────────────────────────────────

    /** Navigate sidebar to a specific sub-chapter */
    private void navigateToSubChapter(Chapter chapter, SubChapter sub) {
        for (Chapter c : chapters) c.isExpanded = false;
        chapter.isExpanded = true;
        selectedChapter = chapter;
        selectedSubChapter = sub;
        contentScrollOffset = 0;
        calculateMaxScroll();
    }

    /** Navigate to the recipe page that contains a target item */
    private void navigateToRecipe(String targetItemId) {
        ParsedRecipe recipe = recipesByItemId.get(targetItemId);
        if (recipe == null) {
            for (var entry : recipesByItemId.entrySet()) {
                if (entry.getKey().contains(targetItemId) || targetItemId.contains(entry.getKey())) {
                    recipe = entry.getValue();
                    break;
                }
            }
        }
        if (recipe == null) return;

        String category = recipe.category;
        for (Chapter chapter : chapters) {
            for (SubChapter sub : chapter.subChapters) {
                if (sub.isRecipePage && category.equals(sub.recipeCategoryKey)) {
                    navigateToSubChapter(chapter, sub);
                    return;
                }
            }
        }
    }

    // ─── Recipe Page Rendering ───────────────────────────────────────────────

    private void renderRecipePage(GuiGraphics g, int mouseX, int mouseY) {
        int cx = 220;
        int cy = 60;
        int cw = this.width - 200 - 30;

        String catKey = selectedSubChapter.recipeCategoryKey;
        List<ParsedRecipe> recipes = recipesByCategory.getOrDefault(catKey, List.of());

        int startY = cy - contentScrollOffset;

        // Category header bar
        g.fill(cx, startY - 2, cx + cw, startY + 22, 0xFF1A2A3A);
        g.fill(cx, startY - 2, cx + 3, startY + 22, 0xFFFFC857);
        String header = "[C] " + catKey + "  -  " + recipes.size() + " Rezepte";
        g.drawString(font, header, cx + 8, startY + 5, 0xFFFFC857);
        g.fill(cx, startY + 22, cx + cw, startY + 23, 0xFFFFC857);
        startY += 32;

        // Render recipe cards in a responsive grid
        int cardWidth = 270;
        int cardHeight = 95;
        int cardGap = 10;
        int colsPerRow = Math.max(1, (cw + cardGap) / (cardWidth + cardGap));

        for (int i = 0; i < recipes.size(); i++) {
            int col = i % colsPerRow;
            int row = i / colsPerRow;
            int x = cx + col * (cardWidth + cardGap);
            int y = startY + row * (cardHeight + cardGap);

            if (y + cardHeight > 40 && y < this.height) {
                renderRecipeCard(g, recipes.get(i), x, y, cardWidth, cardHeight, mouseX, mouseY);
            }
        }

        int totalRows = (recipes.size() + colsPerRow - 1) / colsPerRow;
        int totalContentHeight = 32 + totalRows * (cardHeight + cardGap);
        int panelViewHeight = this.height - 40 - 40;
        maxContentScroll = Math.max(0, totalContentHeight - panelViewHeight + 20);
    }

    /** Renders a single recipe card with 3×3 grid + → arrow + result */
    private void renderRecipeCard(GuiGraphics g, ParsedRecipe recipe, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Card background
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        if (hovered) g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0x40FFC857);
        g.fill(x, y, x + w, y + h, hovered ? 0xFF1E2D3D : 0xFF1A2530);
        drawBorder(g, x, y, x + w, y + h, hovered ? 0xFFFFC857 : 0xFF3A5068);

        // Item icon + name label
        if (recipe.resultStack != null) {
            g.renderItem(recipe.resultStack, x + 4, y + 3);
        }
        String displayName = recipe.displayName;
        if (recipe.resultCount > 1) displayName += " x" + recipe.resultCount;
        g.drawString(font, displayName, x + 24, y + 6, 0xFFFFD86A);

        // 3×3 crafting grid
        int gridX = x + 8;
        int gridY = y + 18;
        int slotStep = 18;

        if ("shaped".equals(recipe.type) && recipe.pattern != null && recipe.pattern.length > 0) {
            int rows = recipe.pattern.length;
            int cols = recipe.pattern[0].length();
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int sx = gridX + col * slotStep;
                    int sy = gridY + row * slotStep;
                    g.fill(sx, sy, sx + slotStep - 1, sy + slotStep - 1, 0xFF2A3A4A);
                    g.fill(sx, sy, sx + slotStep - 1, sy + 1, 0xFF4A6A8A);
                    g.fill(sx, sy, sx + 1, sy + slotStep - 1, 0xFF4A6A8A);

                    if (row < rows && col < cols) {
                        char key = recipe.pattern[row].charAt(col);
                        if (key != ' ' && recipe.keyMap != null && recipe.keyMap.containsKey(key)) {
                            ItemStack stack = recipe.keyMap.get(key);
                            g.renderItem(stack, sx + 1, sy + 1);
                            if (mouseX >= sx && mouseX < sx + slotStep && mouseY >= sy && mouseY < sy + slotStep) {
                                g.renderTooltip(font, stack, mouseX, mouseY);
                            }
                        }
                    }
                }
            }
        } else if ("shapeless".equals(recipe.type) && recipe.ingredients != null) {
            for (int i = 0; i < recipe.ingredients.size() && i < 9; i++) {
                int row = i / 3, col = i % 3;
                int sx = gridX + col * slotStep, sy = gridY + row * slotStep;
                g.fill(sx, sy, sx + slotStep - 1, sy + slotStep - 1, 0xFF2A3A4A);
                g.fill(sx, sy, sx + slotStep - 1, sy + 1, 0xFF4A6A8A);
                g.fill(sx, sy, sx + 1, sy + slotStep - 1, 0xFF4A6A8A);
                g.renderItem(recipe.ingredients.get(i), sx + 1, sy + 1);
                if (mouseX >= sx && mouseX < sx + slotStep && mouseY >= sy && mouseY < sy + slotStep) {
                    g.renderTooltip(font, recipe.ingredients.get(i), mouseX, mouseY);
                }
            }
            g.drawString(font, t("tutorial.intelligentvillagers.recipes.shapeless_short"), gridX, gridY + 58, 0xFF666688);
        }

        // Arrow →
        int arrowX = gridX + 3 * slotStep + 14;
        int arrowY = gridY + slotStep;
        g.drawString(font, "==>", arrowX, arrowY + 5, 0xFFFFC857);

        // Result slot
        int resX = arrowX + 32;
        int resY = gridY + slotStep;
        g.fill(resX - 2, resY - 2, resX + slotStep + 2, resY + slotStep + 2, 0xFFFFC857);
        g.fill(resX - 1, resY - 1, resX + slotStep + 1, resY + slotStep + 1, 0xFF1A2530);
        g.renderItem(recipe.resultStack, resX, resY);
        if (recipe.resultCount > 1) {
            g.drawString(font, "x" + recipe.resultCount, resX + slotStep + 4, resY + 5, 0xFFD8E0E8);
        }
        if (mouseX >= resX && mouseX < resX + slotStep && mouseY >= resY && mouseY < resY + slotStep) {
            g.renderTooltip(font, recipe.resultStack, mouseX, mouseY);
        }
    }

    // ─── Recipe Detail Popup ─────────────────────────────────────────────────

    private void renderRecipeDetailPopup(GuiGraphics g, int mouseX, int mouseY) {
        if (selectedRecipe == null) return;

        // Dark overlay
        g.fill(0, 0, this.width, this.height, 0xB0000000);

        int pw = 300, ph = 220;
        int px = (this.width - pw) / 2, py = (this.height - ph) / 2;

        // Popup border + background
        g.fill(px - 3, py - 3, px + pw + 3, py + ph + 3, 0xFFFFC857);
        g.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, 0xFF3A6888);
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFF0C1620);

        // Header
        g.fill(px - 1, py - 1, px + pw + 1, py + 24, 0xFF142838);
        g.fill(px - 1, py + 23, px + pw + 1, py + 24, 0xFFFFC857);

        // Result item icon + name
        if (selectedRecipe.resultStack != null) {
            g.renderItem(selectedRecipe.resultStack, px + 4, py + 3);
        }
        String title = selectedRecipe.displayName;
        if (selectedRecipe.resultCount > 1) title += " x" + selectedRecipe.resultCount;
        g.drawString(font, title, px + 24, py + 7, 0xFFFFC857);

        // Close button
        g.drawString(font, "[X]", px + pw - 18, py + 7, 0xFFAA4444);

        // Recipe type label
        String typeLabel = "shaped".equals(selectedRecipe.type)
            ? t("tutorial.intelligentvillagers.recipes.shaped") : t("tutorial.intelligentvillagers.recipes.shapeless");
        g.drawString(font, typeLabel, px + 8, py + 32, 0xFF5BC0EB);

        // 3×3 grid (larger for detail view)
        int detailSlot = 32;
        int gridX = px + 20, gridY = py + 48;

        if ("shaped".equals(selectedRecipe.type) && selectedRecipe.pattern != null && selectedRecipe.pattern.length > 0) {
            int rows = selectedRecipe.pattern.length;
            int cols = selectedRecipe.pattern[0].length();
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int sx = gridX + col * detailSlot, sy = gridY + row * detailSlot;
                    g.fill(sx, sy, sx + detailSlot - 2, sy + detailSlot - 2, 0xFF2A3A4A);
                    drawBorder(g, sx, sy, sx + detailSlot - 2, sy + detailSlot - 2, 0xFF4A6A8A);
                    if (row < rows && col < cols) {
                        char key = selectedRecipe.pattern[row].charAt(col);
                        if (key != ' ' && selectedRecipe.keyMap != null && selectedRecipe.keyMap.containsKey(key)) {
                            ItemStack stack = selectedRecipe.keyMap.get(key);
                            g.renderItem(stack, sx + 7, sy + 7);
                            if (mouseX >= sx && mouseX < sx + detailSlot && mouseY >= sy && mouseY < sy + detailSlot) {
                                g.renderTooltip(font, stack, mouseX, mouseY);
                            }
                        }
                    }
                }
            }
        } else if ("shapeless".equals(selectedRecipe.type) && selectedRecipe.ingredients != null) {
            for (int i = 0; i < selectedRecipe.ingredients.size() && i < 9; i++) {
                int row = i / 3, col = i % 3;
                int sx = gridX + col * detailSlot, sy = gridY + row * detailSlot;
                g.fill(sx, sy, sx + detailSlot - 2, sy + detailSlot - 2, 0xFF2A3A4A);
                drawBorder(g, sx, sy, sx + detailSlot - 2, sy + detailSlot - 2, 0xFF4A6A8A);
                g.renderItem(selectedRecipe.ingredients.get(i), sx + 7, sy + 7);
                if (mouseX >= sx && mouseX < sx + detailSlot && mouseY >= sy && mouseY < sy + detailSlot) {
                    g.renderTooltip(font, selectedRecipe.ingredients.get(i), mouseX, mouseY);
                }
            }
            g.drawString(font, t("tutorial.intelligentvillagers.recipes.shapeless_short"), gridX, gridY + 3 * detailSlot + 4, 0xFF666688);
        }

        // Arrow ===>
        int arrowX = gridX + 3 * detailSlot + 16, arrowY = gridY + detailSlot;
        g.drawString(font, "===>", arrowX, arrowY + 10, 0xFFFFC857);

        // Large result slot
        int resX = arrowX + 40, resY = gridY + detailSlot - 4;
        int resSlot = 40;
        g.fill(resX - 3, resY - 3, resX + resSlot + 3, resY + resSlot + 3, 0xFFFFC857);
        g.fill(resX - 2, resY - 2, resX + resSlot + 2, resY + resSlot + 2, 0xFF0C1620);
        g.renderItem(selectedRecipe.resultStack, resX + 11, resY + 11);
        if (selectedRecipe.resultCount > 1) {
            g.drawString(font, "x" + selectedRecipe.resultCount, resX + resSlot + 6, resY + 14, 0xFFD8E0E8);
        }
        if (mouseX >= resX && mouseX < resX + resSlot && mouseY >= resY && mouseY < resY + resSlot) {
            g.renderTooltip(font, selectedRecipe.resultStack, mouseX, mouseY);
        }

        // Ingredients summary at bottom
        int ingY = py + ph - 50;
        g.fill(px, ingY - 4, px + pw, ingY - 3, 0xFF26354D);
        g.drawString(font, t("tutorial.intelligentvillagers.recipes.ingredients"), px + 8, ingY, 0xFFFFD86A);

        int listX = px + 8, listY = ingY + 14;
        Map<String, Integer> ingredientCounts = new LinkedHashMap<>();
        if ("shaped".equals(selectedRecipe.type) && selectedRecipe.keyMap != null) {
            for (String row : selectedRecipe.pattern) {
                for (char c : row.toCharArray()) {
                    if (c != ' ' && selectedRecipe.keyMap.containsKey(c)) {
                        String name = selectedRecipe.keyMap.get(c).getHoverName().getString();
                        ingredientCounts.merge(name, 1, Integer::sum);
                    }
                }
            }
        } else if ("shapeless".equals(selectedRecipe.type) && selectedRecipe.ingredients != null) {
            for (ItemStack stack : selectedRecipe.ingredients) {
                String name = stack.getHoverName().getString();
                ingredientCounts.merge(name, 1, Integer::sum);
            }
        }

        StringBuilder ingText = new StringBuilder();
        for (var entry : ingredientCounts.entrySet()) {
            if (!ingText.isEmpty()) ingText.append(", ");
            ingText.append(entry.getValue()).append("x ").append(entry.getKey());
        }
        String ingStr = ingText.toString();
        if (font.width(ingStr) > pw - 16) {
            while (font.width(ingStr + "..") > pw - 16 && ingStr.length() > 10) {
                ingStr = ingStr.substring(0, ingStr.length() - 1);
            }
            ingStr += "..";
        }
        g.drawString(font, ingStr, listX, listY, 0xFFD8E0E8);
    }

    // ─── Inline Item-Link Rendering ──────────────────────────────────────────

    private final List<ClickableRegion> currentClickableRegions = new ArrayList<>();
    private final Set<String> knownItemNames = new HashSet<>();
    private final Map<String, String> nameToItemId = new HashMap<>();

    private void renderLineWithLinks(GuiGraphics g, String text, int startX, int y, int baseColor, int mouseX, int mouseY) {
        if (knownItemNames.isEmpty() || text.isEmpty()) {
            g.drawString(font, text, startX, y, baseColor);
            return;
        }

        String lowerText = text.toLowerCase();
        List<int[]> matches = new ArrayList<>();

        for (String name : knownItemNames) {
            String lowerName = name.toLowerCase();
            if (lowerName.length() < 3) continue;
            int idx = 0;
            while ((idx = lowerText.indexOf(lowerName, idx)) != -1) {
                matches.add(new int[]{idx, idx + name.length()});
                idx += name.length();
            }
        }

        if (matches.isEmpty()) {
            g.drawString(font, text, startX, y, baseColor);
            return;
        }

        // Keep only non-overlapping matches, earliest first
        matches.sort(Comparator.comparingInt(a -> a[0]));
        List<int[]> filtered = new ArrayList<>();
        int lastEnd = -1;
        for (int[] m : matches) {
            if (m[0] >= lastEnd) { filtered.add(m); lastEnd = m[1]; }
        }

        int x = startX;
        int prevEnd = 0;
        for (int[] match : filtered) {
            if (match[0] > prevEnd) {
                String before = text.substring(prevEnd, match[0]);
                g.drawString(font, before, x, y, baseColor);
                x += font.width(before);
            }
            String matchedText = text.substring(match[0], match[1]);
            int linkWidth = font.width(matchedText);

            boolean isHovered = mouseX >= x && mouseX < x + linkWidth && mouseY >= y && mouseY < y + 10;
            int linkColor = isHovered ? 0xFFFF8888 : 0xFFFF4444;
            g.drawString(font, matchedText, x, y, linkColor);
            if (isHovered) g.fill(x, y + 9, x + linkWidth, y + 10, 0xFFFF8888);

            String itemId = nameToItemId.get(matchedText.toLowerCase());
            if (itemId != null) {
                currentClickableRegions.add(new ClickableRegion(x, y, linkWidth, 12, itemId));
            }

            x += linkWidth;
            prevEnd = match[1];
        }

        if (prevEnd < text.length()) {
            String after = text.substring(prevEnd);
            g.drawString(font, after, x, y, baseColor);
        }
    }

}
