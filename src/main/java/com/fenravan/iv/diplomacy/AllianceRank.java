/*
 * Defines the seven alliance ranks, each with a level from 0 (KING) to 6 (MEMBER), a German
 * display name, an emoji and an RGB title color, along with the permission checks that Alliance
 * delegates to.
 */
package com.fenravan.iv.diplomacy;

/**
 * Enum for alliance ranks with display names, emojis and title colors
 */
public enum AllianceRank {
    KING(0, "König", "👑", 0xFFD700),
    LANDSHERR(1, "Landsherr", "🛡️", 0xC0C0C0),
    JUDGE(2, "Richter", "⚖️", 0x9966FF),
    PROSECUTOR(3, "Staatsanwalt", "📜", 0xFF8844),
    POLICE(4, "Polizei", "🚔", 0x4488FF),
    GENERAL(5, "General", "🎖️", 0xFF5555),
    MEMBER(6, "Mitglied", "👥", 0xAAAAAA);

    private final int level;
    private final String displayName;
    private final String emoji;
    private final int titleColor;

    AllianceRank(int level, String displayName, String emoji, int titleColor) {
        this.level = level;
        this.displayName = displayName;
        this.emoji = emoji;
        this.titleColor = titleColor;
    }

    public int getLevel() {
        return level;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmoji() {
        return emoji;
    }

    public int getTitleColor() {
        return titleColor;
    }

    /**
     * Managing the alliance and changing its color are open to KING and LANDSHERR; only KING may
     * change ranks.
     */
    public boolean canManageAlliance() {
        return this == KING || this == LANDSHERR;
    }

    public boolean canChangeRanks() {
        return this == KING;
    }

    public boolean canChangeColor() {
        return this == KING || this == LANDSHERR;
    }
}
