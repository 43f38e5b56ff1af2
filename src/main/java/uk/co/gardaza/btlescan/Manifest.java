/*
 * Holds one custom permission name as a string constant.
 */
package uk.co.gardaza.btlescan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "example.meter.ble.cust.permission.C2D_MESSAGE";
    }
}
