/*
 * Defines a single-stack ticket item that keeps its owner, cinema, purchase time, optional seat
 * and validity in one CompoundTag inside the stack's CUSTOM_DATA component. Static factories build
 * that tag, and static getters read it back through getTicketData; invalidateTicket clears the
 * validity flag. Readers always work on a copy, so a change only takes effect once it is written
 * back with stack.set. The tooltip, display name and glow all branch on the same tag: no owner
 * means a blank template ticket, and an explicit false validity means a redeemed one.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.client.renderer.CinemaTicketRenderer;
import com.fenravan.iv.registry.ModItems;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * Cinema Ticket.
 * 
 * NBT stores:
 * - OwnerName: String - Player's display name
 * - OwnerUUID: UUID - Player's UUID
 * - CinemaName: String - Name of the cinema
 * - PurchaseTime: Long - When the ticket was purchased
 * - SeatNumber: String - Assigned seat (optional)
 * - IsValid: Boolean - Whether the ticket is still valid
 */
public class CinemaTicketItem extends Item {

    /**
     * Used in this class only as the argument of the price line shown on blank tickets; nothing
     * here charges it.
     */
    public static final int TICKET_PRICE = 100;
    
    // NBT Tag keys
    public static final String TAG_OWNER_NAME = "OwnerName";
    public static final String TAG_OWNER_UUID = "OwnerUUID";
    public static final String TAG_CINEMA_NAME = "CinemaName";
    public static final String TAG_PURCHASE_TIME = "PurchaseTime";
    public static final String TAG_SEAT_NUMBER = "SeatNumber";
    public static final String TAG_IS_VALID = "IsValid";

