package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting kit, which no registry here serves: starts nothing and
 * reports nothing.
 */
public class Fabric {

    /**
     * Ignores both arguments and starts no kits, unlike Fabric, which starts them.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
