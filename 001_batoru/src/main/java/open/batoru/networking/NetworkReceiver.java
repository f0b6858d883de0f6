/*
 * Runs one thread per UDP socket that receives datagrams, drops those not sent from the configured
 * server address, and routes the rest. STUN responses update the stored public address and port.
 * Other text containing a head token is checksum-checked, then passed to the subclass's
 * processPacket on this thread, or to a registered RedirectedReceiver on the JavaFX thread when
 * its data token is redirected. An unexpected-token response parks this thread on its own monitor
 * until the user answers a desync alert on the FX thread. That answer disconnects, closes the
 * socket and wakes the thread.
 */
package open.batoru.networking;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.networking.connection.HeartbeatAttempt;
import open.batoru.networking.connection.STUNResolver;
import open.batoru.networking.service.GameReconnectService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * This abstract class is extended by other receivers, for receiving packets in a dedicated thread.
 * Packets containing a head token are parsed to {@link open.batoru.networking.PacketParser}, for further processing.
 */
public abstract class NetworkReceiver extends Thread {
    /**
     * May be null; then the thread name uses "fake", no STUN or heartbeat is set up, and run
     * returns at once.
     */
    private final DatagramSocket socket;
    private final int sendPort;
    
    /**
     * Maps a data token to the one receiver handling it; registering the same token again replaces
     * the earlier receiver.
     */
    private final Map<String, RedirectedReceiver> redirectedTokens = new HashMap<>();
    private STUNResolver stunResolver;
    /**
     * Null and 0 until a STUN response has been parsed successfully.
     */
    private String publicAddress;
    private int publicPort;
    
    public NetworkReceiver(DatagramSocket sock, int sendPort) {
        super("net-receive-"+(sock != null ? sock.getLocalPort() : "fake"));
        if(sock!=null)System.out.println("-> "+sock.getLocalPort());
        this.socket = sock;
        this.sendPort = sendPort;
    }
    
    @Override
    public void start() {
        // The thread is launched before stunResolver is assigned, which is why run checks it for
        // null before use.
        super.start();
        if(socket!=null) {
            stunResolver = new STUNResolver(socket);
            try {
                // A timeout of 0 makes receive block with no limit, so the loop ends only when the
                // socket is closed or is null.
                socket.setSoTimeout(0);
                HeartbeatAttempt attempt = new HeartbeatAttempt(this);
                attempt.send();
            } catch (UnknownHostException | SocketException ex) {
                Log.printMessage(ex);
            }
        }
    }
    
    /* Main */
    
    @Override
    public synchronized void run() {
        while(true) {
            try {
                // A fresh zeroed buffer per datagram keeps bytes from a longer earlier packet from
                // showing up in this one.
                byte[] buf = new byte[NetConst.PACKET_MAX_BUFFER_SIZE];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                
                if(socket == null) {
                    return;
                }
                socket.receive(packet);
                String packetAddress = packet.getAddress().getHostAddress();
                // This is an exact string match against the resolved server address, so the same
                // host in another textual form is also dropped.
                if(!packetAddress.equals(NetConst.SV_HOST_ADDRESS)) {
                    continue; //Packets not coming from the server are ignored.
                }
                
                //A STUN response carries this client's public address and port.
                if(stunResolver!=null && STUNResolver.isStunResponse(buf)) {
                    InetSocketAddress address = stunResolver.parseStunResponse(buf);
                    if(address != null) {
                        publicAddress = address.getAddress().getHostAddress();
                        publicPort = address.getPort();
                    }
                    continue;
                }
                
                // The string is decoded from the whole buffer; trim removes the zero bytes that
                // pad it past the datagram's length.
                String packetContent = new String(buf).trim();
                if(!packetContent.startsWith("0")) { //Packets starting with "0" are not printed
                    if(!(this instanceof RoomsReceiver)) { //Rooms packets go to the console only, not to the log
                        Log.printMessage("<<< "+packetContent);
                    } else {
                        System.out.println("<<< "+packetContent);
                    }
                }

                // Text without a head token is dropped after being printed.
                int tokenHeadEnd = packetContent.indexOf(NetConst.PACKET_TOKEN_HEAD_END);
                if(tokenHeadEnd != -1) {
                    PacketParser pp = new PacketParser(packetContent);
                    if(!pp.isChecksumCorrect()) {
                        continue; //Ignore corrupted packets
                    }
                    if(pp.getDataArgument(0).equals(NetConst.RESPONSE_CODE_UNEXPECTED_TOKEN)) {
                        Platform.runLater(() -> {
                            showDesyncAlert(pp);
                        });
                        try { //Block until the desync alert has been answered
                            wait();
                        } catch (InterruptedException ex) {
                            Log.printMessage(true, "Warning: Interrupt attempt in NetworkReceiver thread.");
                        }
                        // The alert handler calls end before releaseThread, so when it wakes this
                        // thread the socket is already closed and the thread exits.
                        if(socket.isClosed()) {
                            return;
                        }
                    }
                    RedirectedReceiver redirectedReceiver = redirectedTokens.get(pp.getPacketDataToken());
                    if(redirectedReceiver == null) {
                        processPacket(pp);
                    } else {
                        // Redirected packets are handled on the FX thread, so their receivers may
                        // update the UI; this loop does not wait for them.
                        Platform.runLater(() -> {
                            redirectedReceiver.receiveRedirected(pp);
                        });
                    }
                }
            } catch (IOException ex) {
                // Closing the socket through end makes receive throw, and returning here is the
                // normal shutdown path; other I/O errors are printed and the loop goes on.
                if(socket.isClosed()) {
                    return;
                }
                System.err.println(ex.getMessage());
            }
        }
    }
    
