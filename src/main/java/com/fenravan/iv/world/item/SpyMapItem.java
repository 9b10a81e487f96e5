/*
 * Carries a captured set of chunk colours for a target city on a one-item stack and delivers it to
 * the holder's client when the map is used. createFilledMap writes parallel arrays of chunk keys
 * and colours into custom data, together with the city name and a count. On the server, use reads
 * the arrays back, checks that they line up, sends them in one packet and consumes the map.
 * Tooltip, glint and display name all read the same data through getMapData, keying off the count
 * or the city name rather than the arrays.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.client.renderer.SpyMapRenderer;
import com.fenravan.iv.net.s2c.spy.SpyMapDataS2C;
import com.fenravan.iv.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spionagekarte - trägt die Chunk-Farbdaten einer Zielstadt.
 * Wenn ein Spieler diese Map "anwendet", werden die Daten per Paket an seinen Client gesendet.
 */
public class SpyMapItem extends Item {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpyMapItem.class);
    
    // NBT Keys
    private static final String TAG_CHUNK_KEYS = "ChunkKeys";      // long[] - Chunk Koordinaten
    private static final String TAG_CHUNK_COLORS = "ChunkColors";  // int[] - Farben je Chunk
    private static final String TAG_TARGET_CITY_NAME = "TargetCityName";
    /**
     * Written alongside the arrays by createFilledMap; the tooltip and glint test this key, so a
     * stack that has arrays but no count shows as blank.
     */
    private static final String TAG_CHUNK_COUNT = "ChunkCount";

    public SpyMapItem(Properties properties) {
        super(properties.stacksTo(1)); // Karten sind einzigartig
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Returns the shared renderer from SpyMapRenderer rather than creating a new one
                // per call.
                return SpyMapRenderer.getInstance();
            }
        });
    }

    /**
     * Rechtsklick mit der Spionagekarte - wendet sie auf den Spieler an!
     * Die Chunk-Daten werden an den Client des Spielers gesendet und die Karte wird verbraucht.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // Works on a copy of the tag, so nothing read here changes the stack.
            CompoundTag data = getMapData(stack);
            
            if (data != null && data.contains(TAG_CHUNK_KEYS)) {
                // Hole die Chunk-Daten aus dem NBT
                long[] chunkKeys = data.getLongArray(TAG_CHUNK_KEYS);
                int[] chunkColors = data.getIntArray(TAG_CHUNK_COLORS);
                
                // The arrays are matched by index, so colour i belongs to key i. An empty key list
                // or differing lengths, e.g. 40 keys with 39 colours, is rejected as corrupt, and
                // the map is not consumed.
                if (chunkKeys.length == 0 || chunkKeys.length != chunkColors.length) {
                    serverPlayer.displayClientMessage(
                        Component.translatable("item.intelligentvillagers.spy_map.corrupt").withStyle(ChatFormatting.RED),
                        true
                    );
                    return InteractionResultHolder.fail(stack);
                }
                
                // Anwenden der Karte direkt beim Spieler - die Chunks werden auf der Karte angezeigt!
                PacketDistributor.sendToPlayer(serverPlayer, new SpyMapDataS2C(chunkKeys, chunkColors));
                
                // Read only after the packet has been sent; the packet carries only keys and
                // colours, and the name is used for the chat message and the log.
                String cityName = data.getString(TAG_TARGET_CITY_NAME);
                
                serverPlayer.displayClientMessage(
                    Component.translatable(
                        "item.intelligentvillagers.spy_map.applied",
                        cityName, chunkKeys.length
                    ).withStyle(ChatFormatting.GREEN),
                    false
                );
                
                LOGGER.info("[SPY-MAP] Spieler {} hat Spionagekarte von '{}' angewendet ({} Chunks)", 
                    serverPlayer.getName().getString(), cityName, chunkKeys.length);
                
                // Card wird verbraucht
                stack.shrink(1);
                // Returns consume after shrinking the stack, which marks the map as used up on
                // this use.
                return InteractionResultHolder.consume(stack);
            } else {
                serverPlayer.displayClientMessage(
                    Component.translatable("item.intelligentvillagers.spy_map.empty").withStyle(ChatFormatting.RED),
                    true
                );
                return InteractionResultHolder.fail(stack);
            }
        }
        
        // The client side, and any player that is not a server player, fall through to success
        // without touching the stack.
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        
        CompoundTag data = getMapData(stack);
        if (data != null && data.contains(TAG_CHUNK_COUNT)) {
            String cityName = data.getString(TAG_TARGET_CITY_NAME);
            // Shows the stored count, which matches the array length because createFilledMap
            // writes both from the same map size.
            int chunkCount = data.getInt(TAG_CHUNK_COUNT);
            
            tooltip.add(Component.translatable("item.intelligentvillagers.spy_map.target", cityName).withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("item.intelligentvillagers.spy_map.chunks", chunkCount).withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("item.intelligentvillagers.spy_map.hint").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        } else {
            tooltip.add(Component.translatable("item.intelligentvillagers.spy_map.blank").withStyle(ChatFormatting.GRAY));
        }
    }
    
    @Override
    public boolean isFoil(ItemStack stack) {
        // Beschriebene Spionagekarten glänzen
        CompoundTag data = getMapData(stack);
        return data != null && data.contains(TAG_CHUNK_COUNT);
    }
    
    @Override
    public Component getName(ItemStack stack) {
        CompoundTag data = getMapData(stack);
        if (data != null && data.contains(TAG_TARGET_CITY_NAME)) {
            String cityName = data.getString(TAG_TARGET_CITY_NAME);
            return Component.translatable("item.intelligentvillagers.spy_map.named", cityName);
        }
        return Component.translatable("item.intelligentvillagers.spy_map");
    }
    
    // --- Helper Methods ---
    
    public static CompoundTag getMapData(ItemStack stack) {
        // Returns null when the stack has no custom data at all, so every caller checks for null
        // before reading keys.
        if (!stack.has(DataComponents.CUSTOM_DATA)) {
            return null;
        }
        var customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return null;
        }
        // Returns a copy, so changes to the returned tag are not saved on the stack unless they
        // are set back as custom data.
        return customData.copyTag();
    }
    
    public static ItemStack createFilledMap(Map<Long, Integer> collectedData, String targetCityName) {
        ItemStack stack = new ItemStack(ModItems.SPY_MAP.get());
        
        // Konvertiere die Map in zwei Arrays (Keys und Colors)
        long[] keys = new long[collectedData.size()];
        int[] colors = new int[collectedData.size()];
        int i = 0;
        // The key and colour of one entry land at the same index, in the map's own iteration
        // order; an entry with a null colour cannot be unboxed and throws.
        for (Map.Entry<Long, Integer> entry : collectedData.entrySet()) {
            keys[i] = entry.getKey();
            colors[i] = entry.getValue();
            i++;
        }
        
        CompoundTag tag = new CompoundTag();
        tag.putLongArray(TAG_CHUNK_KEYS, keys);
        tag.putIntArray(TAG_CHUNK_COLORS, colors);
        // A null city name is stored as "Unknown", so getName finds a name on every map built
        // here.
        tag.putString(TAG_TARGET_CITY_NAME, targetCityName != null ? targetCityName : "Unknown");
        tag.putInt(TAG_CHUNK_COUNT, collectedData.size());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        
        return stack;
    }
}