    /**
     * Formats purchase times, read as epoch milliseconds, in the JVM's default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public CinemaTicketItem(Properties properties) {
        // Each stack carries its own owner data, so stacksTo(1) keeps every ticket in a stack of
        // its own.
        super(properties.stacksTo(1)); // Max stack size 1
    }

    /**
     * Create a new ticket for a player.
     */
    public static ItemStack createTicket(String ownerName, UUID ownerUUID, String cinemaName, long purchaseTime) {
        ItemStack stack = new ItemStack(ModItems.CINEMA_TICKET.get());
        
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_OWNER_NAME, ownerName);
        tag.putUUID(TAG_OWNER_UUID, ownerUUID);
        tag.putString(TAG_CINEMA_NAME, cinemaName);
        tag.putLong(TAG_PURCHASE_TIME, purchaseTime);
        // New tickets start valid; invalidateTicket is the only code here that writes false.
        tag.putBoolean(TAG_IS_VALID, true);
        
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }
    
    /**
     * Create a new ticket for a player with seat assignment.
     */
    public static ItemStack createTicketWithSeat(String ownerName, UUID ownerUUID, String cinemaName, long purchaseTime, String seatNumber) {
        ItemStack stack = createTicket(ownerName, ownerUUID, cinemaName, purchaseTime);
        // getTicketData returns a copy, so the seat is added to that copy and then the whole tag
        // is set again; since createTicket always attaches data, the null branch does not run for
        // its result.
        CompoundTag tag = getTicketData(stack);
        if (tag != null) {
            tag.putString(TAG_SEAT_NUMBER, seatNumber);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /**
     * Get ticket data from ItemStack.
     */
    @Nullable
    public static CompoundTag getTicketData(ItemStack stack) {
        // An empty stack yields null, which each getter turns into its default value.
        if (stack.isEmpty()) return null;
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag gives a detached copy, so edits to it change nothing until they are stored with
        // stack.set.
        return customData != null ? customData.copyTag() : null;
    }

    /**
     * Check if ticket is valid.
     */
    public static boolean isValidTicket(ItemStack stack) {
        CompoundTag tag = getTicketData(stack);
        if (tag == null || !tag.contains(TAG_IS_VALID)) {
            // Missing data or a missing flag counts as valid, so a blank template ticket passes;
            // only an explicit false fails.
            return true; // Default to valid
        }
        return tag.getBoolean(TAG_IS_VALID);
    }

    /**
     * Get ticket owner name.
     */
    public static String getOwnerName(ItemStack stack) {
        CompoundTag tag = getTicketData(stack);
        // If data exists but has no OwnerName key, getString also returns an empty string.
        return tag != null ? tag.getString(TAG_OWNER_NAME) : "";
    }

    /**
     * Get ticket owner UUID.
     */
    @Nullable
    public static UUID getOwnerUUID(ItemStack stack) {
        CompoundTag tag = getTicketData(stack);
        // A tag without the owner key gives null here instead of reading an absent value.
        if (tag == null || !tag.hasUUID(TAG_OWNER_UUID)) return null;
        return tag.getUUID(TAG_OWNER_UUID);
    }

    /**
     * Get cinema name.
     */
    public static String getCinemaName(ItemStack stack) {
        CompoundTag tag = getTicketData(stack);
        return tag != null ? tag.getString(TAG_CINEMA_NAME) : "";
    }

    /**
     * Get purchase time.
     */
    public static long getPurchaseTime(ItemStack stack) {
        CompoundTag tag = getTicketData(stack);
        // 0 stands for no purchase time, and the tooltip hides the purchase line for it.
        return tag != null ? tag.getLong(TAG_PURCHASE_TIME) : 0;
    }
    
    /**
     * Get assigned seat number.
     */
    public static String getSeatNumber(ItemStack stack) {
        CompoundTag tag = getTicketData(stack);
        // Tickets created without a seat return an empty string, which the tooltip treats as no
        // seat.
        return tag != null ? tag.getString(TAG_SEAT_NUMBER) : "";
    }

    /**
     * Invalidate a ticket.
     */
    public static void invalidateTicket(ItemStack stack) {
        CompoundTag tag = getTicketData(stack);
        // A stack without data gets a new tag holding only IsValid=false. getName then shows it as
        // redeemed, but the tooltip still treats it as blank because OwnerName is missing.
        if (tag == null) tag = new CompoundTag();
        tag.putBoolean(TAG_IS_VALID, false);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        
        CompoundTag tag = getTicketData(stack);
        // OwnerName marks a filled ticket; without it, the generic description and the price are
        // shown instead.
        if (tag == null || !tag.contains(TAG_OWNER_NAME)) {
            // Empty/template ticket
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.cinema_ticket.tooltip").withStyle(ChatFormatting.GRAY));
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.cinema_ticket.price", TICKET_PRICE).withStyle(ChatFormatting.GOLD));
            return;
        }

        // getBoolean yields false for an absent key, so a filled ticket that lacks IsValid is
        // shown as redeemed here.
        boolean isValid = tag.getBoolean(TAG_IS_VALID);
        
        if (!isValid) {
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.cinema_ticket.redeemed")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            return;
        }
        
        // Filled ticket for a customer
        String cinemaName = tag.getString(TAG_CINEMA_NAME);
        if (!cinemaName.isEmpty()) {
            tooltipComponents.add(Component.literal(cinemaName)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        
        String ownerName = tag.getString(TAG_OWNER_NAME);
        if (!ownerName.isEmpty()) {
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.cinema_ticket.for", ownerName)
                .withStyle(ChatFormatting.AQUA));
        }

        // Show seat assignment
        String seatNumber = tag.getString(TAG_SEAT_NUMBER);
        if (!seatNumber.isEmpty()) {
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.cinema_ticket.seat", seatNumber)
                .withStyle(ChatFormatting.YELLOW));
        }

        // The value is read as epoch milliseconds; 0 (the default for a missing key) and negative
        // values skip this line.
        long time = tag.getLong(TAG_PURCHASE_TIME);
        if (time > 0) {
            String dateStr = DATE_FORMAT.format(new Date(time));
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.cinema_ticket.purchased", dateStr)
                .withStyle(ChatFormatting.GRAY));
        }
        
        // The empty literal acts as a spacer line before the closing italic hint.
        tooltipComponents.add(Component.literal("").withStyle(ChatFormatting.RESET));
        tooltipComponents.add(Component.translatable("item.intelligentvillagers.cinema_ticket.curtain_auto")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag tag = getTicketData(stack);
        // Only an explicit false renames the ticket; missing data or a missing flag keeps the
        // normal gold name.
        if (tag != null && tag.contains(TAG_IS_VALID) && !tag.getBoolean(TAG_IS_VALID)) {
            return Component.translatable("item.intelligentvillagers.cinema_ticket.redeemed")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.STRIKETHROUGH);
        }
        
        return Component.translatable("item.intelligentvillagers.cinema_ticket.name")
            .withStyle(ChatFormatting.GOLD);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Give it a subtle glow if it's a valid filled ticket
        CompoundTag tag = getTicketData(stack);
        // Glowing needs both an owner and validity, so blank templates and redeemed tickets stay
        // plain; isValidTicket rereads the tag and treats a missing flag as valid.
        return tag != null && tag.contains(TAG_OWNER_NAME) && isValidTicket(stack);
    }

    // ========== Client-side renderer ==========

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The item is drawn by the renderer returned here instead of a plain item model.
                return CinemaTicketRenderer.getInstance();
            }
        });
    }
}
