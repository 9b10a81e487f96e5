/*
 * Collects every item and block from the game's built-in registries into JSON catalog entries
 * priced from rarity defaults, raising an item's price when its first collected crafting recipe
 * quotes higher, and writes all entries to a CSV file in the game directory. A background task
 * then hashes each entry and compares the hashes with those stored by the last sync. It uploads
 * only changed or new entries, in batches, and retries on a few transient statuses. Stored hashes
 * are replaced only when nothing changed or every batch succeeded, so a failed run resends the
 * same delta next time. One atomic flag allows a single upload at a time, and a volatile progress
 * snapshot, replaced whole on each step, lets other threads read state for a status line.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.CatalogDeltaStore;
import com.fenravan.iv.globalmarket.MarketReleaseDefaults;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

public final class RuntimeCatalogDeltaUploadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeCatalogDeltaUploadService.class);
    /**
     * Entries per upload request; 200 changed entries become batches of 80, 80 and 40.
     */
    private static final int BATCH_SIZE = 80;
    /**
     * Counts the first request too, so a batch gets at most two retries.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Multiplied by the attempt number in sleepBeforeRetry: 1200 ms after attempt 1 and 2400 ms
     * after attempt 2.
     */
    private static final long RETRY_DELAY_MS = 1_200L;
    /**
     * Set by a successful compareAndSet in startUpload and cleared only in the finally block of
     * runDeltaUpload, so it stays true for the whole background run.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Always replaced by a new record rather than mutated, so a reader on another thread sees the
     * fields of one consistent state.
     */
    private static volatile ProgressSnapshot snapshot = ProgressSnapshot.idle();

    private RuntimeCatalogDeltaUploadService() {
    }

    /**
     * Returns false and changes nothing while an upload is running. Otherwise it publishes a
     * running snapshot before queuing the work on the default async pool, so a caller reading the
     * snapshot right after this call sees the new run rather than the previous result.
     */
    public static boolean startUpload() {
        if (!RUNNING.compareAndSet(false, true)) {
            return false;
        }
        snapshot = new ProgressSnapshot(true, false, false, 0, 0, 0, 0, 0, "Catalog Delta Sync: comparing runtime registry to last sync", "");
        CompletableFuture.runAsync(RuntimeCatalogDeltaUploadService::runDeltaUpload);
        return true;
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    public static ProgressSnapshot snapshot() {
        return snapshot;
    }

    public static String statusLine() {
        // Reads the volatile field once so every value in the line comes from the same record.
        ProgressSnapshot s = snapshot;
        // Idle state (neither running nor done) yields an empty line.
        if (!s.running() && !s.done()) {
            return "";
        }
        if (s.running()) {
            return "Catalog Delta Sync " + s.percent() + "% (" + s.uploaded() + "/" + s.total() + ") - " + s.status();
        }
        if (s.success()) {
            return "Catalog Delta Sync done: " + s.uploaded() + "/" + s.total() + " delta sent, inserted " + s.inserted() + ", skipped " + s.skipped();
        }
        // Failure: shows the error text, or the status when the error is blank.
        return "Catalog Delta Sync error: " + (s.error().isBlank() ? s.status() : s.error());
    }

    /**
     * Runs on a background thread. Any throwable ends in a failed snapshot, and the finally block
     * always clears the running flag, so a later startUpload can begin even after a crash.
     */
    private static void runDeltaUpload() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Falls back to the working directory when there is no client instance or game
            // directory; this path is where the hash store is loaded and saved.
            Path gameDir = (mc != null && mc.gameDirectory != null) ? mc.gameDirectory.toPath() : Path.of(".");

            // 1) Alle Eintraege der Live-Registry einsammeln (ITEM + BLOCK).
            List<CatalogEntry> allEntries = collectEntries();
            // CSV-Datei mit allen Eintraegen wird unabhaengig vom Delta geschrieben.
            writeReleaseDefaultsCsv(allEntries);
            // Counts blocks and items together, so this is the full registry size used in the log,
            // the no-change snapshot and each batch body.
            int total = allEntries.size();
            // An empty registry finishes as a failure and leaves the stored hashes untouched.
            if (total == 0) {
                snapshot = new ProgressSnapshot(false, true, false, 0, 0, 0, 0, 0, "No registry entries found", "No registry entries found");
                return;
            }

            // 2) Delta bilden: nur Eintraege, deren Inhalt-Hash anders ist als
            //    beim letzten Sync.
            Map<String, String> knownHashes = CatalogDeltaStore.load(gameDir);
            // With no stored hashes every entry counts as changed, so the first run uploads the
            // whole catalog.
            boolean firstRun = knownHashes.isEmpty();
            if (firstRun) {
                LOGGER.info("[CatalogDelta] Keine bisherigen Hashes - fuehre initialen Voll-Upload durch ({} Eintraege).", total);
            }

            Map<String, String> newHashes = new HashMap<>(total);
            List<CatalogEntry> delta = new ArrayList<>();
            for (CatalogEntry entry : allEntries) {
                String hash = CatalogDeltaStore.hashEntry(entry.payload());
                String key = CatalogDeltaStore.entryKey(entry.payload());
                // An entry with a blank key is still compared and may be uploaded, but its hash is
                // never put into the map that gets saved.
                if (!key.isBlank()) {
                    newHashes.put(key, hash);
                }
                // A key missing from the stored map is compared against an empty string, so a new
                // entry is treated as changed whenever its hash is not empty.
                boolean changed = firstRun || !hash.equals(knownHashes.getOrDefault(key, ""));
                if (changed) {
                    delta.add(entry);
                }
            }

            if (delta.isEmpty()) {
                // Nichts geaendert -> trotzdem Hashes aktualisieren und nichts hochschicken.
                CatalogDeltaStore.save(gameDir, newHashes);
                // Reports success with total set to the registry size and uploaded 0, so the
                // status line reads 0/total.
                snapshot = new ProgressSnapshot(false, true, true, total, 0, 0, 0, 0,
                        "Catalog Delta Sync: no changes since last sync - nothing uploaded", "");
                LOGGER.info("[CatalogDelta] Keine Aenderungen seit letztem Sync - kein Upload noetig.");
                return;
            }

            LOGGER.info("[CatalogDelta] {} von {} Eintraegen geaendert/neu - sende Delta.", delta.size(), total);
            int inserted = 0;
            int assetsCreated = 0;
            int skipped = 0;
            // Ceiling division: 161 changed entries give (161 + 79) / 80 = 3 batches.
            int totalBatches = (delta.size() + BATCH_SIZE - 1) / BATCH_SIZE;

            // 3) Delta in kleinen Batches an den Wix-Admin-Importpfad senden.
            for (int from = 0, batch = 1; from < delta.size(); from += BATCH_SIZE, batch++) {
                int to = Math.min(from + BATCH_SIZE, delta.size());
                // Progress totals use the delta size, not the registry size, so the percentage
                // tracks only what is actually sent.
                snapshot = progress(delta.size(), from, inserted, assetsCreated, skipped,
                        "uploading delta batch " + batch + "/" + totalBatches, "");
                // subList is a view into delta; delta is not modified during the loop, so the view
                // stays valid.
                JsonObject body = buildBatch(delta.subList(from, to), batch, totalBatches, total);

                WixGroupsApiService.AdminCatalogUploadResult result = null;
                // Stops on success, on a status that isRetryableStatus rejects, or after the last
                // attempt, so result always holds the final response when the loop ends.
                for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
                    result = WixGroupsApiService.adminUploadCatalogBatchBlocking(body);
                    if (result.ok() || !isRetryableStatus(result.statusCode()) || attempt == MAX_ATTEMPTS) {
                        break;
                    }
                    String err = result.error() == null || result.error().isBlank() ? ("HTTP " + result.statusCode()) : result.error();
                    // Publishes the retry and its error before sleeping, so the status line shows
                    // the next attempt number while waiting.
                    snapshot = progress(delta.size(), from, inserted, assetsCreated, skipped,
                            "delta batch " + batch + "/" + totalBatches + " retry " + (attempt + 1) + "/" + MAX_ATTEMPTS, err);
                    LOGGER.warn("[CatalogDelta] Batch {}/{} got {}, retrying", batch, totalBatches, err);
                    sleepBeforeRetry(attempt);
                }

                // One batch failing after its retries ends the whole run; the counters of earlier
                // batches stay in the snapshot, and because hashes are not saved, those batches
                // are sent again on the next sync.
                if (!result.ok()) {
                    String err = result.error() == null || result.error().isBlank() ? ("HTTP " + result.statusCode()) : result.error();
                    snapshot = progress(delta.size(), from, inserted, assetsCreated, skipped,
                            "delta batch " + batch + " failed", err).finished(false);
                    LOGGER.warn("[CatalogDelta] Batch {}/{} failed: {} (Hashes NICHT gespeichert, naechster Sync wiederholt das Delta)", batch, totalBatches, err);
                    return;
                }
                // Counters are summed from the per-batch results, so they cover only batches that
                // came back ok.
                inserted += result.inserted();
                assetsCreated += result.assetsCreated();
                skipped += result.skipped();
                // uploaded becomes the end index of this batch, so after batch 2 of 161 entries it
                // reads 160.
                snapshot = progress(delta.size(), to, inserted, assetsCreated, skipped,
                        "delta batch " + batch + "/" + totalBatches + " ok", "");
            }

            // 4) Erst nach vollstaendigem Erfolg die neuen Hashes persistieren.
            CatalogDeltaStore.save(gameDir, newHashes);
            snapshot = progress(delta.size(), delta.size(), inserted, assetsCreated, skipped,
                    "delta sync complete", "").finished(true);
            LOGGER.info("[CatalogDelta] Delta-Sync fertig: {}/{} gesendet, {} inserted, {} skipped.",
                    delta.size(), total, inserted, skipped);
        } catch (Throwable t) {
            // Uses the simple class name when the throwable carries no message.
            String msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            // Keeps the counts of the last published snapshot, so the failure line shows how far
            // the run got.
            snapshot = new ProgressSnapshot(false, true, false, snapshot.total(), snapshot.uploaded(), snapshot.inserted(), snapshot.assetsCreated(), snapshot.skipped(),
                    "runtime catalog delta upload failed", msg);
            LOGGER.warn("[CatalogDelta] Runtime catalog delta upload failed", t);
        } finally {
            RUNNING.set(false);
        }
    }

    /**
     * Builds one entry per registered item and one per registered block. Items that are a crafting
     * result get recipe fields and possibly a raised price, while blocks always get stack size 64.
     * Blocks come first in the returned list, then items, and this order sets which entries share
     * a batch.
     */
    private static List<CatalogEntry> collectEntries() {
        List<CatalogEntry> items = new ArrayList<>();
        List<CatalogEntry> blocks = new ArrayList<>();
        // Recipes are gathered once up front, so each item only needs a map lookup by its id
        // string.
        Map<String, RecipeInfo> craftable = collectCraftingRecipes();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.get(id);
            // The same stack size feeds the rarity defaults and the stackSize property.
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
                // Runs after baseEntry has filled in the rarity prices and may overwrite them.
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
        List<CatalogEntry> out = new ArrayList<>(blocks.size() + items.size());
        out.addAll(blocks);
        out.addAll(items);
        return out;
    }

    /**
     * Groups crafting recipes by the id of their result item, turning each ingredient slot into
     * its list of possible item ids. With no loaded level it returns an empty map, so no item is
     * marked craftable. An exception stops collection, and the recipes gathered up to that point
     * are still resolved.
     */
    private static Map<String, RecipeInfo> collectCraftingRecipes() {
        Map<String, List<RecipeDraft>> drafts = new HashMap<>();
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                return Map.of();
            }
            for (RecipeHolder<CraftingRecipe> holder : mc.level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
                ItemStack result = holder.value().getResultItem(mc.level.registryAccess());
                if (result == null || result.isEmpty()) {
                    continue;
                }
                String resultId = BuiltInRegistries.ITEM.getKey(result.getItem()).toString();
                List<List<String>> ingredientIds = new ArrayList<>();
                for (Ingredient ing : holder.value().getIngredients()) {
                    List<String> choices = new ArrayList<>();
                    for (ItemStack stack : ing.getItems()) {
                        if (stack == null || stack.isEmpty()) {
                            continue;
                        }
                        choices.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                    }
                    // Slots with no non-empty choices are dropped; a recipe left with no slots is
                    // skipped below.
                    if (!choices.isEmpty()) {
                        ingredientIds.add(choices);
                    }
                }
                if (ingredientIds.isEmpty()) {
                    continue;
                }
                // Builds an id from the result when the holder has none, e.g. result
                // minecraft:stick gives minecraft:stick:recipe.
                String recipeId = holder.id() != null ? holder.id().toString() : (resultId + ":recipe");
                // Several recipes for the same result are kept in collection order; only the first
                // is priced later.
                drafts.computeIfAbsent(resultId, k -> new ArrayList<>()).add(new RecipeDraft(recipeId, result.getCount(), ingredientIds));
            }
        } catch (Throwable t) {
            LOGGER.debug("[CatalogDelta] recipe collection failed: {}", t.toString());
        }
        return resolveBestRecipes(drafts);
    }

    /**
     * For each result item it quotes only the first collected recipe. The prices map is shared
     * across all results, so an ingredient default computed once is reused by later quotes. A
     * quote that throws leaves that item without recipe info.
     */
    private static Map<String, RecipeInfo> resolveBestRecipes(Map<String, List<RecipeDraft>> drafts) {
        Map<String, RecipeInfo> resolved = new HashMap<>();
        Map<String, Long> prices = new HashMap<>();
        for (Map.Entry<String, List<RecipeDraft>> entry : drafts.entrySet()) {
            List<RecipeDraft> list = entry.getValue();
            if (list == null || list.isEmpty()) {
                continue;
            }
            RecipeDraft first = list.get(0);
            // Each result item is priced only from its own rarity default, put into the shared map
            // before quoting. Ingredients are priced from their rarity defaults as well, so the
            // quote does not depend on HashMap order.
            long base = MarketReleaseDefaults.forEntry("ITEM", entry.getKey(), 64).price();
            prices.put(entry.getKey(), base);
            try {
                RecipeQuote q = quoteRecipe(first, prices);
                resolved.put(entry.getKey(), new RecipeInfo(first.recipeId(), first.outputCount(), q.ingredientCost(), q.priceSuggestion(), q.ingredientSummary()));
            } catch (Throwable e) {
            }
        }
        return resolved;
    }

    /**
     * For each slot it picks the cheapest choice with a positive price and adds that to the cost.
     * The suggested unit price is cost times 1.18 divided by output count, rounded, with a minimum
     * of 1. Example: slots priced 10, 10 and 4 with output 4 give cost 24; 24 × 1.18 = 28.32,
     * divided by 4 is 7.08, which rounds to 7.
     */
    private static RecipeQuote quoteRecipe(RecipeDraft draft, Map<String, Long> prices) {
        long ingredientCost = 0L;
        List<String> ingredients = new ArrayList<>();
        for (List<String> choices : draft.ingredients()) {
            long bestPrice = Long.MAX_VALUE;
            String bestId = "";
            for (String choice : choices) {
                // Ingredients without a price yet take their rarity default. A zero price is
                // skipped by the positive-price check, so it can never be picked as the cheapest choice.
                long price = prices.computeIfAbsent(choice, k -> MarketReleaseDefaults.forEntry("ITEM", k, 64).price());
                if (price > 0L && price < bestPrice) {
                    bestPrice = price;
                    bestId = choice;
                }
            }
            // A slot with no positive-priced choice makes the whole quote zero, and
            // applyRecipePrice then ignores it.
            if (bestPrice == Long.MAX_VALUE) {
                return new RecipeQuote(0L, 0L, "");
            }
            ingredientCost += bestPrice;
            // The summary lists at most 12 slots as id=price pairs joined by semicolons, but the
            // cost always includes every slot.
            if (ingredients.size() < 12) {
                ingredients.add(bestId + "=" + bestPrice);
            }
        }
        // outputCount comes from a non-empty result stack, so the division has a count of at least
        // 1.
        long suggested = ingredientCost <= 0L ? 0L : Math.max(1L, Math.round(ingredientCost * 1.18 / draft.outputCount()));
        return new RecipeQuote(ingredientCost, suggested, String.join(";", ingredients));
    }

    /**
     * Fills every pricing, stock and trade field from the rarity defaults for the type, id and
     * stack size. Several fields repeat one default: basePrice and currentPrice both hold the
     * price, the market buy and sell prices match the plain ones, the three stock fields share one
     * value, and both impacts share one value. Automatic asset creation is switched off per entry
     * here and for the whole batch in buildBatch.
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
        // Marks the prices as rarity defaults; applyRecipePrice changes this when it raises the
        // price.
        e.addProperty("priceSource", "RARITY_DEFAULT");
        e.addProperty("aiImpactWeight", 1.0);
        e.addProperty("warImpactWeight", 1.0);
        e.addProperty("tradeImpactWeight", 1.0);
        e.addProperty("infiniteLiquidity", false);
        e.addProperty("autoCreateAsset", false);
        return e;
    }

    /**
     * Only ever raises a price. It returns with no change when the suggestion is not positive, the
     * current base price is not positive, or the suggestion does not exceed it. Example: with base
     * 20, a suggestion of 7 changes nothing, while 30 recomputes every default for a price of 30.
     * After a raise, currentPrice holds the adjusted buy price, whereas baseEntry had set it to
     * the base price.
     */
    private static void applyRecipePrice(JsonObject entry, ResourceLocation id, RecipeInfo recipe) {
        long suggested = recipe.priceSuggestion();
        if (suggested <= 0L || id == null) return;
        long current = entry.has("basePrice") ? entry.get("basePrice").getAsLong() : 0L;
        if (current <= 0L || suggested <= current) return;
        String type = stringProp(entry, "type");
        // Clamps the stored stack size to the range 1 to 64 before computing the adjusted
        // defaults.
        int stackSize = Math.max(1, (int) Math.min(64L, entry.has("stackSize") ? entry.get("stackSize").getAsLong() : 64L));
        MarketReleaseDefaults.Defaults adjusted = MarketReleaseDefaults.adjustedForPrice(type, id.toString(), stackSize, suggested);
        entry.addProperty("basePrice", adjusted.price());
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
     * Writes every entry, not just the delta, as CSV. Each run overwrites the file with a header
     * of 24 columns in the same order as the appendCsv calls. The buyLimit and sellLimit columns
     * take the marketBuyLimit and marketSellLimit properties, and recipe columns stay empty for
     * blocks and items without a recipe. Any failure is swallowed, so the upload goes on without
     * the file.
     */
    private static void writeReleaseDefaultsCsv(List<CatalogEntry> entries) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Path out = mc.gameDirectory.toPath().resolve("vrrw-market-release-defaults-release-2026-06-02-v317-explosives-economy.csv");
            // Starts with 256 KiB of capacity so a large registry needs few buffer resizes.
            StringBuilder csv = new StringBuilder(256 * 1024);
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
                // Removes the comma appendCsv leaves after the last field before ending the row.
                csv.setLength(csv.length() - 1);
                csv.append('\n');
            }
            Files.writeString(out, csv.toString(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
        }
    }

    /**
     * Quotes every field and doubles any embedded quote, so commas and quotes in a display name
     * stay in one cell: a"b becomes "a""b", and null becomes an empty quoted field.
     */
    private static void appendCsv(StringBuilder csv, String value) {
        String v = value == null ? "" : value;
        csv.append('"').append(v.replace("\"", "\"\"")).append('"').append(',');
    }

    private static String stringProp(JsonObject object, String key) {
        // Returns an empty string for a null object, a missing key or a JSON null; numbers and
        // booleans come back in their string form.
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    /**
     * Entries typed BLOCK go into the blocks array and every other entry goes into items.
     * registryTotal carries the full registry count, while batch and totalBatches describe the
     * delta split.
     */
    private static JsonObject buildBatch(List<CatalogEntry> entries, int batch, int totalBatches, int totalRegistry) {
        JsonArray items = new JsonArray();
        JsonArray blocks = new JsonArray();
        for (CatalogEntry entry : entries) {
            if ("BLOCK".equals(entry.type())) {
                blocks.add(entry.payload());
            } else {
                items.add(entry.payload());
            }
        }

        JsonObject body = new JsonObject();
        body.addProperty("worldId", "client_runtime_registry");
        body.addProperty("uploadKind", "CLIENT_RUNTIME_REGISTRY_DELTA_V1");
        body.addProperty("uploadedBy", "wix_admin_member");
        body.addProperty("autoCreateAssets", false);
        body.addProperty("catalogStorageMode", "SHARDED_RUNTIME");
        body.addProperty("runtimeCatalogShardsEnabled", true);
        body.addProperty("catalogRowBudget", 400);
        body.addProperty("gameVersion", SharedConstants.getCurrentVersion().getName());
        body.addProperty("modVersion", "intelligentvillagers");
        body.addProperty("batch", batch);
        body.addProperty("totalBatches", totalBatches);
        body.addProperty("deltaMode", true);
        body.addProperty("registryTotal", totalRegistry);
        // Only the final batch asks for counts.
        body.addProperty("includeCounts", batch == totalBatches);
        body.add("items", items);
        body.add("blocks", blocks);
        return body;
    }

    /**
     * Treats status 0, 429, 502, 503 and 504 as retryable; any other failing status ends the batch
     * at once.
     */
    private static boolean isRetryableStatus(int statusCode) {
        return statusCode == 0 || statusCode == 429 || statusCode == 502 || statusCode == 503 || statusCode == 504;
    }

    /**
     * Waits longer on each attempt. If interrupted, it restores the interrupt flag instead of
     * swallowing it, and the retry loop still makes its next attempt.
     */
    private static void sleepBeforeRetry(int attempt) {
        try {
            Thread.sleep(RETRY_DELAY_MS * Math.max(1, attempt));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String safeText(String value, ResourceLocation fallback) {
        // Collapses whitespace runs and trims: "  Oak\n Planks " becomes "Oak Planks"; a null or
        // blank name falls back to the id string.
        String v = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return v.isBlank() ? fallback.toString() : v;
    }

    /**
     * Always a running snapshot that is not yet done; callers use finished to turn it into a final
     * result.
     */
    private static ProgressSnapshot progress(int total, int uploaded, int inserted, int assetsCreated, int skipped, String status, String error) {
        return new ProgressSnapshot(true, false, false, total, uploaded, inserted, assetsCreated, skipped, status, error);
    }

    /**
     * type repeats the payload's type field; buildBatch uses it to split items from blocks and the
     * CSV uses it for its first column.
     */
    private record CatalogEntry(String type, JsonObject payload) {
    }

    /**
     * ingredients holds one list per slot with the item ids that can fill that slot.
     */
    private record RecipeDraft(String recipeId, int outputCount, List<List<String>> ingredients) {
    }

    private record RecipeQuote(long ingredientCost, long priceSuggestion, String ingredientSummary) {
    }

    private record RecipeInfo(String recipeId, int outputCount, long ingredientCost, long priceSuggestion, String ingredientSummary) {
    }

    /**
     * Flags mark three states: idle has every flag false, running means an upload is in progress,
     * and done with success true or false is the final outcome. total and uploaded count delta
     * entries, except in the no-change case, where total is the registry size.
     */
    public record ProgressSnapshot(boolean running, boolean done, boolean success, int total, int uploaded, int inserted, int assetsCreated, int skipped, String status, String error) {
        static ProgressSnapshot idle() {
            return new ProgressSnapshot(false, false, false, 0, 0, 0, 0, 0, "", "");
        }

        /**
         * Rounds and clamps to 0 to 100, and gives 0 when total is not positive: 37 of 80 gives
         * 46.25, which becomes 46.
         */
        int percent() {
            if (total <= 0) return 0;
            return Math.max(0, Math.min(100, (int) Math.round((uploaded * 100.0) / total)));
        }

        /**
         * Keeps all counters and messages and only switches the flags to a final state.
         */
        ProgressSnapshot finished(boolean ok) {
            return new ProgressSnapshot(false, true, ok, total, uploaded, inserted, assetsCreated, skipped, status, error);
        }
    }
}
