/*
 * Shows a small modal window over the main stage while it downloads the update jar. startDownload
 * starts a background DownloadRunnable and then blocks in showAndWait until the window closes.
 * Progress callbacks update the bar and text on the FX thread. When the downloaded file's hash
 * matches the expected one, ignoring case, the jar is moved from downloads/temp to downloads and
 * runAutoUpdater starts the platform update script and exits. Closing the window cancels a running
 * download.
 */
package open.batoru.networking.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import open.batoru.Main;
import open.batoru.networking.HTTPFileDownloader;
import open.batoru.networking.NetConst;
import open.batoru.networking.UtilHash;
import open.batoru.parsers.LanguageParser;

public class UpdateProcedureService extends Stage{

	private final String expectedAutoUpdateServiceHash;
	private final ProgressBar progressBar;
	private final Text textProgress;

	private HTTPFileDownloader downloader;

	/**
	 * @param expectedAutoUpdateServiceHash The checksum of the file to download.
	 */
	public UpdateProcedureService(String expectedAutoUpdateServiceHash){
		this.expectedAutoUpdateServiceHash = expectedAutoUpdateServiceHash;

		initStyle(StageStyle.UTILITY);
		VBox root = new VBox();
		Scene scene = new Scene(root);
		setScene(scene);
		setResizable(false);
		initModality(Modality.WINDOW_MODAL);
		initOwner(Main.getStage());
		// downloader is null until the download thread creates it and again after completion, so a
		// close request at those times cancels nothing.
		setOnCloseRequest((event) -> {
			if(downloader != null){
				downloader.cancel();
			}
		});

		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(10));
		root.setSpacing(10);
		Text text = new Text(LanguageParser.getString("UI_UPDATE_DOWNLOAD"));
		progressBar = new ProgressBar();
		// A negative progress makes the bar indeterminate until the first progress callback gives
		// a real fraction.
		progressBar.setProgress(-1.0);
		textProgress = new Text("0%");
		progressBar.prefWidthProperty().bind(widthProperty());

		root.getChildren().addAll(text, progressBar, textProgress);
	}

	public void startDownload(){
		// The field is assigned on the download thread, so this check only stops a call made after
		// that thread has created the downloader.
		if(downloader != null){
			return;
		}

		new Thread(new DownloadRunnable()).start();
		showAndWait();
	}

	/**
	 * Sizes use 1024-based units with two decimals, e.g. 1023 gives "1023 B", 1536 gives "1.50 kB"
	 * and 1048576 gives "1.00 MB"; String.format follows the default locale's decimal separator.
	 */
	private static String formatBytes(long bytes){
		if(bytes < 1024){
			return bytes + " B";
		}else if(bytes < 1024 * 1024){
			return String.format("%.2f kB", bytes / 1024.0);
		}else{
			return String.format("%.2f MB", bytes / 1048576.0);
		}
	}

	public void runAutoUpdater(){
		try{
			ProcessBuilder builder;
			// An os.name starting with "Win" starts update.bat through cmd; any other system runs
			// ./update.sh under nohup, and both get the -auto argument.
			if(System.getProperty("os.name").startsWith("Win")){
				builder = new ProcessBuilder("cmd.exe", "/c", "start", "update.bat", "-auto");
			}else{
				builder = new ProcessBuilder("nohup", "./update.sh", "-auto");
			}
			builder.start();
			// The JVM exits right after the script starts; if start throws, exit is never reached
			// and the error is shown instead.
			System.exit(0);
		}catch(IOException ex){
			// This is called from the download thread, so the alert is posted to the FX thread.
			Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, ex.getMessage()).showAndWait());
		}
	}

	private class DownloadRunnable implements Runnable{

		private final DecimalFormat FORMATTER = new DecimalFormat("0.00");

		@Override
		public void run(){
			Path pathTemp = Path.of("downloads/temp/update.jar");
			downloader = new HTTPFileDownloader((existingFileSize, fileSize) -> {
				Platform.runLater(() -> {
					// For example 512 of 2048 bytes gives 25.0, shown as "25.00% (512 B / 2.00
					// kB)" and set as 0.25 on the bar.
					double percent = existingFileSize * 100.0 / fileSize;
					progressBar.setProgress(percent / 100.0);
					textProgress.setText(FORMATTER.format(percent) + "% (" + formatBytes(existingFileSize) + " / " + formatBytes(fileSize) + ")");
				});
			});

			downloader.setOnDownloadCompleted(() -> {
				// Clearing the field makes later close requests skip cancel.
				downloader = null;

				String hashDownloaded = UtilHash.generateFileHash(pathTemp);
				// Only a matching hash leads on; otherwise the file stays in the temp folder and
				// nothing else happens.
				if(hashDownloaded.equalsIgnoreCase(expectedAutoUpdateServiceHash)){
					try{
						// move from temp path to final path
						Files.move(pathTemp, Path.of("downloads/update.jar"), StandardCopyOption.REPLACE_EXISTING);
						runAutoUpdater();
					}catch(IOException ex1){
						System.err.println(ex1.getMessage());
					}
				}
			});

			try{
				downloader.download(NetConst.SV_URL_DOWNLOADS + "update.jar", pathTemp);
			}catch(IOException | InterruptedException ex){
				System.err.println(ex.getMessage());
			}
		}
	}
}
