package com.solrato.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Servizio remoto che fornisce le righe della lista del widget.
 */
public class ServizioListaWidget extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each bind gets a factory built on the application context and the incoming intent.
        return new FabbricaRigheWidget(getApplicationContext(), intent);
    }
}
