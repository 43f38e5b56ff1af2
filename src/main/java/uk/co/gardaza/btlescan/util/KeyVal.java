/*
 * A mutable pair of an int key and a String value.
 */
package uk.co.gardaza.btlescan.util;

public class KeyVal {
    public int key;
    public String value;

    public KeyVal(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyVal() {
    }
}
