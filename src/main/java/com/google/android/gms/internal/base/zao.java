/*
 * Registers a broadcast receiver with the context. When zan.zaa() holds it uses the overload that
 * takes flags; otherwise it uses the flagless overload.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class zao extends ContextCompat {
    @Deprecated
    public static Intent zaa(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (zan.zaa()) {
            // Inside this branch zan.zaa() has already returned true, so flags becomes
            // RECEIVER_EXPORTED unless this second call returns differently.
            int flags = true != zan.zaa() ? 0 : Context.RECEIVER_EXPORTED;
            return context.registerReceiver(broadcastReceiver, intentFilter, flags);
        }
        return context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
