/*
 * Holds translation keys for player-facing messages under one shared prefix, and turns a key into
 * a translatable chat Component.
 */
package com.fenravan.iv.i18n;

import net.minecraft.network.chat.Component;

public final class Messages {
    public static final String PREFIX = "message.intelligentvillagers.";
    public static final String ACTION_DENIED = PREFIX + "action_denied";
    public static final String SELECT_SRC_DST = PREFIX + "select_src_dst";
    public static final String HOLD_ITEM = PREFIX + "hold_item";
    public static final String NO_ROUTES = PREFIX + "no_routes";
    public static final String RESERVED_BED = PREFIX + "reserved_bed";
    public static final String NO_BEDS = PREFIX + "no_beds";
    public static final String INVALID_CHEST = PREFIX + "invalid_chest";
    public static final String SORTER_ENABLED = PREFIX + "sorter_enabled";
    public static final String GENERIC_ERROR = PREFIX + "generic_error";

    private Messages() {}

    /**
     * The key is wrapped without any check, so the text is looked up later from language files.
     * For example, t(NO_BEDS) produces a component for message.intelligentvillagers.no_beds.
     */
    public static Component t(String key) {
        return Component.translatable(key);
    }
}
