/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package io.github.bratalor.cappuccinochat;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "io.github.bratalor.cappuccinochat.permission.C2D_MESSAGE";
    }
}
