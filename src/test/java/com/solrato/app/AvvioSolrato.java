package com.solrato.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Avvio dell'app nel suo ospite (Robolectric), come lo fa il launcher di Android. Non è un test:
 * surefire lo lascia fuori; si lancia con {@code mvn -q test -Dtest=AvvioSolrato}.
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioSolrato {

    @Test
    public void avvia() {
        MainActivity attivita = Ospite.avvia(Ospite.lanciatore()).get();
        System.out.println("Pagina caricata: " + Ospite.web(attivita).getLastLoadedUrl());
        for (String plugin : Ospite.PLUGIN) {
            System.out.println("Plugin nel ponte: " + plugin + " -> "
                + attivita.getBridge().getPlugin(plugin).getInstance().getClass().getName());
        }
    }
}
