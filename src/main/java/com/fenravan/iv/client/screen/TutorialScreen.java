package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class TutorialScreen extends Screen {

    // Translation helper - resolves translation keys to localized strings
    private static String t(String key) {
        return Component.translatable(key).getString();
    }

    // Layout dimensions
    private static final int SIDEBAR_WIDTH = 200;
    private static final int HEADER_HEIGHT = 40;
    private static final int CHAPTER_HEIGHT = 24;
    private static final int SUBCHAPTER_HEIGHT = 20;
    private static final int PADDING = 10;

    // Colors - Professional dark theme
    private static final int COLOR_SIDEBAR_BG = -267446232;
    private static final int COLOR_CONTENT_BG = -402323440;
    private static final int COLOR_HEADER_BG = -15656408;
    private static final int COLOR_CHAPTER_BG = -1877927384;
    private static final int COLOR_CHAPTER_HOVER = -1340594886;
    private static final int COLOR_CHAPTER_SELECTED = -14733495;

    private static final int COLOR_SUBCHAPTER_BG = 1880169000;
    private static final int COLOR_SUBCHAPTER_HOVER = -1877465798;
    private static final int COLOR_SUBCHAPTER_SELECTED = -803262647;

    private static final int COLOR_TEXT_TITLE = -10134;
    private static final int COLOR_TEXT_CHAPTER = -1;
    private static final int COLOR_TEXT_SUBCHAPTER = -4668210;

    private static final int COLOR_TEXT_CONTENT = -2563864;
    private static final int COLOR_TEXT_HIGHLIGHT = -10764053;
    private static final int COLOR_ACCENT = -9443329;
    private static final int COLOR_BORDER = -14273203;
    private static final int COLOR_SECTION_HEADER = -1533126;

    // Search styling
    private static final int COLOR_SEARCH_BG = -267380704;
    private static final int COLOR_SEARCH_BORDER = -12949368;
    private static final int COLOR_SEARCH_RESULT_HOVER = -1875355544;

    // Clean material styling
    private static final int COLOR_RECIPE_GRID_BG = -15063760;
    private static final int COLOR_RECIPE_GRID_BORDER = -12955544;
    private static final int COLOR_RECIPE_SLOT_BG = -14009782;
    private static final int COLOR_RECIPE_SLOT_BORDER = -11900278;
    private static final int COLOR_RECIPE_ARROW = -14249;
    private static final int COLOR_ITEM_LINK = -48060;
    private static final int COLOR_ITEM_LINK_HOVER = -30584;

    // Search dropdown dimensions
    private static final int SEARCH_DROPDOWN_MAX_VISIBLE = 8;
    private static final int SEARCH_RESULT_HEIGHT = 36;

    // Voice over footer styling
    private static final int VOICE_FOOTER_HEIGHT = 64;
    private static final int VOICE_FOOTER_BG = -267380704;
    private static final int VOICE_FOOTER_ACCENT = -1533126;
    private static final int VOICE_FOOTER_BORDER = -12955544;
    private static final int VOICE_FOOTER_ITEM_BG = -15063760;
    private static final int VOICE_FOOTER_ITEM_BG_HOVER = -14536640;
    private static final int VOICE_CLIP_ALBERT = 0;

    /**
     * Chapter data class - top level navigation
     */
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

    /**
     * SubChapter data class
     */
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

    private final Screen parentScreen;

    // State
    private final List<Chapter> chapters = new ArrayList<>();
    private Chapter selectedChapter = null;
    private SubChapter selectedSubChapter = null;
    private int sidebarScrollOffset = 0;
    private int contentScrollOffset = 0;
    private int maxSidebarScroll = 0;
    private int maxContentScroll = 0;

    // Search state
    private EditBox searchBox;
    private String searchQuery = "";
    private final List<SearchResult> searchResults = new ArrayList<>();
    private boolean searchDropdownVisible = false;
    private int searchDropdownScroll = 0;

    // Recipe system
    private final List<ParsedRecipe> allRecipes = new ArrayList<>();
    private final Map<String, List<ParsedRecipe>> recipesByCategory = new LinkedHashMap<>();
    private final Map<String, ParsedRecipe> recipesByItemId = new HashMap<>();
    private boolean recipesLoaded = false;

    // Interaction state
    private final List<ClickableRegion> currentClickableRegions = new ArrayList<>();
    private final Set<String> knownItemNames = new HashSet<>();
    private final Map<String, String> nameToItemId = new HashMap<>();
    private int lastMouseX;
    private int lastMouseY;

    // Search result data class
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

    // Parsed recipe data class
    private static class ParsedRecipe {
        String resultItemId;
        String displayName;
        ItemStack resultStack;
        int resultCount;
        String type;
        String[] pattern; // For shaped recipes
        Map<Character, ItemStack> keyMap; // For shaped recipes
        List<ItemStack> ingredients; // For shapeless recipes
        String category;
    }

    // Clickable region data class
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

    // Current recipe display
    private ParsedRecipe selectedRecipe = null;

    public TutorialScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.tutorial.title"));
        this.parentScreen = parent;
        initializeChapters();
    }


}
