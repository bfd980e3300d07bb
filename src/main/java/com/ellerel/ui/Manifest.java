/*
 * Holds the name of the app's custom map-receive permission as a string constant.
 */
package com.ellerel.ui;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.ellerel.ui.permission.MAPS_RECEIVE";
    }
}
