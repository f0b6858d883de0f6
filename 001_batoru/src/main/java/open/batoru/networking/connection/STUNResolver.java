/*
 * Builds STUN binding requests, sends them from a given socket to a host on port 3478, and reads
 * the mapped public address out of a binding response. ConnectionAttempt and the heartbeat use it
 * to learn the address and port the server sees for their socket. Responses are detected by
 * isStunResponse and then parsed with parseStunResponse.
 */
package open.batoru.networking.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import open.batoru.Log;

public class STUNResolver {
    
    private static final int SV_STUN_PORT = 3478;

    private final DatagramSocket socket;
    
    public STUNResolver(DatagramSocket socket) {
        this.socket = socket;
    }
    
    public void query(InetAddress address) {
        byte[] buffer = buildStunRequest();
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, STUNResolver.SV_STUN_PORT);
        try {
            socket.send(packet);
        } catch (IOException ex) {
            Log.printMessage(ex);
        }
    }
    
    public InetSocketAddress parseStunResponse(byte[] response) throws UnknownHostException {
        ByteBuffer buffer = ByteBuffer.wrap(response);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // skip stun header
        buffer.getShort(); //messageType
        buffer.getShort(); //message length
        buffer.getInt(); //magic cookie
        byte[] transactionId = new byte[12];
        buffer.get(transactionId);

        // iterate through attributes
        while (buffer.remaining() > 4) {
            int type = buffer.getShort();
            int length = buffer.getShort();

            // mapped address
            if (type == 0x0001 && length == 8) {
                buffer.get(); // reserved
                byte family = buffer.get();
                int port = buffer.getShort() & 0xFFFF;

                byte[] ipBytes = new byte[family == 0x01 ? 4 : 16];
                buffer.get(ipBytes);

                return new InetSocketAddress(InetAddress.getByAddress(ipBytes), port);
            }

            // Attribute values are padded to 4 bytes. Example: a length of 5 skips 8 bytes.
            buffer.position(buffer.position() + ((length + 3) & ~3)); // skip other attr and its padding
        }

        // Null means no usable mapped address was found. ConnectionAttempt counts that as a
        // timeout.
        return null;
    }

    private byte[] buildStunRequest() {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // The length field of 0 means the request carries only the 20-byte header.
        buffer.putShort((short) 0x0001); // binding request
        buffer.putShort((short) 0); // no attributes
        buffer.putInt(0x2112A442); // magic cookie

        // transaction id with randomness
        buffer.putInt((int) (Math.random() * Integer.MAX_VALUE));
        buffer.putInt((int) (Math.random() * Integer.MAX_VALUE));
        buffer.putInt((int) (Math.random() * Integer.MAX_VALUE));

        return buffer.array();
    }

    public static boolean isStunResponse(byte[] data) {
        // Anything shorter than a STUN header cannot be a response.
        if (data.length < 20) {
            return false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        short messageType = buffer.getShort(0);
        int magicCookie = buffer.getInt(4);

        // Accepts only a binding success response carrying the standard STUN magic cookie.
        return messageType == 0x0101 && magicCookie == 0x2112A442;
    }
}
