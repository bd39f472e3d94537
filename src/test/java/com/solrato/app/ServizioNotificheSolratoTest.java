package com.solrato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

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
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushDelWidgetAggiornaSoloIWidget() {
        PushNotificationsPlugin.staticBridge = null;
        int widget = Ospite.posaWidget();
        arriva("widget");
        assertArrayEquals(new int[] { widget }, Ospite.widgetAggiornati());
        assertNull(PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void altriPushAllaPaginaEPoiAiWidget() throws Exception {
        MainActivity attivita = Ospite.avvia(Ospite.lanciatore()).get();
        int widget = Ospite.posaWidget();
        String ascolto = Ospite.invia(attivita, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        arriva("promemoria");
        JSONObject ricevuto = Ospite.risposta(attivita, ascolto).getJSONObject("data");
        assertEquals("promemoria", ricevuto.getJSONObject("data").getString("tipo"));
        assertArrayEquals(new int[] { widget }, Ospite.widgetAggiornati());
    }
}
