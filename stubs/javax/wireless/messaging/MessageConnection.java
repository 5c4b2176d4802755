/*
 * Stand-in for the JSR 120 Wireless Messaging API, which no package registry serves. It holds only
 * the members the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    int numberOfSegments(Message message);

    void send(Message message) throws IOException;
}
