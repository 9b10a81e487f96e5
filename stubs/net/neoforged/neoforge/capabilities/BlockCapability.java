// Stand-in for NeoForge's BlockCapability: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A capability looked up on blocks: the providers registered through RegisterCapabilitiesEvent, then the game's own. */
public final class BlockCapability<T, C> {
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new ConcurrentHashMap<>();
    private final ICapabilityProvider<BlockEntity, C, T> vanillaProvider;

    BlockCapability(ICapabilityProvider<BlockEntity, C, T> vanillaProvider) {
        this.vanillaProvider = vanillaProvider;
    }

    @SuppressWarnings("unchecked")
    void register(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    public T getCapability(Level level, BlockPos pos, BlockEntity blockEntity, C context) {
        BlockEntity be = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        // No block entity means null here; NeoForge also asks providers registered per block.
        if (be == null) {
            return null;
        }
        ICapabilityProvider<BlockEntity, C, T> provider = providers.get(be.getType());
        if (provider == null && be.getClass().getName().startsWith("net.minecraft.")) {
            provider = vanillaProvider;
        }
        return provider == null ? null : provider.getCapability(be, context);
    }
}
