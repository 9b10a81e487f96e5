// Stand-in for Minecraft's TagsProvider: only what this mod calls; the game itself is not served here.
package net.minecraft.data.tags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class TagsProvider<T> implements DataProvider {
    protected final PackOutput output;
    protected final ResourceKey<? extends Registry<T>> registryKey;
    protected final CompletableFuture<HolderLookup.Provider> lookupProvider;
    protected final String modId;
    protected final Map<ResourceLocation, List<String>> builders = new LinkedHashMap<>();

    /**
     * The file helper is dropped here; NeoForge's provider keeps it to check that referenced tags
     * exist.
     */
    protected TagsProvider(PackOutput output, ResourceKey<? extends Registry<T>> registryKey,
                           CompletableFuture<HolderLookup.Provider> lookupProvider, String modId, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.registryKey = registryKey;
        this.lookupProvider = lookupProvider;
        this.modId = modId;
    }

    protected abstract void addTags(HolderLookup.Provider provider);

    protected TagAppender<T> tag(TagKey<T> tag) {
        return new TagAppender<>(builders.computeIfAbsent(tag.location(), k -> new ArrayList<>()));
    }

    @Override
    public String getName() { return "Tags for " + registryKey.location() + " mod id " + modId; }

    public static class TagAppender<T> {
        private final List<String> entries;

        protected TagAppender(List<String> entries) {
            this.entries = entries;
        }

        public TagAppender<T> addOptional(ResourceLocation id) {
            // Entries are kept as the id text with a trailing "?", not as Minecraft tag entries.
            entries.add(id + "?");
            return this;
        }
    }
}
