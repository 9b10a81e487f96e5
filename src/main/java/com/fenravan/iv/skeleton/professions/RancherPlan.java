/*
 * Declares an empty class with no fields, methods or state.
 */
package com.fenravan.iv.skeleton.professions;

public class RancherPlan {}
