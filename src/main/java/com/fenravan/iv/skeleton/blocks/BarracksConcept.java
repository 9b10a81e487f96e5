package com.fenravan.iv.skeleton.blocks;

/** BarracksConcept: barracks level and soldier capacity. */
public class BarracksConcept {
    // capacity per level
    public int level = 1;


    /**
     * Levels outside 1 to 5, including 0 and negatives, fall back to the level-1 capacity of 4.
     */
    public int capacity() {
    return switch (level) {
      case 1 ->
        4;
      case 2 ->
        8;
      case 3 ->
        16;
      case 4 ->
        24;
      case 5 ->
        36;
      default ->
        4;
    };
  }
}
