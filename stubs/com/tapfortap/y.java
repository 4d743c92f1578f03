package com.tapfortap;

import android.content.Context;

/**
 * Stand-in for the TapForTap ad SDK's start call, which no registry serves. No ads are loaded.
 */
public final class y {
    public static void a(Context context, String apiKey) {
    }
}
