/*
 * Exposes the C2D_MESSAGE permission name as a string constant for other code to reference.
 */
package com.belnovio.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belnovio.android.permission.C2D_MESSAGE";
    }
}
