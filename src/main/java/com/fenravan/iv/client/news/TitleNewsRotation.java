package com.fenravan.iv.client.news;

public class TitleNewsRotation {
    public static class Slide {
    }
}
