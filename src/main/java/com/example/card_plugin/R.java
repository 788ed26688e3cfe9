package com.example.card_plugin;

public final class R {
    private R() {}

    public static final class raw {
        public static int read_success = 2131820546;

        private raw() {}
    }
}
