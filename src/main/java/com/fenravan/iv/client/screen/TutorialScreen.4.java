package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public class TutorialScreen extends Screen {

    private final Screen parentScreen;
    private final List<Chapter> chapters = new ArrayList<>();
    private int sidebarScrollOffset = 0;
    private int contentScrollOffset = 0;
    private int maxSidebarScroll = 0;
    private int maxContentScroll = 0;

    private EditBox searchBox;
    private String searchQuery = "";
    private final List<SearchResult> searchResults = new ArrayList<>();
    private boolean searchDropdownVisible = false;
    private int searchDropdownScroll = 0;

    private final List<ParsedRecipe> allRecipes = new ArrayList<>();
    private final Map<String, List<ParsedRecipe>> recipesByCategory = new LinkedHashMap<>();
    private final Map<String, ParsedRecipe> recipesByItemId = new HashMap<>();
    private boolean recipesLoaded = false;

    private final Set<String> knownItemNames = new HashSet<>();
    private final Map<String, String> nameToItemId = new HashMap<>();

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

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (searchDropdownVisible && searchBox != null) {
            int dropX = searchBox.getX();
            int dropY = searchBox.getY() + searchBox.getHeight() + 4;
            int dropWidth = Math.min(width / 2, 400);
            int dropHeight = Math.min(searchResults.size(), 8) * 36 + 18;
            if (mouseX >= dropX && mouseX < dropX + dropWidth && mouseY >= dropY && mouseY < dropY + dropHeight) {
                int maxDropScroll = Math.max(0, searchResults.size() - 8);
                searchDropdownScroll = Math.max(0, Math.min(maxDropScroll, searchDropdownScroll + (scrollY < 0 ? 1 : -1)));
                return true;
            }
        }
        int scroll = (int)(-scrollY * 20);
        // Left of the sidebar edge scrolls the sidebar, otherwise the content pane
        if (mouseX < 200.0) {
            sidebarScrollOffset = Math.max(0, Math.min(maxSidebarScroll, sidebarScrollOffset + scroll));
        } else {
            contentScrollOffset = Math.max(0, Math.min(maxContentScroll, contentScrollOffset + scroll));
        }
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parentScreen);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void loadRecipes() {
        if (recipesLoaded) return;
        recipesLoaded = true;
        allRecipes.clear();
        recipesByCategory.clear();
        recipesByItemId.clear();
        knownItemNames.clear();
        nameToItemId.clear();

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        RecipeManager recipeManager = mc.level.getRecipeManager();
        List<RecipeHolder<CraftingRecipe>> allCraftingRecipes =
            recipeManager.getAllRecipesFor(RecipeType.CRAFTING);

        for (RecipeHolder<CraftingRecipe> holder : allCraftingRecipes) {
            ResourceLocation id = holder.id();
            if (!id.getNamespace().equals("intelligentvillagers")) continue;
            CraftingRecipe recipe = holder.value();
            ParsedRecipe parsed = parseRecipe(id, recipe);
            if (parsed != null) {
                allRecipes.add(parsed);
                recipesByItemId.put(parsed.resultItemId, parsed);
                knownItemNames.add(parsed.displayName);
                nameToItemId.put(parsed.displayName.toLowerCase(), parsed.resultItemId);
            }
        }

        for (ParsedRecipe r : allRecipes) {
            r.category = categorizeRecipe(r.resultItemId);
            recipesByCategory.computeIfAbsent(r.category, k -> new ArrayList<>()).add(r);
        }
        for (List<ParsedRecipe> list : recipesByCategory.values()) {
            list.sort(Comparator.comparing(r -> r.displayName));
        }

        buildRecipesChapter();
    }

    private ParsedRecipe parseRecipe(ResourceLocation id, CraftingRecipe recipe) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        ParsedRecipe parsed = new ParsedRecipe();
        parsed.resultStack = recipe.getResultItem(mc.level.registryAccess());
        if (parsed.resultStack.isEmpty()) return null;
        parsed.resultItemId = id.toString();
        parsed.displayName = parsed.resultStack.getHoverName().getString();
        parsed.resultCount = parsed.resultStack.getCount();

        if (recipe instanceof ShapedRecipe shaped) {
            parsed.type = "shaped";
            int w = shaped.getWidth();
            int h = shaped.getHeight();
            parsed.pattern = new String[h];
            parsed.keyMap = new HashMap<>();
            parsed.ingredients = new ArrayList<>();
            char nextKey = 'A';
            Map<String, Character> ingredientToKey = new HashMap<>();
            List<Ingredient> ingredients = shaped.getIngredients();
            for (int row = 0; row < h; row++) {
                StringBuilder sb = new StringBuilder();
                for (int col = 0; col < w; col++) {
                    int idx = row * w + col;
                    if (idx < ingredients.size()) {
                        Ingredient ing = ingredients.get(idx);
                        if (!ing.isEmpty()) {
                            ItemStack[] stacks = ing.getItems();
                            if (stacks.length > 0 && !stacks[0].isEmpty()) {
                                String ingKey = stacks[0].getItem().toString();
                                if (!ingredientToKey.containsKey(ingKey)) {
                                    ingredientToKey.put(ingKey, nextKey);
                                    parsed.keyMap.put(nextKey, stacks[0].copy());
                                    nextKey++;
                                }
                                sb.append(ingredientToKey.get(ingKey));
                            } else sb.append(' ');
                        } else sb.append(' ');
                    } else sb.append(' ');
                }
                parsed.pattern[row] = sb.toString();
            }
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            parsed.type = "shapeless";
            parsed.ingredients = new ArrayList<>();
            parsed.keyMap = new HashMap<>();
            parsed.pattern = new String[0];
            for (Ingredient ing : shapeless.getIngredients()) {
                ItemStack[] stacks = ing.getItems();
                if (stacks.length > 0) parsed.ingredients.add(stacks[0].copy());
            }
        } else return null;
        return parsed;
    }

    private String categorizeRecipe(String recipeId) {
        String id = recipeId.replace("intelligentvillagers:", "").toLowerCase();
        if (id.contains("town_hall") || id.contains("diplomacy") || id.contains("tax_office") || id.contains("council") || id.contains("hero_hall") || id.contains("hero_mansion"))
            return "Stadtverwaltung";
        if (id.contains("barracks") || id.contains("c4_") || id.contains("detonator") || id.contains("baton") || id.contains("handcuff") || id.contains("spy") || id.contains("defense") || id.contains("alarm"))
            return "Militaer & Verteidigung";
        if (id.contains("bank") || id.contains("atm") || id.contains("stock_exchange") || id.contains("marketplace") || id.contains("coin") || id.contains("money") || id.contains("cash") || id.contains("deposit") || id.contains("v_currency"))
            return "Wirtschaft & Bank";
        if (id.contains("hospital") || id.contains("antibiotic") || id.contains("antiseptic") || id.contains("bandage") || id.contains("syringe") || id.contains("surgical") || id.contains("defibrillator") || id.contains("anesthesia") || id.contains("blood") || id.contains("cast_material") || id.contains("bag_valve") || id.contains("examination") || id.contains("cough") || id.contains("antiviral") || id.contains("emergency_injection"))
            return "Medizin & Krankenhaus";
        if (id.contains("court") || id.contains("cell_") || id.contains("evidence") || id.contains("gavel") || id.contains("judge") || id.contains("wanted") || id.contains("police") || id.contains("prison"))
            return "Polizei & Justiz";
        if (id.contains("fire_department") || id.contains("fire_") || id.contains("bunker_gear") || id.contains("dispatch"))
            return "Feuerwehr";
        if (id.contains("car_engine") || id.contains("driver_seat") || id.contains("steering") || id.contains("ship_engine") || id.contains("plane_engine") || id.contains("submarine") || id.contains("balloon") || id.contains("horse_cart") || id.contains("train") || id.contains("transport_cart") || id.contains("chest_minecart") || id.contains("hebebuehne"))
            return "Fahrzeuge";
        if (id.contains("airport") || id.contains("runway") || id.contains("taxiway") || id.contains("apron") || id.contains("control_tower") || id.contains("radar") || id.contains("windsock") || id.contains("approach_light") || id.contains("beacon_light") || id.contains("landing") || id.contains("plane_extension"))
            return "Flughafen";
        if (id.contains("cinema") || id.contains("bar_") || id.contains("concession") || id.contains("popcorn") || id.contains("restaurant") || id.contains("dining") || id.contains("candy"))
            return "Restaurant & Kino";
        if (id.contains("kitchen") || id.contains("bathroom") || id.contains("toilet") || id.contains("shower") || id.contains("sink") || id.contains("towel") || id.contains("blinds") || id.contains("coat_rack") || id.contains("stove") || id.contains("toaster") || id.contains("steam_capture"))
            return "Kueche & Bad";
        if (id.contains("roof_") || id.contains("roman_") || id.contains("travertine") || id.contains("hexagonal") || id.contains("throne") || id.contains("parasol") || id.contains("architecture") || id.contains("art_deco") || id.contains("candle") || id.contains("certificate") || id.contains("banner_stand") || id.contains("document") || id.contains("display") || id.contains("colosseum") || id.contains("arena") || id.contains("checkered") || id.contains("drawbridge") || id.contains("chair") || id.contains("portrait") || id.contains("calendar") || id.contains("exit_sign"))
            return "Architektur & Deko";
        if (id.contains("sawmill") || id.contains("windmill") || id.contains("conveyor") || id.contains("solar") || id.contains("kinetic") || id.contains("electrical") || id.contains("grinding") || id.contains("mixer") || id.contains("research") || id.contains("robotic") || id.contains("primitive_unload") || id.contains("miner_"))
            return "Produktion & Energie";
        if (id.contains("well") || id.contains("water_") || id.contains("evaporation"))
            return "Wasser";
        if (id.contains("dough") || id.contains("flour") || id.contains("frozen_") || id.contains("toast") || id.contains("pizza") || id.contains("fridge") || id.contains("food_trough"))
            return "Nahrung";
        if (id.contains("farm") || id.contains("lumberjack") || id.contains("mine") || id.contains("warehouse") || id.contains("rancher") || id.contains("builders_hut") || id.contains("villagers_home") || id.contains("blueprint"))
            return "Arbeitsplaetze";
        if (id.contains("disc_"))
            return "Musik & Medien";
        if (id.contains("camera") || id.contains("security") || id.contains("alarm_panel"))
            return "Sicherheit";
        return "Sonstiges";
    }

    private void buildRecipesChapter() {
        Chapter recipesChapter = new Chapter(t("tutorial.intelligentvillagers.chapter.crafting_recipes"), "craft");
        if (allRecipes.isEmpty()) {
            List<ContentLine> emptyContent = new ArrayList<>();
            emptyContent.add(new ContentLine(t("tutorial.intelligentvillagers.recipes.not_available"), true, false));
            emptyContent.add(new ContentLine(""));
            emptyContent.add(new ContentLine(t("tutorial.intelligentvillagers.recipes.start_world")));
            recipesChapter.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.recipes.notice"), emptyContent));
        } else {
            List<ContentLine> overviewContent = new ArrayList<>();
            overviewContent.add(new ContentLine(t("tutorial.intelligentvillagers.recipes.all_recipes"), true, false));
            overviewContent.add(new ContentLine(""));
            overviewContent.add(new ContentLine(Component.translatable("tutorial.intelligentvillagers.recipes.total", allRecipes.size(), recipesByCategory.size()).getString(), true, false));
            overviewContent.add(new ContentLine(""));
            for (var entry : recipesByCategory.entrySet()) {
                overviewContent.add(new ContentLine(entry.getKey() + " (" + entry.getValue().size() + " " + t("tutorial.intelligentvillagers.recipes.recipes_label") + ")", true));
            }
            overviewContent.add(new ContentLine(""));
            overviewContent.add(new ContentLine(t("tutorial.intelligentvillagers.recipes.select_category"), false, true));
            recipesChapter.addSubChapter(new SubChapter(t("tutorial.intelligentvillagers.recipes.overview"), overviewContent));
            for (var entry : recipesByCategory.entrySet()) {
                List<ContentLine> placeholder = new ArrayList<>();
                SubChapter sub = new SubChapter(entry.getKey() + " (" + entry.getValue().size() + ")", placeholder, true, entry.getKey());
                recipesChapter.addSubChapter(sub);
            }
        }
        chapters.add(recipesChapter);
    }

    private void onSearchTextChanged(String text) {
        searchQuery = text.trim().toLowerCase();
        searchResults.clear();
        searchDropdownScroll = 0;
        if (searchQuery.length() < 2) {
            searchDropdownVisible = false;
            return;
        }
        searchDropdownVisible = true;
        for (Chapter chapter : chapters) {
            for (SubChapter sub : chapter.subChapters) {
                boolean titleMatch = sub.name.toLowerCase().contains(searchQuery);
                boolean contentMatch = false;
                String previewText = "";
                for (ContentLine line : sub.content) {
                    if (line.text.toLowerCase().contains(searchQuery)) {
                        contentMatch = true;
                        previewText = line.text.length() > 80 ? line.text.substring(0, 77) + "..." : line.text;
                        break;
                    }
                }
                if (titleMatch || contentMatch) {
                    // Title-only match: preview the first non-empty, non-divider line
                    if (previewText.isEmpty() && !sub.content.isEmpty()) {
                        for (ContentLine line : sub.content) {
                            if (!line.text.isEmpty() && !line.text.startsWith("===")) {
                                previewText = line.text.length() > 80 ? line.text.substring(0, 77) + "..." : line.text;
                                break;
                            }
                        }
                    }
                    searchResults.add(new SearchResult(chapter, sub, previewText));
                }
                if (searchResults.size() >= 30) return;
            }
            if (searchResults.size() >= 30) return;
        }
    }

    private void renderSearchDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!searchDropdownVisible || searchResults.isEmpty()) return;
        int dropX = searchBox.getX();
        int dropY = searchBox.getY() + searchBox.getHeight() + 4;
        int dropWidth = Math.min(width / 2, 400);
        int visibleCount = Math.min(searchResults.size(), 8);
        int dropHeight = visibleCount * 36 + 18;

        graphics.fill(dropX + 3, dropY + 3, dropX + dropWidth + 4, dropY + dropHeight + 4, 0xFF000000);
        graphics.fill(dropX - 2, dropY - 2, dropX + dropWidth + 2, dropY + dropHeight + 2, 0xFF3A6888);
        graphics.fill(dropX - 1, dropY - 1, dropX + dropWidth + 1, dropY + dropHeight + 1, 0xFF0A1018);
        graphics.fill(dropX - 1, dropY - 1, dropX + dropWidth + 1, dropY + 14, 0xFF142230);
        graphics.fill(dropX - 1, dropY + 13, dropX + dropWidth + 1, dropY + 14, 0xFF6FE7FF);

        String countText = searchResults.size() + " Ergebnisse gefunden";
        graphics.drawString(font, countText, dropX + 6, dropY + 2, 0xFF5BC0EB);

        int yPos = dropY + 16;
        for (int i = searchDropdownScroll; i < Math.min(searchResults.size(), searchDropdownScroll + 8); i++) {
            SearchResult result = searchResults.get(i);
            boolean hovered = mouseX >= dropX && mouseX < dropX + dropWidth && mouseY >= yPos && mouseY < yPos + 36;
            int rowBg = hovered ? 0xFF1A2838 : 0xFF0D1520;
            graphics.fill(dropX, yPos, dropX + dropWidth, yPos + 36, rowBg);

            String chapterName = result.chapter.name;
            if (chapterName.length() > 20) chapterName = chapterName.substring(0, 18) + "..";
            String header = chapterName + "  >  " + result.subChapter.name;
            if (font.width(header) > dropWidth - 12) {
                while (font.width(header + "..") > dropWidth - 12 && header.length() > 10) {
                    header = header.substring(0, header.length() - 1);
                }
                header += "..";
            }
            graphics.drawString(font, header, dropX + 6, yPos + 4, 0xFFFFD86A);

            String preview = result.previewText;
            if (font.width(preview) > dropWidth - 12) {
                while (font.width(preview + "..") > dropWidth - 12 && preview.length() > 10) {
                    preview = preview.substring(0, preview.length() - 1);
                }
                preview += "..";
            }
            graphics.drawString(font, preview, dropX + 6, yPos + 16, 0xFF888899);

            if (i < Math.min(searchResults.size(), searchDropdownScroll + 8) - 1) {
                graphics.fill(dropX + 4, yPos + 36 - 1, dropX + dropWidth - 4, yPos + 36, 0x30FFFFFF);
            }
            yPos += 36;
        }

        if (searchDropdownScroll > 0) {
            graphics.drawString(font, "^ ^ ^", dropX + dropWidth / 2 - 12, dropY - 10, 0xFF6FE7FF);
        }
        if (searchDropdownScroll + 8 < searchResults.size()) {
            graphics.drawString(font, "v v v", dropX + dropWidth / 2 - 12, dropY + dropHeight + 2, 0xFF6FE7FF);
        }
    }

}
