/*
 * Declares one action that takes no arguments and returns nothing.
 */
package uk.co.gardaza.btlescan.Interfaces;

public interface Process {
    public void process();
}
