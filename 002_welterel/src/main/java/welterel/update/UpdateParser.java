package welterel.update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welterel.Main;
import welterel.ui.operations.VersionEntry;
import welterel.update.operations.CardDownloadOperation;
import welterel.update.operations.DownloadUpdateOperation;
import welterel.update.operations.FileDeleteOperation;
import welterel.update.operations.FileDownloadOperation;
import welterel.update.operations.SpecialForceRecompileOperation;
import welterel.update.operations.SpecialUpdateOperation;
import welterel.update.operations.UpdateOperation;
import welterel.web.HTTPReader;

/**
 * Builds two queues: downloads, and everything else (deletes and special commands).
 */
public class UpdateParser {
    private final List<DownloadUpdateOperation> downloadOperations = new ArrayList<>();
    private final List<UpdateOperation> miscOperations = new ArrayList<>();
    private String latestVersion;

    /**
     * Creates the internal operation queue using update data fetched from servers
     */
    public void gatherUpdateInformation(String version) throws IOException, InterruptedException {
        List<String> content = HTTPReader.readURL(Main.getUpdateBase() + version + "/index.html");

        // A first line starting with "<" is taken as an HTML page, such as an error page, not
        // update data.
        if (!content.isEmpty() && !content.get(0).startsWith("<")) {
            int start = 0;
            String nextUpdateVersion = null;

            // A first line "U <version>" names the next version to fetch after this one.
            if (content.get(0).startsWith("U ")) {
                // This version is not directly compatible with our current version
                // Keep drilling down in search for compatible version, otherwise we can't do much

                nextUpdateVersion = content.get(0).substring("U ".length());

                // The installed version's own entries are skipped; only later versions contribute
                // operations.
                if (version.equals(Main.getCurrentVersion())) {
                    // We're compatible, let's check the next version
                    gatherUpdateInformation(nextUpdateVersion);
                    return;
                }

                // We're not compatible, let's extract the rest of the update data
                start = 1;
            } else {
                // This version is directly compatible with our current version
                // Handle repairs or UI display based on version check...

                if (version.equals(Main.getCurrentVersion())) {
                    if (!Main.isAutoUpdate()) {
                        Main.getUI().getProgressPanel().getUpdateButton().setText("Repair");
                    }

                    // In auto mode the button stays disabled, which Main takes as "launch the
                    // client instead of updating".
                    Main.getUI().getProgressPanel().getUpdateButton().setDisable(Main.isAutoUpdate());
                    Main.getUI().updateHeaderText("Client is up to date!");
                } else {
                    Main.getUI().getProgressPanel().getUpdateButton().setDisable(false);
                    Main.getUI().updateHeaderText("New updates available:");
                }
            }

            // The version header is added before its operations. Recursion runs oldest to newest,
            // so the list reads in that order.
            Main.getUI().getOperationList().addOperation(new VersionEntry(version));
            // Overwritten at each level; it ends as the last version reached.
            latestVersion = version;

            System.out.println("Found: " + latestVersion);

            // start is 1 after a "U" header, so that line is not parsed as an operation.
            for (int i = start; i < content.size(); i ++) {
                final String line = content.get(i);

                if (line.isEmpty()) {
                    continue;
                }

                // data[0] - Operation token
                // data[1..] - Operation data, the last entry may be a special flag

                String[] data = line.split(" ", -1);
                // The flag is simply the last token, so the argument of a two-token line is also
                // tested against "j", "x" and "w".
                String specialFlag = data[data.length - 1];
                boolean isJarOperation = false;

                switch (specialFlag) {
                    case "j":
                        isJarOperation = true;
                        break;
                    case "x":
                        if (Main.isRunningWindows()) {
                            // Inside the switch, continue applies to the enclosing for loop, so
                            // the whole line is skipped.
                            continue;
                        }
                        break;
                    case "w":
                        if (!Main.isRunningWindows()) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                try {
                    // A token without its argument throws IndexOutOfBoundsException on data[1],
                    // caught below.
                    switch (data[0]) {
                        case "+":
                            // Usage
                            // + <PATH>
                            addOperation(line, new FileDownloadOperation(version, data[1], isJarOperation));
                            break;
                        case "C":
                            // Usage
                            // C <set>
                            addOperation(line, new CardDownloadOperation(version, data[1]));
                            break;
                        case "-":
                            // Usage
                            // - <PATH>
                            addOperation(line, new FileDeleteOperation(data[1], isJarOperation));
                            break;
                        case "!":
                            // Usage
                            // ! <COMMAND>
                            // Special hardcoded commands

                            if (data[1].equals("FORCE_RECOMPILE")) {
                                // Usage
                                // ! FORCE_RECOMPILE

                                addOperation(line, new SpecialForceRecompileOperation());
                            } else {
                                System.err.println("Warning: Unknown special command \"" + data[1] + "\"");
                            }
                            break;
                        default:
                            // Unknown tokens only warn; parsing carries on with the next line.
                            System.err.println("Warning: Unknown token \"" + data[0] + "\"");
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // One of the data tokens wasn't defined correctly
                    throw new IOException("Malformed update data for: " + version + "\nToken: " + data[0] + "\nPlease, try again later.");
                }
            }

            // Recursing after this version's lines means newer operations are added later and win
            // conflicts in addOperation.
            if (nextUpdateVersion != null) {
                // We're not compatible, let's keep drilling in search for compatible version
                gatherUpdateInformation(nextUpdateVersion);
            }
        } else {
            // Empty response or HTML (e.g. 404 not found)

            throw new IOException("Failed to gather update data for: " + version + "\nPlease, try again later.");
        }
    }

    /**
     * Accepts found operations and appropriately adds them to the internal operation queue
     * Performs conflict resolution
     */
    private void addOperation(String data, UpdateOperation operation) {
        // The UI entry is added before conflict resolution, so an operation replaced later also
        // removes its UI entry.
        operation.addUIOperation(data);

        // These operations are repeated and moved later down the queue if found:
        // - DownloadUpdateOperation
        //
        // Reason: We don't want to download a file only to delete it later

        if (operation instanceof DownloadUpdateOperation downloadOperation) {
            // Drops any earlier download of the same path, so only the newest version's file is
            // fetched.
            downloadOperations.removeIf(oldOperation -> {
                boolean shouldRemove = downloadOperation.getPath().equals(oldOperation.getPath());

                if (shouldRemove) {
                    oldOperation.removeUIOperation();
                }

                return shouldRemove;
            });
            // Drops any earlier delete of the same path, since the file is downloaded again.
            miscOperations.removeIf(oldOperation -> {
                boolean shouldRemove = oldOperation instanceof FileDeleteOperation deleteOperation &&
                        downloadOperation.getPath().equals(deleteOperation.getPath());

                if (shouldRemove) {
                    oldOperation.removeUIOperation();
                }

                return shouldRemove;
            });

            downloadOperations.add(downloadOperation);
        } else {
            if (operation instanceof SpecialUpdateOperation) {
                // These operations are not repeated and only most recent operation is kept

                miscOperations.removeIf(oldOperation -> {
                    boolean shouldRemove = oldOperation.getClass().equals(operation.getClass());

                    if (shouldRemove) {
                        oldOperation.removeUIOperation();
                    }

                    return shouldRemove;
                });
            }

            miscOperations.add(operation);
        }
    }

    public List<DownloadUpdateOperation> getDownloadOperations() {
        return downloadOperations;
    }

    public List<UpdateOperation> getMiscOperations() {
        return miscOperations;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
