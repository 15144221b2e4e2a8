/*
 * Declares the app's map-receive permission name as a string constant.
 */
package com.fenlatra.gestionventas;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.fenlatra.gestionventas.permission.MAPS_RECEIVE";
    }
}
