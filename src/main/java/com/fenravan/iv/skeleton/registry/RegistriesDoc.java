package com.fenravan.iv.skeleton.registry;

public class RegistriesDoc {}
