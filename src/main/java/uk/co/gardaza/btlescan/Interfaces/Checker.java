/*
 * Declares a single yes-or-no test applied to an arbitrary object.
 */
package uk.co.gardaza.btlescan.Interfaces;

public interface Checker {
    boolean check(Object object);
}
