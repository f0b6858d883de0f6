package open.batoru.networking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 hashes as 32 lowercase hex characters: packet checksums and downloaded file hashes.
 */
public final class UtilHash {

    private UtilHash() {}

    public static String generateChecksum(String data) {
        return md5(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A file that is missing or cannot be read gives "".
     */
    public static String generateFileHash(Path path) {
        try {
            return md5(Files.readAllBytes(path));
        } catch (IOException ex) {
            return "";
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
