package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;

public class TutorialScreen extends Screen {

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

    private List<ContentLine> getWorkerSalaryContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.2"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.12"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.17"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.19"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.20"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.22"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.23"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.24"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.25"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.worker_salary.28"), true));
        return lines;
    }

    private List<ContentLine> getRecurringPaymentContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.2"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.3"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recurring_payment.15"), true));
        return lines;
    }

    private List<ContentLine> getResearchTreeContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.2"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.3"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.4"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.6"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.12"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.17"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.19"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.23"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.25"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.26"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.27"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.29"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.30"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.31"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.32"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.34"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.35"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.36"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.38"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.39"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.research_tree.40"), false, true));
        return lines;
    }

    private List<ContentLine> getBlueprintContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.2"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.3"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.14"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.16"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.20"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.22"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.25"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.27"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.28"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.29"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.30"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.blueprint.31"), true));
        return lines;
    }

    private List<ContentLine> getMultiplayerStartContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.2"), false, true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.4"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.13"), 1));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.21"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.multiplayer_start.24"), true));
        return lines;
    }

    private List<ContentLine> getJoinCityContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.2"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.6"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.8"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.9"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.13"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.19"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.21"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.25"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.27"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.join_city.28"), false, true));
        return lines;
    }

    private List<ContentLine> getChunkLeaseDetailContent() {
        var lines = new ArrayList<ContentLine>();
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.2"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.3"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.10"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.12"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.18"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.20"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.24"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.26"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.28"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.29"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.31"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_lease_detail.32"), true));
        return lines;
    }

}
