package com.fenravan.iv.client.ui;

import java.util.ArrayList;
import java.util.List;

public final class TitleScreenFooterLayout {
    private TitleScreenFooterLayout() {}

    public record Box(int x, int y, int w, int h) {
        public Box offset(int dx, int dy) { return new Box(x + dx, y + dy, w, h); }
    }

    public record Layout(Box band, Box music, Box mic, List<Box> legal, Box disclaimer,
                         int nativeTop) {}

    public static Layout compute(int width, int height, int nativeTop, int musicW, int musicH,
                                 int micW, int micH, int[] legalWidths, int textHeight,
                                 int disclaimerHeight) {
        /* Anchor the whole dock above the game's native splash/copyright.
         * It extends upward from there. */
        final int pad = 2, gap = 6;
        int available = Math.max(1, width - pad * 2);
        int controlsW = musicW + gap + micW;
        int controlsH = Math.max(musicH, micH);
        int legalW = 0;
        // Each legal label is clamped to the available width so no single label can exceed one
        // line.
        for (int w : legalWidths) legalW += Math.min(available, w) + gap;
        legalW = Math.max(0, legalW - gap);
        // Inline needs room for the controls, two gaps and every label, all inside the width minus
        // padding.
        boolean inline = controlsW + gap * 2 + legalW <= available;

        List<Box> legal = new ArrayList<>();
        int x = inline ? width - pad - legalW : pad;
        // Inline labels are centred vertically against the taller control; stacked labels start 3
        // px below the controls.
        int y = inline ? pad + Math.max(0, (controlsH - textHeight) / 2)
                       : pad + controlsH + 3;
        int legalBottom = y + textHeight;
        for (int w : legalWidths) {
            int itemW = Math.min(available, w);
            // A label that would cross the right padding wraps to the left edge, one text line
            // plus 3 px lower.
            if (x + itemW > width - pad) { x = pad; y += textHeight + 3; }
            legal.add(new Box(x, y, itemW, textHeight));
            legalBottom = Math.max(legalBottom, y + textHeight);
            x += itemW + gap;
        }
        // The disclaimer sits 1 px below whichever ends lower, the controls or the last legal
        // line.
        int disclaimerY = Math.max(pad + controlsH, legalBottom) + 1;
        int bandH = disclaimerY + disclaimerHeight + pad;

        // With height 240, nativeTop 230 and bandH 30, bottom is 228 and top is 198; the band is
        // clamped at 0 when it is taller than the space above.
        int bottom = Math.max(0, Math.min(height, nativeTop) - 2);
        int top = Math.max(0, bottom - bandH);
        return new Layout(new Box(0, top, width, bandH),
            new Box(pad, top + pad + (controlsH - musicH) / 2, musicW, musicH),
            new Box(pad + musicW + gap, top + pad + (controlsH - micH) / 2, micW, micH),
            legal.stream().map(b -> b.offset(0, top)).toList(),
            new Box(pad, top + disclaimerY, available, disclaimerHeight), nativeTop);
    }
}
