package open.batoru.networking;

/**
 * Splits a received packet "TOKEN$CHECKSUM#DATA". The data may itself contain "#", and its
 * arguments are separated by "|" with empty ones kept, so "a||b" has three arguments.
 */
public class PacketParser {
    private final String token;
    private final String checksum;
    private final String data;
    private final String[] dataArgs;

    public PacketParser(String raw) {
        String[] head = raw.split("\\" + NetConst.PACKET_TOKEN_HEAD_END, 2);
        String[] body = (head.length > 1 ? head[1] : "").split(String.valueOf(NetConst.PACKET_TOKEN_CHECKSUM_END), 2);
        this.token = head[0];
        this.checksum = body[0];
        this.data = body.length > 1 ? body[1] : "";
        this.dataArgs = data.isEmpty() ? new String[0] : data.split("\\" + NetConst.PACKET_TOKEN_DATA_SEPARATOR, -1);
    }

    public boolean isChecksumCorrect() {
        return UtilHash.generateChecksum(data).equalsIgnoreCase(checksum);
    }

    public String getPacketDataToken() {
        return token;
    }

    public String getPacketData() {
        return data;
    }

    public int getDataArgsNum() {
        return dataArgs.length;
    }

    /**
     * An index out of range gives "", so callers may read arguments without checking the count.
     */
    public String getDataArgument(int index) {
        return index >= 0 && index < dataArgs.length ? dataArgs[index] : "";
    }

    /**
     * True when the first argument is a response code such as "!1" (see NetConst.RESPONSE_CODE_*).
     */
    public boolean isDataResponseCode() {
        return getDataArgument(0).matches("![0-9]+");
    }
}
