/*
 * Stand-in for the phone's SMS network (JSR-120), put on the host's class path ahead of
 * microemu-jsr-120, whose connection of the same name does nothing. "sms://:port" opens a
 * connection that receives; "sms://number:port" one that sends text messages. A message sent to
 * this phone's own number (system property sms.number, 5550100 when unset) reaches this phone's
 * receiving connections on that port after a short delay (sms.delay ms, 1500 when unset), from
 * "sms://<own number>:<port>"; a message to any other number is sent and never arrives.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Every open receiving connection of this phone. */
    private static final Vector receivers = new Vector();

    private String number;
    private int port;
    private boolean closed;
    private MessageListener listener;
    private final Vector inbox = new Vector();

    public static String ownNumber() {
        return System.getProperty("sms.number", "5550100");
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://") || name.lastIndexOf(':') < "sms://".length()) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        int colon = name.lastIndexOf(':');
        number = name.substring("sms://".length(), colon);
        try {
            port = Integer.parseInt(name.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad port in " + name);
        }
        if (number.length() == 0) {
            synchronized (receivers) {
                receivers.addElement(this);
            }
        }
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, number.length() == 0 ? null : "sms://" + number + ":" + port);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        // This stub counts 160 characters per segment whatever the text holds. In GSM messaging,
        // 160 applies only to a single message in the 7-bit alphabet, so real phones report more
        // segments for UCS-2 text or long concatenated messages.
        return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        check();
        String address = message.getAddress();
        if (address == null || !address.startsWith("sms://") || address.lastIndexOf(':') < 6) {
            throw new IllegalArgumentException("no destination: " + address);
        }
        String to = address.substring("sms://".length(), address.lastIndexOf(':'));
        final int toPort = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        if (!to.equals(ownNumber())) {
            return;
        }
        final Text delivered = new Text();
        delivered.setAddress("sms://" + ownNumber() + ":" + toPort);
        delivered.setPayloadText(((TextMessage) message).getPayloadText());
        final long delay = Long.getLong("sms.delay", 1500).longValue();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                Vector targets;
                synchronized (receivers) {
                    targets = (Vector) receivers.clone();
                }
                for (int i = 0; i < targets.size(); i++) {
                    Connection c = (Connection) targets.elementAt(i);
                    if (c.port == toPort) {
                        c.deliver(delivered);
                    }
                }
            }
        }).start();
    }

    private void deliver(Text message) {
        MessageListener notify;
        synchronized (this) {
            inbox.addElement(message);
            notifyAll();
            notify = listener;
        }
        if (notify != null) {
            notify.notifyIncomingMessage(this);
        }
    }

    public synchronized Message receive() throws IOException, InterruptedIOException {
        check();
        if (number.length() != 0) {
            throw new IOException("a sending connection does not receive");
        }
        while (inbox.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            check();
        }
        Message message = (Message) inbox.elementAt(0);
        inbox.removeElementAt(0);
        return message;
    }

    public synchronized void setMessageListener(MessageListener l) throws IOException {
        check();
        listener = l;
    }

    public synchronized void close() throws IOException {
        closed = true;
        synchronized (receivers) {
            receivers.removeElement(this);
        }
        notifyAll();
    }

    private void check() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
