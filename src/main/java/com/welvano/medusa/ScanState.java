package com.welvano.medusa;

/**
 * Phases a scan passes through, from waiting to matching.
 */
enum ScanState {

    /**
     * Idle state
     */
    IDLE,

    /**
     * Acquiring state
     */
    ACQUIRING,

    /**
     * Processing state
     */
    PROCESSING,

    /**
     * Matching state
     */
    MATCHING
}
