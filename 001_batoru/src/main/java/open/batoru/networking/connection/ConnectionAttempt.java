/*
 * Sends one UDP packet of the form token$checksum#data to the server host on sendPort. What
 * follows depends on the receive type: the socket is closed, the packet is resent on a timer, or
 * the code blocks for a reply with up to 20 tries. An attempt built with its own socket first
 * sends a STUN binding request to the server. It appends the public address and port from the
 * answer to the data before the real send. Subclasses set the token, port, receive type and data
 * in their constructors. Callers add handlers and then call send().
 */
package open.batoru.networking.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import open.batoru.Log;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;

/**
 * One UDP exchange with the server (NetConst.SV_HOST_ADDRESS). Packets read token$checksum#data, optionally followed by
 * waiting for or repeatedly requesting a reply.
 */
public abstract class ConnectionAttempt {

    @FunctionalInterface
    public interface OnConnectionReceivedHandler {

        void handle(PacketParser pp);
    }

    @FunctionalInterface
    public interface OnConnectionTimedOutHandler {

        void handle();
    }

    @FunctionalInterface
    public interface OnRequestPreSendHandler {

        void handle();
    }

    /**
     * NONE closes the socket after sending. RELIABLE blocks in receive() and resends on each
     * timeout. RELIABLE_REQUEST resends on a timer until setReceivedPacketAsSatisfying is called
     * or the socket closes.
     */
    public enum ReceiveType {

        NONE, RELIABLE, RELIABLE_REQUEST
    }

    private final String token;
    private String data = "";
    private ConnectionAttempt.ReceiveType receiveType = ConnectionAttempt.ReceiveType.NONE;
    /**
     * Timer period in milliseconds for RELIABLE_REQUEST resends.
     */
    private int receiveRequestTime = 1000;
    private String receiveExpectedToken;
    /**
     * Counts timeouts and bad checksums over the whole attempt. It is never reset, so 20 failures
     * in total end the attempt.
     */
    private int receiveRetries;
    private boolean isReceiveSatisfying;

    private final DatagramSocket socket;
    /**
     * Resolved once per attempt, so constructors can throw UnknownHostException.
     */
    private final InetAddress address = InetAddress.getByName(NetConst.SV_HOST_ADDRESS);
    private final int sendPort;
    /**
     * Non-null only while a STUN answer is still awaited, and only for attempts that own their
     * socket.
     */
    private STUNResolver receiveStunResolver;

    private OnConnectionReceivedHandler handlerReceived;
    private OnConnectionTimedOutHandler handlerTimedOut;
    private OnRequestPreSendHandler handlerRequestPreSend;

    public ConnectionAttempt(String token, int sendPort) throws SocketException, UnknownHostException {
        this(new DatagramSocket(), token, sendPort);
        // Only the constructor that opens its own socket enables STUN. A shared socket, as in the
        // heartbeat, sends directly.
        this.receiveStunResolver = new STUNResolver(socket);
    }

    public ConnectionAttempt(DatagramSocket socket, String token, int sendPort) throws UnknownHostException {
        this.token = token;
        this.socket = socket;
        this.sendPort = sendPort;
    }

    public final void setData(String data) {
        // Null is stored as an empty string. internalSend sends no packet for empty data.
        this.data = data != null ? data : "";
    }

    public final void setOnConnectionReceived(OnConnectionReceivedHandler handlerReceived) {
        this.handlerReceived = handlerReceived;
    }

    public final void setOnConnectionTimedOut(OnConnectionTimedOutHandler handlerTimeOut) {
        this.handlerTimedOut = handlerTimeOut;
    }

    public final void setOnRequestPreSend(OnRequestPreSendHandler handlerRequestPreSend) {
        this.handlerRequestPreSend = handlerRequestPreSend;
    }

    public final void setReceive(ConnectionAttempt.ReceiveType receiveType) {
        this.receiveType = receiveType;
    }

    public final void setReceiveExpectedToken(String token) {
        this.receiveExpectedToken = token;
    }

    public final void setReceiveRequestPeriod(int period) {
        this.receiveRequestTime = period;
    }

    public void setReceivedPacketAsSatisfying() {
        this.isReceiveSatisfying = true;
    }

    public String getToken() {
        return token;
    }

    public void send() {
        // internalSend fails only for a null socket or an IOException while sending. Then nothing
        // further happens.
        if (!internalSend()) {
            return;
        }
        if (this.receiveType == ReceiveType.NONE) {
            socket.close();
        } else if (this.receiveType == ConnectionAttempt.ReceiveType.RELIABLE_REQUEST) {
            request();
        } else {
            receive();
        }
    }

