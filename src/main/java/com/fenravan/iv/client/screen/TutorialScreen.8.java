package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;

public class TutorialScreen extends Screen {

    // Data class for one line of page content and its display style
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

    private List<ContentLine> getTradeRoutesContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.8"), 1));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.13"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.trade_routes.18"), true));
        return lines;
    }

    private List<ContentLine> getCurrencyContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.12"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.19"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.21"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.23"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.currency.25"), false, true));
        return lines;
    }

    private List<ContentLine> getStockMarketContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.13"), 1));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.21"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.23"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.26"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.28"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.29"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.30"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.31"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.32"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.stock_market.33"), true));
        return lines;
    }

    private List<ContentLine> getBankContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.2"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.3"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.6"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.8"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.14"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.22"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.24"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.25"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.26"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.28"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.29"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.bank.30"), true));
        return lines;
    }

    // === REPUTATION PAGE ===
    private List<ContentLine> getReputationContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.2"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.10"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.12"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.18"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.20"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.23"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.reputation.25"), false, true));
        return lines;
    }

    // === CRYPTOCURRENCY PAGE ===
    private List<ContentLine> getCryptoContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.7"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.9"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.13"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.18"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.20"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.23"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.crypto.25"), false, true));
        return lines;
    }

    // === DYNAMIC PRICING PAGE ===
    private List<ContentLine> getDynamicPricingContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.dynamic_pricing.16"), false, true));
        return lines;
    }

    // === BARRACKS PAGE ===
    private List<ContentLine> getBarracksContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.7"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.9"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.16"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.barracks.19"), true));
        return lines;
    }

    // === HEROES PAGE ===
    private List<ContentLine> getHeroContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.2")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.3")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.11"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.13"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.16"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.18"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.21"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.23"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.hero.26"), true));
        return lines;
    }

}
