/*
 * Feeds FCM messages to ServizioNotificheSolrato as Android would, building the service and
 * calling onMessageReceived with a RemoteMessage that carries only a tipo field. A push of type
 * widget refreshes the placed widgets and is not handed to the push plugin. Any other type reaches
 * the page's pushNotificationReceived listener and then also refreshes the widgets.
 */
package com.solrato.app;

import static com.solrato.app.Ospite.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServizioNotificheSolratoTest {

    /** Un push FCM con il solo dato "tipo", consegnato al servizio come lo consegna Android. */
    private static void arriva(String tipo) {
        Bundle dati = new Bundle();
        dati.putString("tipo", tipo);
        Robolectric.buildService(ServizioNotificheSolrato.class).create().get().onMessageReceived(new RemoteMessage(dati));
        // gira runs the work the service posted to the main looper before the checks.
        gira();
    }

    @Test
    public void pushDelWidgetAggiornaSoloIWidget() {
        // Clearing the static bridge simulates an app with no page open.
        PushNotificationsPlugin.staticBridge = null;
        int widget = posaWidget();
        arriva("widget");
        assertArrayEquals(new int[] { widget }, widgetAggiornati());
        // lastMessage stays null, showing the widget push was not passed to the push plugin.
        assertNull(PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void altriPushAllaPaginaEPoiAiWidget() throws Exception {
        MainActivity attivita = avvia();
        int widget = posaWidget();
        // The listener is registered through the bridge, and its callback id is later used to find
        // the event sent to the page.
        String ascolto = invia(attivita, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        arriva("promemoria");
        JSONObject ricevuto = risposta(attivita, ascolto).getJSONObject("data");
        assertEquals("promemoria", ricevuto.getJSONObject("data").getString("tipo"));
        // The same push also sends an update to the placed widget.
        assertArrayEquals(new int[] { widget }, widgetAggiornati());
    }
}
