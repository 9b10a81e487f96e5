/*
 * Builds a catalog row for every registered item and block, prices crafted items from their
 * recipes, writes the rows to a CSV in the game directory, and sends them to an admin upload call
 * in batches of a fixed size. startUpload claims a single-run flag and starts runUpload on a
 * background thread. runUpload publishes each stage by replacing the volatile snapshot, so UI code
 * can poll statusLine or snapshot from another thread without locking. Pricing needs a loaded
 * client level, because recipes come from the level's recipe manager. Without a level, items keep
 * their default prices only.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.MarketReleaseDefaults;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Uploads every entry found in the live Minecraft registries to the Wix admin catalog in batches. */
public final class RuntimeCatalogUploadService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeCatalogUploadService.class);
    /**
     * Number of catalog entries per request. For example, 170 entries go as three batches covering
     * positions 0–80, 80–160 and 160–170.
     */
    private static final int BATCH_SIZE = 80;
    /**
     * Total tries per batch, counting the first one. Only retryable status codes use the extra
     * tries.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Base retry wait, multiplied by the attempt number: 1200 ms after the first try and 2400 ms
     * after the second.
     */
    private static final long RETRY_DELAY_MS = 1200L;

    /**
     * Guards against two uploads running at once. It is set in startUpload and cleared only in the
     * finally block of runUpload.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Replaced as a whole immutable record on each progress step rather than mutated. The volatile
     * write lets polling threads see a complete, consistent state.
     */
    private static volatile ProgressSnapshot snapshot = ProgressSnapshot.idle();

    private RuntimeCatalogUploadService() {}

    /**
     * Returns false without doing anything if an upload is already running. Otherwise it publishes
     * a "preparing" snapshot before the async task starts, so callers see running=true right away.
     */
    public static boolean startUpload() {
        if (!RUNNING.compareAndSet(false, true)) return false;
        snapshot = new ProgressSnapshot(true, false, false, 0, 0, 0, 0, 0, "Catalog Sync: preparing runtime registry", "");
        CompletableFuture.runAsync(RuntimeCatalogUploadService::runUpload);
        return true;
    }

    public static boolean isRunning() { return RUNNING.get(); }
    public static ProgressSnapshot snapshot() { return snapshot; }

    /**
     * Returns an empty string while idle. While running it shows the percent and counts. After a
     * failure it prefers the error text and falls back to the status when the error is blank.
     */
    public static String statusLine() {
        // Reads the volatile field once, so every check below uses the same snapshot.
        ProgressSnapshot s = snapshot;
        if (!s.running() && !s.done()) return "";
        if (s.running()) {
            return "Catalog Sync " + s.percent() + "% (" + s.uploaded() + "/" + s.total() + ") - " + s.status();
        }
        if (s.success()) {
            return "Catalog Sync done: " + s.uploaded() + "/" + s.total()
                + " sent, inserted " + s.inserted()
                + ", skipped " + s.skipped();
        }
        return "Catalog Sync error: " + (s.error().isBlank() ? s.status() : s.error());
    }

    /**
     * Runs on the async thread. It collects entries, writes the CSV, then sends batches in order
     * and stops at the first batch that still fails after its retries. Counters add up only the
     * batches that succeeded.
     */
    private static void runUpload() {
        try {
            List<CatalogEntry> entries = collectEntries();
            // The CSV is written before the empty check, so it is still produced when there are no
            // rows.
            writeReleaseDefaultsCsv(entries);
            int total = entries.size();
            // With no entries the run ends as done and unsuccessful, and no request is sent.
            if (total == 0) {
                snapshot = new ProgressSnapshot(false, true, false, 0, 0, 0, 0, 0, "No registry entries found", "No registry entries found");
                return;
            }

            int inserted = 0;
            int assetsCreated = 0;
            int skipped = 0;
            // Ceiling division, for example (170 + 79) / 80 = 3.
            int totalBatches = (total + BATCH_SIZE - 1) / BATCH_SIZE;
            for (int from = 0, batch = 1; from < total; from += BATCH_SIZE, batch++) {
                int to = Math.min(from + BATCH_SIZE, total);
                // The uploaded count here is `from`, so the progress bar counts only entries
                // already confirmed by earlier batches.
                snapshot = progress(total, from, inserted, assetsCreated, skipped,
                    "uploading batch " + batch + "/" + totalBatches, "");
                JsonObject body = buildBatch(entries.subList(from, to), batch, totalBatches);
                WixGroupsApiService.AdminCatalogUploadResult result = null;
                for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
                    result = WixGroupsApiService.adminUploadCatalogBatchBlocking(body);
                    // Stops on success, on a status code that is not retryable, or on the last
                    // attempt. In every case result holds the last response.
                    if (result.ok() || !isRetryableStatus(result.statusCode()) || attempt == MAX_ATTEMPTS) break;
                    // Uses the reported error when there is one, and otherwise builds "HTTP
                    // <code>" from the status.
                    String err = result.error() == null || result.error().isBlank() ? "HTTP " + result.statusCode() : result.error();
                    snapshot = progress(total, from, inserted, assetsCreated, skipped,
                        "batch " + batch + "/" + totalBatches + " retry " + (attempt + 1) + "/" + MAX_ATTEMPTS, err);
                    LOGGER.warn("[CatalogSync] Batch {}/{} got {}, retrying attempt {}/{}", batch, totalBatches, err, attempt + 1, MAX_ATTEMPTS);
                    sleepBeforeRetry(attempt);
                }
                if (!result.ok()) {
                    String err = result.error() == null || result.error().isBlank() ? "HTTP " + result.statusCode() : result.error();
                    // A failed batch leaves a snapshot that is done but not successful, with
                    // counts from the batches before it. The return skips the final success
                    // snapshot, and the finally block still clears RUNNING.
                    snapshot = progress(total, from, inserted, assetsCreated, skipped,
                        "batch " + batch + " failed", err).finished(false);
                    LOGGER.warn("[CatalogSync] Batch {}/{} failed: {}", batch, totalBatches, err);
                    return;
                }
                inserted += result.inserted();
                assetsCreated += result.assetsCreated();
                skipped += result.skipped();
                snapshot = progress(total, to, inserted, assetsCreated, skipped,
                    "batch " + batch + "/" + totalBatches + " ok", "");
            }
            snapshot = progress(total, total, inserted, assetsCreated, skipped, "runtime registry upload complete", "").finished(true);
        } catch (Throwable t) {
            String msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            snapshot = new ProgressSnapshot(false, true, false, snapshot.total(), snapshot.uploaded(),
                snapshot.inserted(), snapshot.assetsCreated(), snapshot.skipped(),
                "runtime registry upload failed", msg);
            LOGGER.warn("[CatalogSync] Runtime catalog upload failed", t);
        } finally {
            // Always runs, so a later startUpload can begin even after an error.
            RUNNING.set(false);
        }
    }

    /**
     * Builds item rows, adding recipe pricing where a crafting recipe exists, and block rows with
     * a fixed stack size of 64. It returns all blocks followed by all items.
     */
    private static List<CatalogEntry> collectEntries() {
        List<CatalogEntry> items = new ArrayList<>();
        List<CatalogEntry> blocks = new ArrayList<>();
        // Read once before the item loop. It is empty when no level is loaded or no recipe could
        // be priced, and then no item gets recipe fields.
        Map<String, RecipeInfo> craftable = collectCraftingRecipes();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.get(id);
            int stackSize = item.getDefaultMaxStackSize();
            JsonObject e = baseEntry(id, "ITEM", stackSize);
            e.addProperty("itemId", id.toString());
            e.addProperty("displayName", safeText(item.getDescription().getString(), id));
            e.addProperty("stackSize", stackSize);
            RecipeInfo recipe = craftable.get(id.toString());
            if (recipe != null) {
                e.addProperty("craftable", true);
                e.addProperty("recipeId", recipe.recipeId());
                e.addProperty("recipeOutputCount", recipe.outputCount());
                e.addProperty("recipeIngredientCost", recipe.ingredientCost());
                e.addProperty("recipePriceSuggestion", recipe.priceSuggestion());
                e.addProperty("recipeIngredients", recipe.ingredientSummary());
                // Runs after the recipe fields are set. It may overwrite the default price fields
                // written by baseEntry.
                applyRecipePrice(e, id, recipe);
            }
            items.add(new CatalogEntry("ITEM", e));
        }
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            Block block = BuiltInRegistries.BLOCK.get(id);
            JsonObject e = baseEntry(id, "BLOCK", 64);
            e.addProperty("blockId", id.toString());
            e.addProperty("displayName", safeText(block.getName().getString(), id));
            e.addProperty("stackSize", 64);
            blocks.add(new CatalogEntry("BLOCK", e));
        }
        // Blocks come first, so the earliest batches hold only blocks and the later ones only
        // items, with at most one mixed batch at the boundary.
        List<CatalogEntry> out = new ArrayList<>(blocks.size() + items.size());
        out.addAll(blocks);
        out.addAll(items);
        return out;
    }

    /**
     * Groups every crafting recipe with a non-empty result by the result item id, so one item can
     * have several candidate recipes. It then asks resolveRecipePrices for the chosen recipe per
     * item.
     */
    private static Map<String, RecipeInfo> collectCraftingRecipes() {
        Map<String, List<RecipeDraft>> drafts = new HashMap<>();
        try {
            Minecraft mc = Minecraft.getInstance();
            // Recipes come from the loaded level, so this returns empty when no world is loaded.
            if (mc.level == null) return Map.of();
            for (RecipeHolder<CraftingRecipe> holder : mc.level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
                ItemStack result = holder.value().getResultItem(mc.level.registryAccess());
                if (result == null || result.isEmpty()) continue;
                ResourceLocation resultId = BuiltInRegistries.ITEM.getKey(result.getItem());
                // Clamped to at least 1 because the count is used as a divisor in quoteRecipe.
                int outputCount = Math.max(1, result.getCount());
                RecipeDraft draft = recipeDraft(holder, outputCount);
                // Recipes with no usable ingredient slots are left out, so they can never be
                // quoted.
                if (draft.ingredients().isEmpty()) continue;
                drafts.computeIfAbsent(resultId.toString(), ignored -> new ArrayList<>()).add(draft);
            }
        } catch (Throwable t) {
            LOGGER.debug("[CatalogSync] Crafting recipe scan unavailable: {}", t.toString());
        }
        if (drafts.isEmpty()) return Map.of();
        return resolveRecipePrices(drafts);
    }

    /**
     * Turns each non-empty ingredient slot into the list of item ids that can fill it. Empty slots
     * and slots with no registered items are dropped. If an exception is thrown, the slots
     * gathered up to that point are kept.
     */
    private static RecipeDraft recipeDraft(RecipeHolder<CraftingRecipe> holder, int outputCount) {
        List<List<String>> ingredients = new ArrayList<>();
        try {
            for (Ingredient ingredient : holder.value().getIngredients()) {
                if (ingredient == null || ingredient.isEmpty()) continue;
                List<String> choices = new ArrayList<>();
                for (ItemStack stack : ingredient.getItems()) {
                    if (stack == null || stack.isEmpty()) continue;
                    var itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                    if (itemId != null) choices.add(itemId.toString());
                }
                if (!choices.isEmpty()) ingredients.add(choices);
            }
        } catch (Throwable ignored) {
        }
        return new RecipeDraft(holder.id().toString(), outputCount, ingredients);
    }

    /**
     * Seeds prices with each item's positive default price, then repeatedly prices recipes from
     * the current table. This lets a crafted item's price feed the recipes that use it. Passes
     * stop when nothing changes, or after 10 passes, which bounds the work for cycles or long
     * chains.
     */
    private static Map<String, RecipeInfo> resolveRecipePrices(Map<String, List<RecipeDraft>> drafts) {
        Map<String, Long> prices = new HashMap<>();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.get(id);
            MarketReleaseDefaults.Defaults defaults = MarketReleaseDefaults.forEntry("ITEM", id.toString(), item.getDefaultMaxStackSize());
            if (defaults.price() > 0L) prices.put(id.toString(), defaults.price());
        }

        Map<String, RecipeInfo> resolved = new HashMap<>();
        for (int pass = 0; pass < 10; pass++) {
            boolean changed = false;
            for (Map.Entry<String, List<RecipeDraft>> entry : drafts.entrySet()) {
                String resultId = entry.getKey();
                RecipeInfo best = null;
                for (RecipeDraft draft : entry.getValue()) {
                    RecipeQuote quote = quoteRecipe(draft, prices);
                    // A zero suggestion means some slot has no priced choice yet. A later pass may
                    // fill it once that ingredient gets priced.
                    if (quote.priceSuggestion() <= 0L) continue;
                    RecipeInfo candidate = new RecipeInfo(draft.recipeId(), draft.outputCount(), quote.ingredientCost(), quote.priceSuggestion(), quote.ingredientSummary());
                    // Among several recipes for the same result, the cheapest suggestion wins.
                    if (best == null || candidate.priceSuggestion() < best.priceSuggestion()) best = candidate;
                }
                if (best == null) continue;
                long base = prices.getOrDefault(resultId, 0L);
                // A price never drops below the one already in the table. For example, a default
                // of 50 with a recipe suggestion of 30 stays 50, while a suggestion of 70 raises
                // it to 70.
                long next = Math.max(base, best.priceSuggestion());
                Long previous = prices.put(resultId, next);
                resolved.put(resultId, best);
                // Both sides unbox to long, so this compares values. A newly priced item counts as
                // a change and triggers another pass.
                if (previous == null || previous != next) changed = true;
            }
            if (!changed) break;
        }
        return resolved;
    }

    /**
     * Costs a recipe by taking the cheapest positively priced choice in each slot. Unpriced
     * choices count as 0 and are skipped. If any slot has no priced choice, the whole quote is
     * zero.
     */
    private static RecipeQuote quoteRecipe(RecipeDraft draft, Map<String, Long> prices) {
        long ingredientCost = 0L;
        List<String> ingredients = new ArrayList<>();
        for (List<String> choices : draft.ingredients()) {
            long bestPrice = Long.MAX_VALUE;
            String bestId = "";
            for (String choice : choices) {
                long price = prices.getOrDefault(choice, 0L);
                if (price > 0L && price < bestPrice) {
                    bestPrice = price;
                    bestId = choice;
                }
            }
            if (bestPrice == Long.MAX_VALUE) return new RecipeQuote(0L, 0L, "");
            ingredientCost += bestPrice;
            // The summary lists at most 12 ingredients, but the cost still includes every slot.
            if (ingredients.size() < 12) ingredients.add(bestId + "=" + bestPrice);
        }
        // Adds an 18% margin and spreads the cost over the output count. For example, a cost of
        // 100 with 4 outputs gives round(118 / 4) = round(29.5) = 30, and the result is never
        // below 1 once the cost is positive.
        long suggested = ingredientCost <= 0L ? 0L : Math.max(1L, Math.round((ingredientCost * 1.18D) / draft.outputCount()));
        return new RecipeQuote(ingredientCost, suggested, String.join(";", ingredients));
    }

    /**
     * Fills every common row field from the release defaults for this type, id and stack size.
     * Both price fields start at the default price, and each price or stock pair gets the same
     * value.
     */
    private static JsonObject baseEntry(ResourceLocation id, String type, int stackSize) {
        JsonObject e = new JsonObject();
        MarketReleaseDefaults.Defaults defaults = MarketReleaseDefaults.forEntry(type, id.toString(), stackSize);
        e.addProperty("sourceId", id.toString());
        e.addProperty("type", type);
        e.addProperty("namespace", id.getNamespace());
        e.addProperty("path", id.getPath());
        e.addProperty("pricingVersion", "release-2026-06-02-v317-explosives-economy");
        e.addProperty("category", defaults.category());
        e.addProperty("priceEnabled", defaults.priceEnabled());
        e.addProperty("tradeEnabled", defaults.tradeEnabled());
        e.addProperty("stockEnabled", defaults.stockEnabled());
        e.addProperty("currentPrice", defaults.price());
        e.addProperty("basePrice", defaults.price());
        e.addProperty("buyPrice", defaults.buyPrice());
        e.addProperty("sellPrice", defaults.sellPrice());
        e.addProperty("marketBuyPrice", defaults.buyPrice());
        e.addProperty("marketSellPrice", defaults.sellPrice());
        e.addProperty("priceSpreadPercent", defaults.spreadPercent());
        e.addProperty("minPrice", defaults.minPrice());
        e.addProperty("maxPrice", defaults.maxPrice());
        e.addProperty("marketStock", defaults.stock());
        e.addProperty("availableQuantity", defaults.stock());
        e.addProperty("quantityAvailable", defaults.stock());
        e.addProperty("marketStockMin", defaults.marketStockMin());
        e.addProperty("marketStockMax", defaults.marketStockMax());
        e.addProperty("marketBuyLimit", defaults.buyLimit());
        e.addProperty("marketSellLimit", defaults.sellLimit());
        e.addProperty("buyImpact", defaults.impact());
        e.addProperty("sellImpact", defaults.impact());
        e.addProperty("priceSource", "RARITY_DEFAULT");
        e.addProperty("aiImpactWeight", 1.0D);
        e.addProperty("warImpactWeight", 1.0D);
        e.addProperty("tradeImpactWeight", 1.0D);
        e.addProperty("infiniteLiquidity", false);
        e.addProperty("autoCreateAsset", false);
        return e;
    }

    /**
     * Raises an item's market fields to recipe-based values only when the item has a positive
     * default price, is not in the locked set, and the recipe suggestion is higher. Otherwise the
     * row keeps its defaults. For example, a base of 10 with a suggestion of 30 gets recomputed,
     * but a base of 40 does not.
     */
    private static void applyRecipePrice(JsonObject entry, ResourceLocation id, RecipeInfo recipe) {
        long suggested = recipe.priceSuggestion();
        if (suggested <= 0L || id == null) return;
        if (recipePriceLocked(id.toString())) return;
        long current = entry.has("basePrice") ? entry.get("basePrice").getAsLong() : 0L;
        if (current <= 0L || suggested <= current) return;
        String type = stringProp(entry, "type");
        // The stored stack size is clamped to the range 1 to 64 before it is passed to the price
        // adjustment.
        int stackSize = Math.max(1, (int) Math.min(64L, entry.has("stackSize") ? entry.get("stackSize").getAsLong() : 64L));
        MarketReleaseDefaults.Defaults adjusted = MarketReleaseDefaults.adjustedForPrice(type, id.toString(), stackSize, suggested);
        entry.addProperty("basePrice", adjusted.price());
        // Unlike baseEntry, the current price here follows the adjusted buy price rather than the
        // base price.
        entry.addProperty("currentPrice", adjusted.buyPrice());
        entry.addProperty("buyPrice", adjusted.buyPrice());
        entry.addProperty("sellPrice", adjusted.sellPrice());
        entry.addProperty("marketBuyPrice", adjusted.buyPrice());
        entry.addProperty("marketSellPrice", adjusted.sellPrice());
        entry.addProperty("priceSpreadPercent", adjusted.spreadPercent());
        entry.addProperty("minPrice", adjusted.minPrice());
        entry.addProperty("maxPrice", adjusted.maxPrice());
        entry.addProperty("marketStock", adjusted.stock());
        entry.addProperty("availableQuantity", adjusted.stock());
        entry.addProperty("quantityAvailable", adjusted.stock());
        entry.addProperty("marketStockMin", adjusted.marketStockMin());
        entry.addProperty("marketStockMax", adjusted.marketStockMax());
        entry.addProperty("marketBuyLimit", adjusted.buyLimit());
        entry.addProperty("marketSellLimit", adjusted.sellLimit());
        entry.addProperty("buyImpact", adjusted.impact());
        entry.addProperty("sellImpact", adjusted.impact());
        entry.addProperty("priceSource", "RECIPE_RECURSIVE_PLUS_RARITY");
    }

    /**
     * Wood and log paths, ores, and a fixed list of storage blocks keep their default price even
     * when a recipe suggests more. Only the part after the namespace colon is matched, ignoring
     * case.
     */
    private static boolean recipePriceLocked(String rawId) {
        String id = rawId == null ? "" : rawId.toLowerCase(Locale.ROOT);
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        if (path.endsWith("_planks") || path.endsWith("_log") || path.endsWith("_wood") || path.startsWith("stripped_")) return true;
        if (path.endsWith("_ore") || (path.startsWith("deepslate_") && path.endsWith("_ore"))) return true;
        return path.equals("diamond_block")
            || path.equals("emerald_block")
            || path.equals("iron_block")
            || path.equals("gold_block")
            || path.equals("copper_block")
            || path.equals("coal_block")
            || path.equals("redstone_block")
            || path.equals("lapis_block")
            || path.equals("netherite_block")
            || path.equals("raw_iron_block")
            || path.equals("raw_gold_block")
            || path.equals("raw_copper_block")
            || path.equals("quartz_block")
            || path.equals("amethyst_block");
    }

    /**
     * Writes one quoted CSV row per entry in the same order as the upload. Missing fields become
     * empty cells. Any failure is logged at debug level and does not stop the upload.
     */
    private static void writeReleaseDefaultsCsv(List<CatalogEntry> entries) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Path out = mc.gameDirectory.toPath().resolve("vrrw-market-release-defaults-release-2026-06-02-v317-explosives-economy.csv");
            StringBuilder csv = new StringBuilder(262_144);
            csv.append("type,sourceId,displayName,category,basePrice,currentPrice,buyPrice,sellPrice,priceSpreadPercent,minPrice,maxPrice,marketStock,marketStockMin,marketStockMax,buyLimit,sellLimit,tradeEnabled,priceEnabled,stockEnabled,stackSize,priceSource,recipePriceSuggestion,recipeIngredientCost,recipeId\n");
            for (CatalogEntry entry : entries) {
                JsonObject p = entry.payload();
                appendCsv(csv, entry.type());
                appendCsv(csv, stringProp(p, "sourceId"));
                appendCsv(csv, stringProp(p, "displayName"));
                appendCsv(csv, stringProp(p, "category"));
                appendCsv(csv, stringProp(p, "basePrice"));
                appendCsv(csv, stringProp(p, "currentPrice"));
                appendCsv(csv, stringProp(p, "buyPrice"));
                appendCsv(csv, stringProp(p, "sellPrice"));
                appendCsv(csv, stringProp(p, "priceSpreadPercent"));
                appendCsv(csv, stringProp(p, "minPrice"));
                appendCsv(csv, stringProp(p, "maxPrice"));
                appendCsv(csv, stringProp(p, "marketStock"));
                appendCsv(csv, stringProp(p, "marketStockMin"));
                appendCsv(csv, stringProp(p, "marketStockMax"));
                appendCsv(csv, stringProp(p, "marketBuyLimit"));
                appendCsv(csv, stringProp(p, "marketSellLimit"));
                appendCsv(csv, stringProp(p, "tradeEnabled"));
                appendCsv(csv, stringProp(p, "priceEnabled"));
                appendCsv(csv, stringProp(p, "stockEnabled"));
                appendCsv(csv, stringProp(p, "stackSize"));
                appendCsv(csv, stringProp(p, "priceSource"));
                appendCsv(csv, stringProp(p, "recipePriceSuggestion"));
                appendCsv(csv, stringProp(p, "recipeIngredientCost"));
                appendCsv(csv, stringProp(p, "recipeId"));
                // Removes the trailing comma left by the last appendCsv before ending the row.
                csv.setLength(csv.length() - 1);
                csv.append('\n');
            }
            Files.writeString(out, csv.toString(), StandardCharsets.UTF_8);
            LOGGER.info("[CatalogSync] Release defaults table written: {}", out);
        } catch (Throwable t) {
            LOGGER.debug("[CatalogSync] Release defaults CSV skipped: {}", t.toString());
        }
    }

    /**
     * Quotes every value and doubles embedded quotes, so commas and quotes inside display names do
     * not break columns. Each call leaves a trailing comma.
     */
    private static void appendCsv(StringBuilder csv, String value) {
        String v = value == null ? "" : value;
        csv.append('"').append(v.replace("\"", "\"\"")).append('"').append(',');
    }

    /**
     * Returns "" for a missing or JSON-null key. Numbers and booleans come back as their text
     * form.
     */
    private static String stringProp(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    /**
     * Splits the given slice into separate items and blocks arrays and wraps them with fixed
     * upload metadata plus this batch's position.
     */
    private static JsonObject buildBatch(List<CatalogEntry> entries, int batch, int totalBatches) {
        JsonArray items = new JsonArray();
        JsonArray blocks = new JsonArray();
        for (CatalogEntry entry : entries) {
            if ("BLOCK".equals(entry.type())) blocks.add(entry.payload());
            else items.add(entry.payload());
        }
        JsonObject body = new JsonObject();
        body.addProperty("worldId", "client_runtime_registry");
        body.addProperty("uploadKind", "CLIENT_RUNTIME_REGISTRY_SCAN");
        body.addProperty("uploadedBy", "wix_admin_member");
        body.addProperty("autoCreateAssets", false);
        body.addProperty("catalogStorageMode", "SHARDED_RUNTIME");
        body.addProperty("runtimeCatalogShardsEnabled", true);
        body.addProperty("catalogRowBudget", 400);
        body.addProperty("gameVersion", SharedConstants.getCurrentVersion().getName());
        body.addProperty("modVersion", "intelligentvillagers");
        body.addProperty("batch", batch);
        body.addProperty("totalBatches", totalBatches);
        // Only the final batch sets this flag.
        body.addProperty("includeCounts", batch == totalBatches);
        body.add("items", items);
        body.add("blocks", blocks);
        return body;
    }

    /**
     * Status 0 is retried along with 429, 502, 503 and 504. Any other failing code fails the batch
     * on the first try.
     */
    private static boolean isRetryableStatus(int statusCode) {
        return statusCode == 0 || statusCode == 429 || statusCode == 502 || statusCode == 503 || statusCode == 504;
    }

    private static void sleepBeforeRetry(int attempt) {
        try {
            Thread.sleep(RETRY_DELAY_MS * Math.max(1, attempt));
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The retry loop then goes on without the full delay.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Collapses runs of whitespace to single spaces and falls back to the registry id when the
     * text is blank.
     */
    private static String safeText(String value, ResourceLocation fallback) {
        String v = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return v.isBlank() ? fallback.toString() : v;
    }

    /**
     * Always builds a running snapshot. Callers end a run by chaining finished.
     */
    private static ProgressSnapshot progress(int total, int uploaded, int inserted, int assetsCreated, int skipped,
                                             String status, String error) {
        return new ProgressSnapshot(true, false, false, total, uploaded, inserted, assetsCreated, skipped, status, error);
    }

    private record CatalogEntry(String type, JsonObject payload) {}

    /**
     * One crafting recipe before pricing. Each inner list holds the alternative item ids for one
     * ingredient slot.
     */
    private record RecipeDraft(String recipeId, int outputCount, List<List<String>> ingredients) {}

    /**
     * A zero price suggestion marks a recipe that could not be priced.
     */
    private record RecipeQuote(long ingredientCost, long priceSuggestion, String ingredientSummary) {}

    /**
     * The recipe chosen for a result item, with the values that become the recipe fields on its
     * row.
     */
    private record RecipeInfo(String recipeId, int outputCount, long ingredientCost, long priceSuggestion, String ingredientSummary) {}

    public record ProgressSnapshot(
        boolean running,
        boolean done,
        boolean success,
        int total,
        int uploaded,
        int inserted,
        int assetsCreated,
        int skipped,
        String status,
        String error
    ) {
        static ProgressSnapshot idle() {
            return new ProgressSnapshot(false, false, false, 0, 0, 0, 0, 0, "", "");
        }

        /**
         * Rounded and clamped to 0 to 100, and 0 when the total is 0. For example, 80 of 170 gives
         * 47.
         */
        int percent() {
            if (total <= 0) return 0;
            return Math.max(0, Math.min(100, (int) Math.round((uploaded * 100.0D) / total)));
        }

        /**
         * Copies the counts, status and error, and switches the state from running to done with
         * the given outcome.
         */
        ProgressSnapshot finished(boolean ok) {
            return new ProgressSnapshot(false, true, ok, total, uploaded, inserted, assetsCreated, skipped, status, error);
        }
    }
}
