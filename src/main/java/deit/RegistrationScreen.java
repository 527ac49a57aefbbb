/*
 * Runs a phone-number check by SMS: it asks the user for a number, opens an SMS listener on a
 * fixed port, sends a random validation text to that number, then waits for the same text to come
 * back. doWork drives the steps through showChoices dialogs. notifyIncomingMessage runs as the
 * messaging callback: it compares the payload with validationText, stores the sender address in
 * phoneNumber and calls signalResult. A null phoneNumber after the wait counts as failure. On
 * success a WAP page is opened to finish registration, with the number URL-encoded.
 */
package deit;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class RegistrationScreen extends Wizard implements MessageListener {

    /**
     * Shared with the callback: first the number the user typed, then the verified sender address,
     * or null if receiving failed.
     */
    private String phoneNumber = "";
    private static final int SMS_PORT = 5000;
    private final Random random = new Random();
    private String validationText;

    public final void doWork() {
        registration:
        while (true) {
            if (1 == showChoices("For registration enter your cellphone number which will be verified by SMS.", "Next", "Back"))
                return;
            phoneNumber = GameScreen.getInstance().askInput("Your number", "", 12, TextField.PHONENUMBER);
            if (phoneNumber == null) {
                continue;
            }
            // Masking with Long.MAX_VALUE clears the sign bit, so no '-' appears in the base-36
            // text; for example -1 becomes Long.MAX_VALUE. The time suffix adds further variation
            // between runs.
            validationText = "Validate " + Long.toString(random.nextLong() & Long.MAX_VALUE, 36)
                    + Long.toString(System.currentTimeMillis(), 36);

            MessageConnection server;
            // Repeats the open until it works; Cancel, or any non-zero choice, restarts from the
            // first screen.
            while ((server = openSmsListener(SMS_PORT)) == null) {
                if (0 != showChoices("Error! SMS failed!", "Repeat", "Cancel"))
                    continue registration;
            }

            while (true) {
                if (sendSms(phoneNumber, SMS_PORT, validationText)) break;
                if (0 != showChoices("Error! SMS failed!", "Repeat", "Cancel")) {
                    try {
                        // The listener is detached and closed before restarting, so the next pass
                        // can open the same port again.
                        server.setMessageListener(null);
                        server.close();
                    } catch (IOException e) {
                    }
                    continue registration;
                }
            }

            // The waiting dialog has no first button, so only Cancel returns 1. Any other result
            // goes on to the phoneNumber check below.
            if (1 == showChoices("Waiting SMS from " + phoneNumber, null, "Cancel")) {
                try {
                    server.setMessageListener(null);
                    server.close();
                } catch (IOException e) {
                }
                continue;
            }
            // Waiting registration
            if (phoneNumber == null) {
                // A null number means notifyIncomingMessage hit an IOException while receiving.
                showChoices("Error! SMS failed!", "Repeat", null);
                continue;
            }
            showChoices("Your phone number " + phoneNumber + " is verified successfully!", "Next", null);
            while (true) {
                if (1 == showChoices("Complete the registration on the PhoneDirectory WAP-site.", "Ok", "Cancel"))
                    return;
                // Retry the request until it succeeds or the user goes back to the start
                while (true) {
                    try {
                        // The number used here is the sender address taken from the returned SMS,
                        // not the typed text.
                        String url = "http://directory.example/wap/profiles/completereg/" + urlEncode(phoneNumber);
                        Main.getInstance().platformRequest(url);
                        GameScreen.getInstance().stopGame(null);
                        // Leaving this loop shows the WAP prompt again, and it repeats until the
                        // user picks Cancel.
                        break;
                    } catch (ConnectionNotFoundException e) {
                        if (0 != showChoices("Ошибка соединения!", "Повторить", "Назад"))
                            continue registration;
                    }
                }
            }
        }
    }

    private MessageConnection openSmsListener(int smsPort) {
        MessageConnection server = null;
        try {
            // An address with a port but no host opens a connection that listens on that port.
            server = (MessageConnection) Connector.open("sms://:"+smsPort);
            server.setMessageListener(this);
        } catch (IOException ioe) {
            server = null;
        } catch (SecurityException se) {
            server = null;
        }
        return server;
    }

    /**
     * Returns true only when send completes. Any exception, including a bad number, gives false.
     */
    private boolean sendSms(String destAddress, int smsPort, String text){
        showMessage("Send SMS...");
        MessageConnection conn = null;
        try {
            String address = "sms://"+destAddress;
            conn = (MessageConnection)Connector.open(address+":"+smsPort);
            TextMessage message = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            conn.send(message);
            return true;
        } catch (Exception e) {
        } finally {
            // Cleared on both the success and failure paths.
            showingAnimation = false;
            try {
                if (conn != null) conn.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Letters and digits pass through. Any other character becomes '%' plus its code in uppercase
     * hex, padded to two digits up to 0xF; "+7 9" gives "%2B7%209". The loop ends when charAt
     * throws past the end, so "" returns "".
     */
    private static String urlEncode(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        try {
            // Runs until charAt goes past the end of the string
            for (; ;) {
                char ch = s.charAt(i++);
                if (ch >= '0' && ch <= '9' || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                    sb.append(ch);
                    continue;
                }
                sb.append('%');
                if (ch <= 0xf)
                    sb.append('0');
                sb.append(Integer.toHexString(ch).toUpperCase());
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * A non-text message or a payload mismatch returns early without closing, so the listener
     * stays open for the expected reply.
     */
    public final void notifyIncomingMessage(MessageConnection conn) {
        TextMessage textMessage;
        try {
            Message msg = conn.receive();
            if (!(msg instanceof TextMessage))
                return;
            textMessage = (TextMessage) msg;
            String expected = validationText;
            if (expected == null || !expected.equals(textMessage.getPayloadText()))
                return;
            phoneNumber = extractAddress(textMessage.getAddress());
        } catch (IOException e) {
            // doWork reports a null number as a failed SMS.
            phoneNumber = null;
        }

        try {
            conn.setMessageListener(null);
            conn.close();
        } catch (IOException e) {
        }
        signalResult();
    }

    /**
     * Extracts the address part of the incoming message.
     *
     * @return the phoneNumber.
     */
    private static String extractAddress(String addressStr) {
        try {
            addressStr = addressStr.substring("sms://".length(),
                    addressStr.length());

            // If the end has a port number, remove it
            int nPortNumberDelimiter = addressStr.lastIndexOf(':');

            if (nPortNumberDelimiter > 0) {
                // Found the port number delimiter so remove the port number
                addressStr = addressStr.substring(0, nPortNumberDelimiter);
            }
            return addressStr;
        } catch (Exception e) {
        }
        // Reached on any exception, for example a null address or one shorter than the prefix.
        return "error";
    }
}
