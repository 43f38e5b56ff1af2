/*
 * Declares an action that takes one untyped data argument and returns nothing.
 */
package uk.co.gardaza.btlescan.Interfaces;

public interface Runner {
    public void run(Object data);
}
