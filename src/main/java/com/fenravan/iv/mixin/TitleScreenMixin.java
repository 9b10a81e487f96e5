/*
 * Declares an empty class with no annotations, fields or methods.
 */
package com.fenravan.iv.mixin;

public class TitleScreenMixin {
}
