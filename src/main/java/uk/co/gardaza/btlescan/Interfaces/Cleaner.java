/*
 * Declares a cleanup hook that takes an integer reason and returns a boolean.
 */
package uk.co.gardaza.btlescan.Interfaces;

public interface Cleaner {
    public boolean cleanup(int reason);
}
