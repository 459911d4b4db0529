/*
 * Holds one registered platform statically; null until registerPlatform, and a later call replaces
 * it.
 */
package com.fensatec.platform;

public class PlatformManager {
    private static IFNPlatform platform;

    public static void registerPlatform(IFNPlatform gamePlatform) {
        platform = gamePlatform;
    }

    public static IFNPlatform getPlatform() {
        return platform;
    }
}
