package com.solrato.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Riceve i push FCM di Solrato. I messaggi di tipo "widget" aggiornano solo i widget; gli altri
 * passano al servizio di Capacitor e poi aggiornano comunque i widget.
 */
public class ServizioNotificheSolrato extends MessagingService {

    private static final String TIPO_WIDGET = "widget";

    @Override
    public void onMessageReceived(RemoteMessage messaggio) {
        // If "tipo" is missing, get() returns null and the message is treated as a normal push.
        String tipo = messaggio.getData().get("tipo");
        if (TIPO_WIDGET.equals(tipo)) {
            // Widget-only pushes skip super, so Capacitor never receives them.
            SolratoWidgetProvider.aggiornaTutti(this);
            return;
        }
        super.onMessageReceived(messaggio);
        SolratoWidgetProvider.aggiornaTutti(this);
    }
}
