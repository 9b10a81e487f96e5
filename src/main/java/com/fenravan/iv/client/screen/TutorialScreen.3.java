package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.net.c2s.TutorialVoicePlayC2S;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class TutorialScreen extends Screen {
    private final List<Chapter> chapters = new ArrayList<>();
    private Chapter selectedChapter = null;
    private SubChapter selectedSubChapter = null;
    private int sidebarScrollOffset = 0;
    private int contentScrollOffset = 0;
    private int maxSidebarScroll = 0;
    private int maxContentScroll = 0;

    // Search
    private EditBox searchBox;
    private final List<SearchResult> searchResults = new ArrayList<>();
    private boolean searchDropdownVisible = false;
    private int searchDropdownScroll = 0;

    // Recipe parsing data
    private final Map<String, List<ParsedRecipe>> recipesByCategory = new LinkedHashMap<>();

    // Link system
    private final List<ClickableRegion> currentClickableRegions = new ArrayList<>();
    private int lastMouseX, lastMouseY;

    // Recipe detail popup
    private ParsedRecipe selectedRecipe = null;

    private static class Chapter {
        final String name;
        final String icon;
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

        SubChapter(String name, List<ContentLine> content, boolean isRecipePage, String recipeCategoryKey) {
            this.name = name;
            this.content = content;
            this.isRecipePage = isRecipePage;
            this.recipeCategoryKey = recipeCategoryKey;
        }
    }

    private static class ContentLine {
        final String text;
        final boolean isHeader;
        final boolean isHighlight;
        final boolean isBullet;
        final int indent;

        ContentLine(String text) { this(text, false, false, false, 0); }
        ContentLine(String text, boolean isBullet) { this(text, false, false, isBullet, 0); }
        ContentLine(String text, int indent) { this(text, false, false, false, indent); }
        ContentLine(String text, boolean isHeader, boolean isHighlight) { this(text, isHeader, isHighlight, false, 0); }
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

    private static class ParsedRecipe {
        String resultItemId;
        String displayName;
        ItemStack resultStack;
        int resultCount;
        String type;
        String[] pattern;
        Map<Character, ItemStack> keyMap; // key -> item
        java.util.List<ItemStack> ingredients;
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

    private int playingVoiceClip = -1;
    private static final int SEARCH_BAR_HEIGHT = 26;

    @Override
    protected void init() {
        super.init();
        this.addRenderableWidget(new VrrwButton(width - 30, 10, 20, 20, Component.literal("X"),
            b -> this.onClose(), -9443329));
        int vrrwBotButtonW = Math.max(78, Math.min(108, width / 7));
        this.addRenderableWidget(new VrrwButton(width - vrrwBotButtonW - 38, 10, vrrwBotButtonW, 20,
            Component.translatable("screen.intelligentvillagers.vrrw_bot.open"),
            b -> Minecraft.getInstance().setScreen(new VRRWBotScreen(this, selectedSubChapter == null ? "" : selectedSubChapter.name)), -9443329));

        // Search box
        int searchBoxWidth = 176;
        int searchBoxX = 12;
        int searchBoxY = 44;
        searchBox = new EditBox(font, searchBoxX, searchBoxY, searchBoxWidth, 18, 
            Component.translatable("tutorial.intelligentvillagers.search"));
        searchBox.setMaxLength(50);
        searchBox.setBordered(true);
        searchBox.setTextColor(-1);
        searchBox.setResponder(this::onSearchTextChanged);
        this.addRenderableWidget(searchBox);

        // Load recipes
        loadRecipes();

        // Calculate max scroll
        calculateMaxScroll();
    }

    private void calculateMaxScroll() {
        int totalSidebarHeight = 0;
        for (Chapter chapter : chapters) {
            totalSidebarHeight += 24;
            if (chapter.isExpanded) {
                totalSidebarHeight += chapter.subChapters.size() * 20;
            }
        }
        // Visible sidebar height below the header and the search bar
        int visibleHeight = height - 40 - SEARCH_BAR_HEIGHT - 20;
        maxSidebarScroll = Math.max(0, totalSidebarHeight - visibleHeight);
        maxContentScroll = 500;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        super.render(graphics, mouseX, mouseY, partialTicks);

        // Draw header
        renderHeader(graphics);

        // Draw sidebar
        renderSidebar(graphics, mouseX, mouseY);

        // Draw content area
        renderContent(graphics, mouseX, mouseY);

        // Draw search box on top
        if (searchBox != null) {
            searchBox.render(graphics, mouseX, mouseY, partialTicks);
        }

        // Draw search dropdown
        renderSearchDropdown(graphics, mouseX, mouseY);

        // Recipe detail popup
        renderRecipeDetailPopup(graphics, mouseX, mouseY);

        // Voice tutorial footer
        renderVoiceTutorialFooter(graphics, mouseX, mouseY);
    }

    private void renderVoiceTutorialFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        int footerY = height - 64;
        graphics.fill(0, footerY, width, height, 0xF0101820);
        graphics.fill(0, footerY, width, footerY + 1, -1533126);
        graphics.fill(0, footerY + 1, width, footerY + 2, -12955544);
        String sectionTitle = t("intelligentvillagers.tutorial.voice.section_title");
        graphics.drawString(font, sectionTitle, 10, footerY + 6, -1533126);
        int itemX = 10;
        int itemY = footerY + 20;
        int itemW = Math.min(360, width - 10 * 2 - 90);
        int itemH = 38;
        boolean hover = mouseX >= itemX && mouseX < itemX + itemW && mouseY >= itemY && mouseY < itemY + itemH;
        graphics.fill(itemX, itemY, itemX + itemW, itemY + itemH, hover ? -14536640 : -15063760);
        graphics.fill(itemX, itemY, itemX + 2, itemY + itemH, -1533126);
        graphics.drawString(font, t("intelligentvillagers.tutorial.voice.albert_title"), itemX + 8, itemY + 4, -1);
        graphics.drawString(font, t("intelligentvillagers.tutorial.voice.albert_desc"), itemX + 8, itemY + 18, -4668210);
        int btnW = 60;
        int btnGap = 6;
        int btnY = itemY + (itemH - 18) / 2;
        int playX = itemX + itemW + 10;
        int stopX = playX + btnW + btnGap;
        boolean isPlayingThisClip = playingVoiceClip == 0;
        renderPlayStopButton(graphics, playX, btnY, btnW, 18, mouseX, mouseY,
            t("intelligentvillagers.tutorial.voice.play"), !isPlayingThisClip);
        renderPlayStopButton(graphics, stopX, btnY, btnW, 18, mouseX, mouseY,
            t("intelligentvillagers.tutorial.voice.stop"), isPlayingThisClip);
    }

    private void renderPlayStopButton(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY,
                                      String label, boolean active) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = active ? (hover ? -1340594886 : -1877927384) : -15063755;
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, -14273203);
        g.fill(x, y + h - 1, x + w, y + h, -14273203);
        int textW = font.width(label);
        g.drawString(font, label, x + (w - textW) / 2, y + (h - 8) / 2,
            active ? -1 : -4668210);
    }

    private void renderHeader(GuiGraphics graphics) {
        // Header background
        graphics.fill(0, 0, width, 40, -15656408);
        
        // Header text
        String title = t("tutorial.intelligentvillagers.header");
        int titleWidth = font.width(title);
        graphics.drawString(font, title, (width - titleWidth) / 2, 15, -10134);
        
        // Header bottom accent line
        graphics.fill(10, 38, width - 10, 39, -9443329);
    }

    private void renderSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Search bar section background
        graphics.fill(0, 40, 200, 66, -15787741);

        // Sidebar background
        graphics.fill(0, 66, 200, height, -267446232);
        
        // Sidebar border (right)
        graphics.fill(199, 40, 200, height, -14273203);
        
        // Accent line below the search bar (the search box itself is drawn by the EditBox widget)
        graphics.fill(0, 65, 200, 66, -9443329);
        
        int contentStart = 76 - sidebarScrollOffset;
        int yPos = contentStart;

        for (Chapter chapter : chapters) {
            if (yPos + 24 > 40 && yPos < height) {
                renderChapter(graphics, chapter, 10, yPos, mouseX, mouseY);
            }
            yPos += 24;

            if (chapter.isExpanded) {
                for (SubChapter sub : chapter.subChapters) {
                    if (yPos + 20 > 40 && yPos < height) {
                        renderSubChapter(graphics, sub, 25, yPos, mouseX, mouseY);
                    }
                    yPos += 20;
                }
            }
        }
    }

    private void renderChapter(GuiGraphics graphics, Chapter chapter, int x, int y, int mouseX, int mouseY) {
        int width = 180;
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 24;
        boolean selected = chapter == selectedChapter;
        boolean isCraftChapter = "craft".equals(chapter.icon);

        if (isCraftChapter) {
            graphics.fill(x + 4, y - 4, x + width - 4, y - 3, -14249);
            int craftBg = selected ? -11900384 : (hovered ? -800433640 : -1070053360);
            graphics.fill(x, y, x + width, y + 24 - 2, craftBg);
            graphics.fill(x, y, x + 3, y + 24 - 2, -14249);
            String indicator = chapter.isExpanded ? "v" : ">";
            graphics.drawString(font, indicator, x + 6, y + 7, -14249);
            String icon = getIconForChapter(chapter.icon);
            graphics.drawString(font, icon, x + 18, y + 7, -14249);
            graphics.drawString(font, chapter.name, x + 37, y + 7, -14249);
            return;
        }

        // Background with hover/selected state
        int bgColor;
        if (selected) {
            bgColor = -14733495;
        } else if (hovered) {
            bgColor = -1340594886;
        } else {
            bgColor = -1877927384;
        }

        graphics.fill(x, y, x + width, y + 24 - 2, bgColor);

        // Expand/collapse indicator
        String indicator = chapter.isExpanded ? "v" : ">";
        graphics.drawString(font, indicator, x + 4, y + 7, -1);

        // Chapter icon
        String icon = getIconForChapter(chapter.icon);
        graphics.drawString(font, icon, x + 16, y + 7, -9443329);

        // Chapter name
        graphics.drawString(font, chapter.name, x + 35, y + 7, -1);
    }

    private void renderSubChapter(GuiGraphics graphics, SubChapter sub, int x, int y, int mouseX, int mouseY) {
        int width = 165;
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 20;
        boolean selected = sub == selectedSubChapter;

        if (sub.isRecipePage) {
            // Recipe pages get a special craft accent
            int bgColor = selected ? -800429526 : (hovered ? -1874835424 : 1882208280);
            graphics.fill(x, y, x + width, y + 20 - 2, bgColor);
            graphics.fill(x - 10, y + 10, x - 2, y + 10 + 1, -14249);
            graphics.drawString(font, sub.name, x + 4, y + 5, 
                selected ? -14249 : -3362720);
        } else {
            int bgColor = selected ? -803262647 : (hovered ? -1877465798 : 1880169000);
            graphics.fill(x, y, x + width, y + 20 - 2, bgColor);
            graphics.fill(x - 10, y + 10, x - 2, y + 10 + 1, -14273203);
            graphics.drawString(font, sub.name, x + 4, y + 5, 
                selected ? -10764053 : -4668210);
        }
    }

    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = 210;
        int contentY = 50;
        int contentWidth = width - 200 - 20;
        int contentHeight = height - 40 - 20;

        // Content background
        graphics.fill(contentX, contentY, width - 10, height - 10, -402323440);
        drawBorder(graphics, contentX, contentY, width - 10, height - 10, -14273203);

        if (selectedSubChapter != null) {
            // Scissor the content area
            graphics.enableScissor(contentX + 1, contentY + 1, width - 10 - 1, height - 10 - 1);
            
            if (selectedSubChapter.isRecipePage && selectedSubChapter.recipeCategoryKey != null) {
                renderRecipePage(graphics, mouseX, mouseY);
            } else {
                renderContentText(graphics, selectedSubChapter, contentX + 10, contentY + 10, 
                    contentWidth - 20, contentHeight - 20, mouseX, mouseY);
            }
            
            graphics.disableScissor();
        }
    }

    private void renderContentText(GuiGraphics graphics, SubChapter sub, int x, int y, int width, int height, int mouseX, int mouseY) {
        currentClickableRegions.clear();
        
        // Title
        graphics.drawString(font, sub.name, x, y - contentScrollOffset, -10134);
        
        // Title underline
        graphics.fill(x, y + 12 - contentScrollOffset, x + width, y + 13 - contentScrollOffset, -9443329);
        
        // Content lines
        int lineY = y + 20 - contentScrollOffset;
        int lineHeight = 12;
        
        for (ContentLine line : sub.content) {
            if (lineY > y - 20 && lineY < y + height) {
                int color;
                boolean isSectionHeader = line.text.startsWith("===") && line.text.endsWith("===");
                
                if (isSectionHeader) {
                    color = -1533126;
                } else if (line.isHighlight) {
                    color = -10764053;
                } else if (line.isHeader) {
                    color = -10134;
                } else {
                    color = -2563864;
                }
                
                // Handle bullet points
                if (line.isBullet) {
                    graphics.drawString(font, "  >", x, lineY, -9443329);
                    renderLineWithLinks(graphics, line.text, x + 20, lineY, color, mouseX, mouseY);
                } else {
                    int indentX = x + (line.indent * 10);
                    renderLineWithLinks(graphics, line.text, indentX, lineY, color, mouseX, mouseY);
                }
            }
            lineY += lineHeight;
            
            // Add extra spacing after headers
            if (line.isHeader) {
                lineY += 4;
            }
            if (line.text.startsWith("===")) {
                lineY += 2;
            }
        }
        
        maxContentScroll = Math.max(0, lineY - y - height + contentScrollOffset + 50);
    }

    private void drawBorder(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y1 + 1, color);
        graphics.fill(x1, y2 - 1, x2, y2, color);
        graphics.fill(x1, y1, x1 + 1, y2, color);
        graphics.fill(x2 - 1, y1, x2, y2, color);
    }

    private String getIconForChapter(String icon) {
        return switch (icon) {
            case "book" -> "[i]";
            case "city" -> "[H]";
            case "worker" -> "[W]";
            case "gear" -> "[*]";
            case "sword" -> "[+]";
            case "flag" -> "[F]";
            case "cart" -> "[>]";
            case "star" -> "[S]";
            case "siege" -> "[#]";
            case "coin" -> "[$]";
            case "jet" -> "[J]";
            case "shield" -> "[O]";
            case "arch" -> "[A]";
            case "admin" -> "[!]";
            case "craft" -> "[C]";
            default -> "[?]";
        };
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (selectedRecipe == null) {
            int footerY = height - 64;
            if (mouseY >= footerY) {
                int itemX = 10;
                int itemY = footerY + 20;
                int itemW = Math.min(360, width - 10 * 2 - 90);
                int itemH = 38;
                int btnW = 60;
                int btnGap = 6;
                int btnY = itemY + (itemH - 18) / 2;
                int playX = itemX + itemW + 10;
                int stopX = playX + btnW + btnGap;
                if (mouseY >= btnY && mouseY < btnY + 18) {
                    if (mouseX >= playX && mouseX < playX + btnW) {
                        playingVoiceClip = 0;
                        PacketDistributor.sendToServer(new TutorialVoicePlayC2S(0, true));
                        return true;
                    }
                    if (mouseX >= stopX && mouseX < stopX + btnW) {
                        playingVoiceClip = -1;
                        PacketDistributor.sendToServer(new TutorialVoicePlayC2S(0, false));
                        return true;
                    }
                }
            }
        }

        // Check recipe popup close button (click outside also closes)
        if (selectedRecipe != null) {
            int popW = 300, popH = 220;
            int popX = (width - popW) / 2;
            int popY = (height - popH) / 2;
            // Close button
            if (mouseX >= popX + popW - 22 && mouseX <= popX + popW && mouseY >= popY && mouseY <= popY + 24) {
                selectedRecipe = null;
                return true;
            }
            // Click outside popup = close
            if (mouseX < popX - 3 || mouseX > popX + popW + 3 || mouseY < popY - 3 || mouseY > popY + popH + 3) {
                selectedRecipe = null;
                return true;
            }
            return true; // Block clicks while popup is open
        }
        
        // Check clicks on dropdown first
        if (searchDropdownVisible && !searchResults.isEmpty()) {
            int dropX = searchBox.getX();
            int dropY = searchBox.getY() + searchBox.getHeight() + 4;
            int dropWidth = Math.min(width / 2, 400);
            int dropContentY = dropY + 16;
            
            if (mouseX >= dropX && mouseX < dropX + dropWidth && mouseY >= dropContentY) {
                int relY = (int) mouseY - dropContentY;
                int index = (relY / 36) + searchDropdownScroll;
                if (index >= 0 && index < searchResults.size()) {
                    SearchResult result = searchResults.get(index);
                    navigateToSubChapter(result.chapter, result.subChapter);
                    searchDropdownVisible = false;
                    searchBox.setValue("");
                    searchBox.setFocused(false);
                    return true;
                }
            }
            
            // Close if clicking outside
            int totalDropHeight = Math.min(searchResults.size(), 8) * 36 + 18;
            if (mouseY > dropY + totalDropHeight || mouseX < dropX || mouseX > dropX + dropWidth || mouseY < dropY) {
                searchDropdownVisible = false;
            }
        }
        
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // Check recipe page clicks (open detail)
        if (selectedSubChapter != null && selectedSubChapter.isRecipePage && selectedSubChapter.recipeCategoryKey != null) {
            List<ParsedRecipe> recipes = recipesByCategory.getOrDefault(selectedSubChapter.recipeCategoryKey, List.of());
            int contentX = 220;
            int contentY = 60;
            int contentWidth = width - 200 - 30;
            int headerY = contentY - contentScrollOffset;
            int yPos2 = headerY + 32;
            int cardWidth = 270;
            int cardHeight = 95;
            int cardGap = 10;
            int cardsPerRow = Math.max(1, (contentWidth + cardGap) / (cardWidth + cardGap));
            
            for (int i = 0; i < recipes.size(); i++) {
                int col = i % cardsPerRow;
                int row = i / cardsPerRow;
                int cardX = contentX + col * (cardWidth + cardGap);
                int cardY = yPos2 + row * (cardHeight + cardGap);
                
                if (mouseX >= cardX && mouseX < cardX + cardWidth && mouseY >= cardY && mouseY < cardY + cardHeight) {
                    selectedRecipe = recipes.get(i);
                    return true;
                }
            }
        }

        // Check link clicks
        for (ClickableRegion region : currentClickableRegions) {
            if (mouseX >= region.x && mouseX < region.x + region.width &&
                mouseY >= region.y && mouseY < region.y + region.height) {
                navigateToRecipe(region.targetItemId);
                return true;
            }
        }

        // Check sidebar clicks
        if (mouseX < 200.0 && mouseY > 66.0) {
            int contentStart = 76 - sidebarScrollOffset;
            int yPos = contentStart;

            for (Chapter chapter : chapters) {
                if (mouseY >= yPos && mouseY < yPos + 24) {
                    chapter.isExpanded = !chapter.isExpanded;
                    selectedChapter = chapter;
                    if (!chapter.subChapters.isEmpty()) {
                        selectedSubChapter = chapter.subChapters.get(0);
                    }
                    contentScrollOffset = 0;
                    calculateMaxScroll();
                    return true;
                }
                yPos += 24;

                if (chapter.isExpanded) {
                    for (SubChapter sub : chapter.subChapters) {
                        if (mouseY >= yPos && mouseY < yPos + 20) {
                            selectedChapter = chapter;
                            selectedSubChapter = sub;
                            contentScrollOffset = 0;
                            return true;
                        }
                        yPos += 20;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Close recipe popup on Escape
        if (selectedRecipe != null && keyCode == 256) {
            selectedRecipe = null;
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            if (keyCode == 256) { // ESC
                searchBox.setFocused(false);
                searchDropdownVisible = false;
                return true;
            }
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) {
            return searchBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

}