    /**
     * Wakes run after the desync alert has been answered; being synchronized, it waits until run
     * is inside wait().
     */
    private synchronized void releaseThread() {
        this.notify();
    }
    
    /**
     * Use this method to specify that certain packet tokens coming from this Receiver should be redirected to other methods.
     * @param token - Packet's data token that should be redirected to another method.
     * @param redirectedReceiver - Interface method that will be processing said packets.
     */
    public void setPacketRedirectByToken(String token, RedirectedReceiver redirectedReceiver) {
        redirectedTokens.put(token, redirectedReceiver);
    }
    
    /**
     * Later packets with this token go back to processPacket.
     */
    public void stopPacketRedirectByToken(String token) {
        redirectedTokens.remove(token);
    }
    
    /**
     * Process received packet, represented by a PacketParser object.
     * @param packet - Packet to process.
     */
    protected abstract void processPacket(PacketParser packet);
    
    /* Getters */
    
    public DatagramSocket getSocket() {
        return socket;
    }
    
    public int getSendPort() {
        return sendPort;
    }
    
    public STUNResolver getStunResolver() {
        return stunResolver;
    }
    
    public String getPublicAddress() {
        return publicAddress;
    }
    
    public int getPublicPort() {
        return publicPort;
    }
    
    /* Utility */
    
    public void end() {
        // A plain DatagramSocket.receive is not unblocked by interrupt; closing the socket is what
        // makes it throw and ends run.
        this.interrupt();
        if(socket!=null) {
            socket.close();
        }
    }
    
    private void showDesyncAlert(PacketParser pp) {
        // Arguments 1 and 2 carry the order id and the server's action name; the id must parse as
        // an int or this throws on the FX thread.
        int orderId = Integer.parseInt(pp.getDataArgument(1));
        String serverAction = pp.getDataArgument(2);
        // The client's own action name for the same order id comes from the current game's action
        // queue, for comparison with the server's.
        String clientAction = Game.getCurrentGame().getActionQueue().getActionClassName(orderId);
        Log.printMessage(true, "Warning: Desync detected ("+orderId+") -> "+clientAction+" != "+serverAction);
        Alert alert = new Alert(Alert.AlertType.WARNING, LanguageParser.getString("UI_ALERT_DESYNC_EXPECTED")+" "+clientAction+"\n"
                + LanguageParser.getString("UI_ALERT_DESYNC_GOT")+" "+serverAction+"\n"
                + LanguageParser.getString("UI_ALERT_DESYNC_RECONNECT"), ButtonType.YES, ButtonType.NO);
        alert.setHeaderText(LanguageParser.getString("UI_ALERT_DESYNC_HEADER"));
        // Blocks the FX thread until answered. The handler clears the waiting flag, disconnects,
        // closes the socket, and only then wakes the receiver, so run sees a closed socket.
        alert.showAndWait().ifPresent((result) -> {
            UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(false);
            LogoutProcedure.disconnectGame();
            end();
            releaseThread();
            if(result.getButtonData() == ButtonBar.ButtonData.YES) {
                Platform.runLater(() -> {
                    // The offset is the game's server port minus 42007, e.g. 42009 gives 2.
                    GameReconnectService service = new GameReconnectService(
                            Game.getCurrentGame().getGameServerPort()-NetConst.SV_PORT_GAME_SEND,
                            Game.getCurrentGame().getGameId());
                    // The game tab is closed before the reconnect service starts.
                    UI.getTabGame().closeGame(false);
                    service.start();
                });
            } else {
                // Declining leaves the player on the field behind a black screen, showing a
                // disconnect message.
                UI.getTabGame().getFieldSceneOverlay().showBlackScreen(true);
                UI.getTabGame().getFieldSceneOverlay().showGameMessage("   "+LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_INTERRUPT"), false);
            }
        });
    }
    
}
