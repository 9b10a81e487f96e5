package com.fenravan.iv.client.renderer;

public class BridgeCrossbowHandOverlay {
}
