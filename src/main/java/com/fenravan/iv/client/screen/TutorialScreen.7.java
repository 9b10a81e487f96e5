package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;

public class TutorialScreen extends Screen {

    private static class ContentLine {
        final String text;
        final boolean isHeader;
        final boolean isHighlight, isBullet;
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

    // Tutorial page content per topic, as lists of styled text lines.
    private List<ContentLine> getBuilderContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.12")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.16"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.builder.20"), true));
        return lines;
    }

    private List<ContentLine> getRancherContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.4")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.7"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.9"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rancher.11"), true));
        return lines;
    }
    
    private List<ContentLine> getTransporterContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.2"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.3"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.6"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.8"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.9"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.10"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.12"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.transporter.15"), true));
        return lines;
    }

    private List<ContentLine> getTailorContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.tailor.12"), true));
        return lines;
    }
    
    private List<ContentLine> getCitizenNeedsContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.20"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.22"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.26"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.28"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_needs.29"), false, true));
        return lines;
    }

    private List<ContentLine> getCitizenPersonalityContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.citizen_personality.20"), true));
        return lines;
    }

    private List<ContentLine> getWarehouseContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.4")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.warehouse.13"), true));
        return lines;
    }

    private List<ContentLine> getMarketplaceContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.2"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.21"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.marketplace.24"), true));
        return lines;
    }
    
    private List<ContentLine> getSawmillContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.2"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.3"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.5"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.7"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.sawmill.14"), true));
        return lines;
    }
    
    private List<ContentLine> getWaterContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.2"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.3"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.7"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.8"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.10"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.12"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.16"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.17"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.19"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.20"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.22"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.25"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.27"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.water.28"), false, true));
        return lines;
    }
    
    private List<ContentLine> getOilContent() {
        List<ContentLine> lines = new ArrayList<>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.2"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.3"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.16"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.18"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.20"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.24"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.26"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.oil.28"), true));
        return lines;
    }
}
