package com.solberix.tracker.deluxe;

/**
 * Holds the custom permission name that gates cloud-to-device messages for this package; the
 * string must stay equal to the package prefix plus ".permission.C2D_MESSAGE".
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solberix.tracker.deluxe.permission.C2D_MESSAGE";
    }
}
