package com.dradatro.netops

/** Process-wide flag telling whether the guardian is running. */
object GuardianHolder {
    /**
     * Volatile, so a write from one thread is seen by readers on other threads.
     */
    @Volatile var running: Boolean = false
}
