package com.fenravan.iv.client.browser;

/**
 * One offer as parsed from the proxy response. Any string field missing or null in the JSON is ""
 * and any missing int is 0, never null.
 */
public record OGAdsOffer(
        int offerid,
        String nameShort,
        String description,
        String adcopy,
        String picture,
        int points,
        String country,
        String device,
        String link,
        String ctype,
        // Design fields
        String customText,       // Override display copy (may be empty)
        String frameColor,       // Accent color (may be empty)
        String frameStyle        // Card style (may be empty)
) {}
