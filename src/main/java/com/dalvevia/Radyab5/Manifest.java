/*
 * Exposes the app's custom map-receive permission name as a compile-time constant.
 */
package com.dalvevia.Radyab5;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.dalvevia.Radyab5.permission.MAPS_RECEIVE";
    }
}
