package com.mivorio.dev674155.app715704;

/**
 * Stand-in for the ad network's settings (README, "Stand-ins").
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement { placement }
}
