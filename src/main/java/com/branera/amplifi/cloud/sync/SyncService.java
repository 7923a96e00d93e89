/*
 * Keeps one SyncAdapter for the whole process. onCreate builds it under a lock the first time,
 * from the application context so it does not hold the service. onBind hands its binder to the
 * sync framework.
 */
package com.branera.amplifi.cloud.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the tone sync adapter (res/xml/syncadapter.xml: the account type and provider
 * authority Line6Authenticator makes syncable).
 */
public class SyncService extends Service {

    private static final Object LOCK = new Object();

    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
