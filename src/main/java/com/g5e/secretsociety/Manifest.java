/*
 * Exposes the package's two custom permission names, for C2D and ADM messages, as string
 * constants.
 */
package com.g5e.secretsociety;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.g5e.secretsociety.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.g5e.secretsociety.permission.RECEIVE_ADM_MESSAGE";
    }
}
