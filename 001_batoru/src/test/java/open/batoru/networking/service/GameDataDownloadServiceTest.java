package open.batoru.networking.service;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

class GameDataDownloadServiceTest {

	/** A download the server refuses still reaches the handler, with no file, so the reconnect and the replay entries show their alerts. */
	@Test
	void aFailedDownloadStillTellsTheHandler() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("batoru.server.host", "127.0.0.1");
		System.setProperty("batoru.server.url", "http://127.0.0.1:" + port);
		Platform.startup(() -> {});
		CompletableFuture<Path> told = new CompletableFuture<>();
		new GameDataDownloadService("0123456789abcdef", told::complete).start();
		assertFalse(Files.exists(told.get(30, TimeUnit.SECONDS)));
	}
}
