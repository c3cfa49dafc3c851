package com.talleno.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int xg_file_paths = 0x7f0b0001;
    }
}
