/*
 * Declares a callback that accepts a value whose type is chosen per call.
 */
package uk.co.gardaza.btlescan.Interfaces;

public interface GenericCommunicator {
  public <T> void onCommunicate(T data);
}
