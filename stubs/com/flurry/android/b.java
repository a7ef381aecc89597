package com.flurry.android;

/**
 * Stand-in for the analytics service's session listener (README, "Stand-ins").
 */
public interface b {
    /** The session started. */
    void a();
}
