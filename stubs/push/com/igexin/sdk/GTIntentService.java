package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Stand-in for the Getui push SDK's GTIntentService: the base class whose callbacks the SDK calls
 * with the client id, the device token, the online state and pass-through messages.
 */
public abstract class GTIntentService extends Service {

    public void onReceiveClientId(Context context, String clientId) {
    }

    public void onReceiveDeviceToken(Context context, String deviceToken) {
    }

    public void onReceiveOnlineState(Context context, boolean online) {
    }

    public void onReceiveMessageData(Context context, GTTransmitMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
