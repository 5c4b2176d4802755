/*
 * Stand-in for the JSR 120 Wireless Messaging API, which no package registry serves. It holds only
 * the members the game calls.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
