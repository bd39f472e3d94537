/*
 * Checks the PermessiSolrato plugin's notification permission methods through the Capacitor
 * bridge. Reading the state and requesting when already granted answer at once without showing a
 * system dialog. Otherwise the test waits for the permission request to reach the activity,
 * answers it as the user would and reads the granted flag from the bridge reply.
 */
package com.solrato.app;

import static com.solrato.app.Ospite.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermessiSolratoPluginTest {

    private static boolean concesso(MainActivity attivita, String metodo) throws Exception {
        // Both methods reply with a data object whose granted flag is the result under test.
        return chiama(attivita, "PermessiSolrato", metodo, "{}").getJSONObject("data").getBoolean("granted");
    }

    @Test
    public void statoDalPermessoERichiestaGiaConcessaRispondeSubito() throws Exception {
        MainActivity attivita = avvia();
        assertFalse(concesso(attivita, "statoNotifiche"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(concesso(attivita, "statoNotifiche"));
        assertTrue(concesso(attivita, "richiediNotifiche"));
        // Because the permission was already granted, richiediNotifiche never asks the system.
        assertEquals(null, shadowOf(attivita).getLastRequestedPermission());
    }

    /** Chiede il permesso come la pagina e risponde al dialog di sistema come l'utente. */
    private static boolean rispondeUtente(boolean concede) throws Exception {
        // Each call launches a new activity, so the two answers in the test below do not share a
        // pending request.
        MainActivity attivita = avvia();
        // invia does not wait for a reply, since none comes until the user answers.
        String id = invia(attivita, "PermessiSolrato", "richiediNotifiche", "{}");
        PermissionsRequest richiesta = null;
        // The request reaches the activity only after background work and looper turns, so it is
        // polled up to 500 times with 5 ms pauses.
        for (int giro = 0; richiesta == null && giro < 500; giro++) {
            Thread.sleep(5);
            gira();
            richiesta = shadowOf(attivita).getLastRequestedPermission();
        }
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, richiesta.requestedPermissions);
        if (concede) {
            // The app-level grant is set before the callback so that the real permission state
            // matches the answer given.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // The result is delivered with the request code and permissions recorded by Robolectric,
        // just as the system dialog would.
        attivita.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions,
            new int[] { concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        return risposta(attivita, id).getJSONObject("data").getBoolean("granted");
    }

    @Test
    public void richiestaRispondeConLaSceltaDellUtente() throws Exception {
        assertFalse(rispondeUtente(false));
        assertTrue(rispondeUtente(true));
    }
}
