package com.fenravan.iv.client.fx;

public class MushroomCloudRenderEvent {
}
