/*
 * Holds string constants naming three custom permissions that share one package-based prefix; the
 * class has no behavior.
 */
package com.zalnovio.app;

public final class Manifest {
    /**
     * Each value is a full permission name, usable wherever a permission string is required.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalnovio.app_e2db07a5eec9418bac18d93545927dd2.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.zalnovio.app_e2db07a5eec9418bac18d93545927dd2.app.permission.MAPS_RECEIVE";
        public static final String RECEIVE_ADM_MESSAGE = "com.zalnovio.app_e2db07a5eec9418bac18d93545927dd2.app.permission.RECEIVE_ADM_MESSAGE";
    }
}
