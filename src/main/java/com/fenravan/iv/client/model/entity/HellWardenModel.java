package com.fenravan.iv.client.model.entity;

public class HellWardenModel {
}
