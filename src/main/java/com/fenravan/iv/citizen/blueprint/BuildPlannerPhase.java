package com.fenravan.iv.citizen.blueprint;

/**
 * BuildPlannerPhase - Enum for the Build Planner workflow phases
 */
public enum BuildPlannerPhase {
    /** Uninitialized or default state */
    IDLE,
    
    /** Phase 4: Core construction phase */
    PHASE4_CONSTRUCTION,
    
    /** Phase 5: Advanced construction */
    PHASE5_ADVANCED_CONSTRUCTION,
    
    /** Phase 6: Performance and intelligence */
    PHASE6_PERFORMANCE_INTELLIGENCE
}
