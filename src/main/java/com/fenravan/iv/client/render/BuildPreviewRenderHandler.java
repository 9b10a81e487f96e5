package com.fenravan.iv.client.render;

public class BuildPreviewRenderHandler {
}
