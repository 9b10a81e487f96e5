package com.fenravan.iv.client.news;

public class MainMenuNewsService {
    public static class NewsData {
    }
}
