/*
 * Broadcast receiver whose onReceive takes no action on any intent it receives.
 */
package com.ixlerel.dev12180.app159317;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
