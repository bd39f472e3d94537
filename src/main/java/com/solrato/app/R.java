package com.solrato.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034179;
        public static int splash_background = 2131034208;
        public static int widget_accento = 2131034217;
        public static int widget_badge_testo = 2131034218;
        public static int widget_fondo = 2131034219;
        public static int widget_testo = 2131034220;
        public static int widget_testo_tenue = 2131034221;

        private color() {}
    }

    public static final class dimen {
        public static int widget_icona_ricarica = 2131099775;
        public static int widget_logo_compatto = 2131099776;
        public static int widget_logo_esteso = 2131099777;
        public static int widget_margine_titolo = 2131099778;
        public static int widget_padding = 2131099779;
        public static int widget_piena_badge = 2131099780;
        public static int widget_piena_evidenza = 2131099781;
        public static int widget_piena_normale = 2131099782;
        public static int widget_piena_piede = 2131099783;
        public static int widget_piena_titolo = 2131099784;
        public static int widget_raggio = 2131099785;
        public static int widget_striscia_badge = 2131099786;
        public static int widget_striscia_evidenza = 2131099787;
        public static int widget_striscia_normale = 2131099788;
        public static int widget_striscia_piede = 2131099789;
        public static int widget_striscia_titolo = 2131099790;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_ricarica = 2131165300;
        public static int logo_solrato = 2131165302;
        public static int logo_solrato_compatto = 2131165303;
        public static int splash = 2131165317;
        public static int splash_icona = 2131165318;
        public static int widget_anteprima = 2131165322;
        public static int widget_badge = 2131165323;
        public static int widget_badge_angolo = 2131165324;
        public static int widget_sfondo = 2131165325;

        private drawable() {}
    }

    public static final class id {
        public static int aggiornato = 2131230781;
        public static int apri_app = 2131230785;
        public static int badge = 2131230788;
        public static int caricamento = 2131230793;
        public static int conferma = 2131230803;
        public static int contenuto = 2131230806;
        public static int corpo = 2131230807;
        public static int lista = 2131230842;
        public static int logo = 2131230843;
        public static int piede = 2131230856;
        public static int radice = 2131230859;
        public static int ricarica = 2131230862;
        public static int riga = 2131230863;
        public static int riga_principale = 2131230864;
        public static int riga_secondaria = 2131230865;
        public static int scelte = 2131230869;
        public static int stato = 2131230898;
        public static int titolo = 2131230926;
        public static int vuoto = 2131230939;

        private id() {}
    }

    public static final class layout {
        public static int activity_config_widget = 2131427356;
        public static int activity_main = 2131427357;
        public static int widget_riga = 2131427374;
        public static int widget_solrato = 2131427375;
        public static int widget_solrato_anteprima = 2131427376;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {}
    }

    /** Risorse suono notifica push (res/raw/). */
    public static final class raw {
        public static int solrato_notifica = 2131558401;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket = 2131623996;
        public static int package_name = 2131623998;
        public static int project_id = 2131623999;
        public static int title_activity_main = 2131624002;
        public static int titolo_config_widget = 2131624003;
        public static int widget_descrizione = 2131624004;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int AppTheme_Widget = 2131689480;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int widget_solrato_info = 2131820546;

        private xml() {}
    }
}
