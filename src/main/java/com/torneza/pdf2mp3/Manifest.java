package com.torneza.pdf2mp3;

/** Wrapper class for the values from the app's manifest file. */
public final class Manifest {
    /**
     * Each string here must equal a permission name declared in the manifest.
     */
    public static final class permission {
        /** Permission that allows to receive push notifications. */
        public static final String C2D_MESSAGE =
                "com.torneza.p2m3.permission.C2D_MESSAGE";
    }
}
