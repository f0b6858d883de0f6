/*
 * Downloads a URL into a local file and resumes from the bytes already on disk, using HTTP Range
 * requests. A HEAD request first checks that the server announces byte ranges and reads the total
 * size. A GET with a Range header starting at the local length follows, and its chunks are written
 * at that offset. Each chunk can also be copied to an optional output stream and reported to a
 * progress handler. cancel sets a volatile flag that the read loop checks after every chunk, so
 * another thread can stop the download.
 */
package open.batoru.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

public class HTTPFileDownloader {
    @FunctionalInterface
    public interface DownloadProgressHandler {
        void handle(long downloadedBytes, long totalBytes);
    }

    @FunctionalInterface
    public interface OnDownloadCompletedHandler {
        void handle();
    }

    /**
     * One client is shared by all downloader instances.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    private static final int MAX_CHUNK_SIZE = 8192; // 8kb

    private DownloadProgressHandler handlerProgress;
    private OnDownloadCompletedHandler handlerCompleted;
    /**
     * Receives only the bytes fetched by this call, not the part already on disk before it.
     */
    private ByteArrayOutputStream outputStream;

    private volatile boolean isCanceled;

    public HTTPFileDownloader() {
    }

    public HTTPFileDownloader(DownloadProgressHandler handlerProgress) {
        this.handlerProgress = handlerProgress;
    }

    public HTTPFileDownloader(ByteArrayOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setOnDownloadCompleted(OnDownloadCompletedHandler handlerCompleted) {
        this.handlerCompleted = handlerCompleted;
    }

    /**
     * Returns without calling the completion handler when ranges are unsupported, when the GET
     * status is neither 200 nor 206, or when the download is canceled. A missing Content-Length
     * throws RuntimeException.
     */
    public void download(String url, Path destination) throws IOException, InterruptedException {
        isCanceled = false;

        HttpRequest headRequest = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .method("HEAD", HttpRequest.BodyPublishers.noBody())
                .build();

        HttpResponse<Void> headResponse = HTTP_CLIENT.send(headRequest, HttpResponse.BodyHandlers.discarding());
        HttpHeaders headers = headResponse.headers();

        if (!"bytes".equalsIgnoreCase(headers.firstValue("Accept-Ranges").orElse(""))) {
            // Ranged Requests not supported
            return;
        }

        long fileSize = Long.parseLong(headers.firstValue("Content-Length").orElseThrow(() -> new RuntimeException("The server didn't provide the Content-Length header")));

        // For example, 4000 local bytes of a 10000-byte file give a request for "bytes=4000-".
        long existingFileSize = Files.exists(destination) ? Files.size(destination) : 0;
        // A local file larger than the remote one is downloaded again from byte 0. An equal-size
        // file is complete: nothing is new, so an output stream gets no bytes.
        if (existingFileSize >= fileSize) {
            if (existingFileSize == fileSize) {
                if (handlerCompleted != null) {
                    handlerCompleted.handle();
                }
                return;
            }
            // Download the file again from scratch
            existingFileSize = 0;
        }

        // Directories are created only after the local file is found to be incomplete.
        Files.createDirectories(destination.getParent());
        try (RandomAccessFile output = new RandomAccessFile(destination.toFile(), "rw")) {

            HttpRequest getRequest = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Range", "bytes=" + existingFileSize + "-")
                    .build();

            HttpResponse<InputStream> getResponse = HTTP_CLIENT.send(getRequest, HttpResponse.BodyHandlers.ofInputStream());

            try (InputStream is = getResponse.body()) {
                // A full answer starts again from byte 0; an answer that is neither full nor
                // partial content fails.
                if (getResponse.statusCode() == 200) {
                    // A 200 response means the server sent the whole file and ignored the range,
                    // so writing restarts at byte 0.
                    existingFileSize = 0;
                } else if (getResponse.statusCode() != 206) {
                    return;
                }
                // Truncates the file to the resume point, which also cuts a larger stale file down
                // to 0 bytes before writing.
                output.setLength(existingFileSize);
                output.seek(existingFileSize);
                byte[] buffer = new byte[MAX_CHUNK_SIZE];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    // The chunk just read is dropped, and the bytes already written stay on disk
                    // for a later resume.
                    if (isCanceled) {
                        return;
                    }
                    output.write(buffer, 0, bytesRead);
                    if (outputStream != null) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    existingFileSize += bytesRead;
                    if (handlerProgress != null) {
                        // The total comes from the HEAD response, so it is the full file size even
                        // when resuming.
                        handlerProgress.handle(existingFileSize, fileSize);
                    }
                }
            }
        }

        if (handlerCompleted != null) {
            handlerCompleted.handle();
        }
    }

    public void cancel() {
        this.isCanceled = true;
    }
}