    private boolean internalSend() {
        if (socket == null) {
            return false;
        }
        // while the public address is still being resolved via STUN,
        // nothing is sent yet; the data goes out once it is known
        if (receiveType != ConnectionAttempt.ReceiveType.NONE && (receiveStunResolver != null)) {
            return true;
        }
        if (handlerRequestPreSend != null) {
            // Runs before every real transmission, including each timer resend, so a subclass can
            // refresh the data.
            handlerRequestPreSend.handle();
        }
        // Empty data counts as success without a packet, so the receive or request path still
        // starts.
        if (data.isEmpty()) {
            return true;
        }
        // Example: token "RA" and data "x" give "RA$" + checksum + "#x". utilGetHeaderLength
        // counts 32 characters for the checksum.
        String packetContent = token + "$" + UtilHash.generateChecksum(data) + "#" + data;
        byte[] buffer = packetContent.getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, sendPort);
        try {
            socket.send(packet);
            return true;
        } catch (IOException ex) {
            Log.printMessage(ex);
            return false;
        }
    }

    private void request() {
        // Daemon timer. send() already did the first transmission, so the first resend comes one
        // period later.
        final Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (isReceiveSatisfying || socket == null || socket.isClosed()) {
                    timer.cancel();
                } else {
                    internalSend();
                }
            }
        };
        timer.scheduleAtFixedRate(task, receiveRequestTime, receiveRequestTime);
    }

    private void receive() {
        try {
            // Each wait lasts at most 1000 ms, and each timeout counts as one try.
            socket.setSoTimeout(1000);
            if (receiveStunResolver != null) {
                // While STUN is pending, a binding request goes to the server host on the STUN
                // port before every wait.
                receiveStunResolver.query(address);
            }
            // A datagram longer than 256 bytes is cut to fit the buffer.
            byte[] buffer = new byte[256];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // ignore packets from other hosts
            if (!packet.getAddress().equals(address)) {
                // Each foreign packet recurses into a new wait with a fresh timeout.
                receive();
                return;
            }
            if (receiveStunResolver != null) {
                // While STUN is pending, non-STUN packets are skipped and waiting continues.
                if (STUNResolver.isStunResponse(buffer)) {
                    InetSocketAddress address = receiveStunResolver.parseStunResponse(buffer);
                    if (address == null) {
                        // An answer without a usable address uses up a try, like a timeout.
                        throw new SocketTimeoutException();
                    }
                    String publicAddress = address.getAddress().getHostAddress();
                    int publicPort = address.getPort();
                    // Clearing the resolver makes the next internalSend transmit for real instead
                    // of returning early.
                    receiveStunResolver = null;
                    // public address is known now, so send the actual data with it appended
                    this.data += "|" + publicAddress + "|" + publicPort;
                    // This send transmits the data with the address appended, then waits for the
                    // server's reply.
                    this.send();
                } else {
                    receive();
                }
                return;
            }
            // trim removes the zero bytes left in the unused part of the buffer.
            PacketParser receivedPacketParser = new PacketParser(new String(buffer).trim());
            if (!receivedPacketParser.isChecksumCorrect()) {
                // A corrupted reply counts as a try and triggers a full resend.
                this.receiveRetries++;
                send();
                return;
            }
            if (receiveExpectedToken != null && !receiveExpectedToken.isEmpty()
                    && !receivedPacketParser.getPacketDataToken().equals(receiveExpectedToken)) {
                // A reply with another token ends this receive without a handler call and without
                // a resend.
                return;
            }
            if (handlerReceived != null) {
                handlerReceived.handle(receivedPacketParser);
            }
        } catch (SocketTimeoutException ex) {
            // Retries start at 0, so timeouts 1 to 19 resend. The 20th closes the socket and
            // reports the timeout.
            if (++this.receiveRetries < 20) {
                send();
            } else {
                socket.close();
                if (handlerTimedOut != null) {
                    handlerTimedOut.handle();
                }
            }
        } catch (IOException ex) {
            Log.printMessage(ex);
        }
    }

    public final DatagramSocket getSocket() {
        return socket;
    }

    public final InetAddress getHostAddress() {
        return address;
    }

    public static int utilGetHeaderLength(String token) {
        // Example: token "RA" gives "RA$#", which is 4 characters, plus 32 for the checksum, so
        // 36.
        return (token + "$#").length() + 32;
    }
}
