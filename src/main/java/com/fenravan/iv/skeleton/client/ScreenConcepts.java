/*
 * Declares an empty class with no fields, methods or state.
 */
package com.fenravan.iv.skeleton.client;

public class ScreenConcepts {}
