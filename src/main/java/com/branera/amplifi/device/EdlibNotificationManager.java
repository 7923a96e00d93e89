/*
 * After the base handling, each connection-status callback is also posted as a VariaxChangeEvent
 * on the injected main-thread bus.
 */
package com.branera.amplifi.device;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branera.amplifi.helpers.MainThreadBus;

@Singleton
public class EdlibNotificationManager extends BaseEdlibNotificationManager {

    @Inject
    public EdlibNotificationManager(MainThreadBus bus){
        super(bus);
    }

    @Override
    public void variaxConnected(Long status){
        super.variaxConnected(status);
        bus.post(new VariaxChangeEvent(status));
    }
}
