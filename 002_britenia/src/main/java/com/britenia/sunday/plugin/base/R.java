package com.britenia.sunday.plugin.base;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int title = 0x7f030007;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f050000;

        private string() {
        }
    }
}
