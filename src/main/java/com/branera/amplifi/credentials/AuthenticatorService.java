/*
 * Creates one Line6Authenticator per service instance in onCreate and returns its binder from
 * onBind, which the account manager binds to whenever it needs the authenticator.
 */
package com.branera.amplifi.credentials;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the system's account manager reach Line6Authenticator for the app's account type.
 */
public class AuthenticatorService extends Service {

    private Line6Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Line6Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
