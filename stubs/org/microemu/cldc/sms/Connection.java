/*
 * Stand-in for the phone's SMS network, a billing service that is not rebuilt here. MicroEmulator's
 * Connector loads this class for sms:// addresses. A message is refused (unpaid) unless a test has
 * allowed sending; then it is kept in sent for the test to read.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /**
     * Only a test's own call sets this.
     */
    public static boolean allowSending = false;
    public static Vector sent = new Vector();

    public static class Text implements TextMessage {
        public String address;
        public String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    /**
     * 160 GSM characters fit one message and 70 others; longer texts are split into parts of
     * 153 or 67.
     */
    public int numberOfSegments(Message message) {
        String text = ((Text) message).text;
        boolean gsm = true;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) {
                gsm = false;
            }
        }
        int single = gsm ? 160 : 70;
        int part = gsm ? 153 : 67;
        if (text.length() <= single) {
            return 1;
        }
        return (text.length() + part - 1) / part;
    }

    public void send(Message message) throws IOException {
        if (!allowSending) {
            throw new IOException("message refused: not paid");
        }
        sent.addElement(message);
    }

    public void close() {
    }
}
