package com.solrato.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Porta il tema chiaro/scuro dall'app web al codice nativo.
 *
 * Il JavaScript dice se il tema è scuro, e l'activity lo applica.
 */
@CapacitorPlugin(name = "AspettoSolrato")
public class AspettoPlugin extends Plugin {

    @PluginMethod
    public void impostaTema(PluginCall call) {
        // A missing or null "scuro" becomes false, which means the light theme.
        boolean scuro = Boolean.TRUE.equals(call.getBoolean("scuro", false));
        // Resolved right away, before the UI thread has applied the theme. Activities that are not
        // MainActivity ignore the call.
        getActivity().runOnUiThread(() -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).applicaTema(scuro);
            }
        });
        call.resolve();
    }
}
