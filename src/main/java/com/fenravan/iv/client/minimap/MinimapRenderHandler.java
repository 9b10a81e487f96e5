package com.fenravan.iv.client.minimap;

public class MinimapRenderHandler {
}
