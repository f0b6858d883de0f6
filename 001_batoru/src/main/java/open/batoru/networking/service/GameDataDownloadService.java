package open.batoru.networking.service;

import java.io.IOException;
import java.nio.file.Path;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.networking.HTTPFileDownloader;
import open.batoru.networking.NetConst;
import open.batoru.networking.UtilHash;

public class GameDataDownloadService{

	@FunctionalInterface public interface OnDownloadCompletedHandler{
		/**
		 * Invoked on download completed at the temporally-stored file path location.
		 */
		void handle(Path pathTemp);
	}

	private final String checksum;
	private final OnDownloadCompletedHandler handler;

	/**
	 * @param checksum The checksum of the file to download.
	 */
	public GameDataDownloadService(String checksum, OnDownloadCompletedHandler handler){
		this.checksum = checksum;
		this.handler = handler;
	}

	/**
	 * @param gameId The game id of the spectate file to download.
	 */
	public GameDataDownloadService(int gameId, OnDownloadCompletedHandler handler){
		// Spectate files live under a "spec/" subfolder, e.g. game 17 gives
		// downloads/temp/spec/17.replay.
		this.checksum = "spec/" + gameId;
		this.handler = handler;
	}

	public void start(){
		Path pathBase = Path.of("downloads/temp");
		Path pathTemp = Path.of("downloads/temp/" + checksum + ".replay");
		// A checksum containing path segments such as ".." could resolve outside downloads/temp;
		// in that case nothing is downloaded and the handler is never called.
		if(!pathTemp.toAbsolutePath().normalize().startsWith(pathBase.toAbsolutePath().normalize())){
			return;
		}

		new Thread(() -> {
			HTTPFileDownloader downloader = new HTTPFileDownloader();

			downloader.setOnDownloadCompleted(() -> {

				String hashDownloaded = UtilHash.generateFileHash(pathTemp);
				// Spectate names are not hashes, so only regular files are hash-checked; on a
				// mismatch the handler is never called.
				if(checksum.startsWith("spec") || hashDownloaded.equals(checksum)){
					// The handler always runs on the JavaFX thread.
					Platform.runLater(() -> handler.handle(pathTemp));
				}
			});

			try{
				downloader.download(NetConst.SV_URL_DOWNLOADS + "temp/" + checksum + ".replay", pathTemp);
			}catch(IOException | InterruptedException ex){
				Log.printMessage(ex);
				// The handler is still told, with any partial file removed, so its read fails and
				// it shows its own error.
				pathTemp.toFile().delete();
				Platform.runLater(() -> handler.handle(pathTemp));
			}
		}).start();
	}
}
