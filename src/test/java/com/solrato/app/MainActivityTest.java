package com.solrato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void avvioDalLauncherCaricaIlSitoConPluginECanale() {
        NotificationManager notifiche = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (String vecchio : new String[] { "solrato_notifiche", "solrato_notifiche_v2" }) {
            notifiche.createNotificationChannel(new NotificationChannel(vecchio, vecchio, NotificationManager.IMPORTANCE_HIGH));
        }

        MainActivity attivita = Ospite.avvia(Ospite.lanciatore());

        assertEquals("https://sito.example/webapp", Ospite.web(attivita).getLastLoadedUrl());
        for (String plugin : new String[] { "PermessiSolrato", "AspettoSolrato", "WidgetSolrato", "AggiornamentoSolrato", "PushNotifications" }) {
            assertNotNull(plugin, attivita.getBridge().getPlugin(plugin));
        }
        NotificationChannel canale = notifiche.getNotificationChannel("solrato_notifiche_v3");
        assertEquals(Uri.parse("android.resource://com.solrato.app/" + R.raw.solrato_notifica), canale.getSound());
        assertNull(notifiche.getNotificationChannel("solrato_notifiche"));
        assertNull(notifiche.getNotificationChannel("solrato_notifiche_v2"));
    }
}
