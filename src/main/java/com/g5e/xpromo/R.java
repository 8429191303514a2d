package com.g5e.xpromo;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int pw_provider_paths = 2131886084;
    }
}
