package com.fenravan.iv.client.render;

public class WorkerWithArmsModel {
}
