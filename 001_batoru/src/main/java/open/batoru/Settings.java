/*
 * Holds the game client's settings and current deck: the constructor reads the client version from
 * its own jar manifest, hashes the downloaded update jar, loads the saved language and deck path
 * through SettingsParser, and clears old replay files. Deck loading and saving go through JavaFX
 * file dialogs, replace the current Deck, store the chosen path under DECK and refresh the deck
 * and room tabs. Each setter below writes its key and saves the settings file at once, and the
 * boolean settings are stored as "1" or "0".
 */
package open.batoru;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import open.batoru.core.Deck;
import open.batoru.networking.UtilHash;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.SettingsParser;
import open.batoru.ui.UI;

public final class Settings {
	/**
	 * Not final because it is assigned inside the try block; it stays null when the manifest or
	 * its Client-Version attribute can't be read.
	 */
	private String gameVersionClient;
	/**
	 * Computed once at construction, so a later change to downloads/update.jar is not reflected
	 * until a new Settings is made.
	 */
	private final String autoUpdateServiceHash;
	
	/**
	 * Read once at startup; setGameLanguage changes only the stored value, not this field.
	 */
	private final String gameLang;
	
	private final SettingsParser parser;
	
	/**
	 * Starts empty; the constructor sets currentDeckFile but does not read its cards, so
	 * loadDeckCards must be called before the deck holds anything.
	 */
	private Deck currentDeck;
	private File currentDeckFile;
	
	public Settings(){
		//Get the game client's version as set in the MF of its own jar
		try(JarInputStream jarStream = new JarInputStream(getClass().getProtectionDomain().getCodeSource().getLocation().openStream())) {
			Manifest manifest = jarStream.getManifest();
			
			if(manifest != null) {
				Attributes attr = manifest.getMainAttributes();
				gameVersionClient = attr.getValue("Client-Version");
			}else {
				System.err.println("Error: Couldn't find MANIFEST.MF in the JAR file.");
			}
		}catch(IOException ex){
			System.err.println("Error: Couldn't read the JAR file or open it.");
		}
		
		// The hash is of downloads/update.jar relative to the working directory.
		autoUpdateServiceHash = UtilHash.generateFileHash(Path.of("downloads/update.jar"));
		
		//Settings
		parser = new SettingsParser();
			
		gameLang = parser.getValue("LANG");
		// Available languages are gathered before the saved language is loaded.
		LanguageParser.gatherAvailableLanguages();
		LanguageParser.load(gameLang);
		
		currentDeckFile = new File(parser.getValue("DECK"));
		currentDeck = new Deck();
		
		// Cleanup runs last, after the settings and deck path are set.
		clearTempFiles();
	}
	
	/**
	 * Opens a load dialog; if the user cancels, the dialog returns null and the deck, stored path
	 * and UI all stay unchanged.
	 */
	public void loadDeckFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Deck");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Deck File", "*.deck"));
		// decks/ may not exist yet (saving creates it); the dialog then starts in the working directory.
		fileChooser.setInitialDirectory(new File("decks/").isDirectory() ? new File("decks/") : new File("."));
		
		File deckFile = fileChooser.showOpenDialog(Main.getStage());
		
		if(deckFile != null) {
			loadNewDeck(deckFile);
			// The UI refresh runs only after loadNewDeck has swapped in the new deck, so the tabs
			// read the new deck and file name.
			UI.getTabDeck().getDeckBuilder().reloadDeck();
			UI.getTabDeck().updateCurrentDeckFileName();
			UI.getTabRooms().getControls().updateCurrentDeckFileName();
		}
	}
	
	public void saveDeckFile() {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Deck");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Deck File", "*.deck"));
			
			// createDirectory makes only the last folder; if that fails, the dialog falls back to
			// the working directory instead of aborting the save.
			try {
				Path decksPath = Path.of("decks/");
				if(!Files.exists(decksPath)) {
					Files.createDirectory(decksPath);
				}
				
				fileChooser.setInitialDirectory(decksPath.toFile());
			}catch(IOException ex) {
				fileChooser.setInitialDirectory(new File("."));
			}
			
			File newFile = fileChooser.showSaveDialog(Main.getStage());
			
			if(newFile != null) {
				// Adds the extension when the chosen name lacks it, e.g. "mydeck" becomes
				// "mydeck.deck" while "mydeck.deck" is kept as is.
				if(!newFile.getPath().endsWith(".deck")) {
					newFile = new File(newFile.getPath() + ".deck");
				}
				
				try(BufferedWriter writer = new BufferedWriter(new FileWriter(newFile))){
					// Writes one card entry per line, the same format loadDeckCards reads back.
					for(String imageSet : currentDeck.getCachedArray()) {
						writer.append(imageSet);
						writer.newLine();
					}
				}
				
				// Reloads from the file just written, so the in-memory deck matches what was
				// saved; a write error jumps to the outer catch and skips this reload.
				loadNewDeck(newFile);
				UI.getTabDeck().getDeckBuilder().reloadDeck();
				UI.getTabDeck().updateCurrentDeckFileName();
				UI.getTabRooms().getControls().updateCurrentDeckFileName();
			}
		}catch(IOException ex) {
			System.err.println(ex.getMessage());
		}
	}
	
	/**
	 * Replaces the current deck with a fresh Deck filled from newDeckFile, then stores the path
	 * under DECK so the next start opens the same file.
	 */
	private void loadNewDeck(File newDeckFile) {
		currentDeck.clearDeck();
		currentDeckFile = newDeckFile;
		currentDeck = new Deck();
		loadDeckCards();
		
		parser.updateValue("DECK", currentDeckFile.getPath());
		parser.writeSettings(); //store the new deck file path
	}
	
	/**
	 * Adds every non-empty line of currentDeckFile to currentDeck; blank lines are skipped, and a
	 * line for which addCard returns -1 is reported and left out.
	 */
	public void loadDeckCards() {
		try(BufferedReader reader = new BufferedReader(new FileReader(currentDeckFile))){
			String imageSet;
			while((imageSet = reader.readLine()) != null){
				if(!imageSet.isEmpty()) {
					if(currentDeck.addCard(imageSet) == -1) {
						System.err.println("Warning: Attempted to load an invalid card from deck (" + imageSet + "). Ignored.");
					}
				}
			}
		}catch(IOException ex){
			// A missing or unreadable file only prints the message, leaving the deck with whatever
			// was added before the error.
			System.err.println(ex.getMessage());
		}
	}
	
	/*
	 * 
	 * Cleanup
	 *
	 */
	private void clearTempFiles() {
		// If downloads/temp doesn't exist, Files.walk throws and the catch below only prints the
		// message.
		final Path pathTemp = Path.of("downloads/temp");
		
		try(Stream<Path> stream = Files.walk(pathTemp)){
			//reversed order since top level folders are first in the list
			stream.sorted(Comparator.reverseOrder()).forEach( path -> {
				try {
					// Only .replay files are deleted; a folder is removed only once it is empty,
					// so folders still holding other files stay.
					if(Files.isRegularFile(path) && path.toString().endsWith(".replay")) {
						Files.delete(path);
					}else if(Files.isDirectory(path) && path != pathTemp){
						try(Stream<Path> subFiles = Files.list(path)){
							if(subFiles.findAny().isEmpty()) {
								Files.delete(path);
							}
						}
					}
				}catch(IOException ex1) {
					// A failure on one path is printed and the walk continues with the rest.
					System.err.println(ex1.getMessage());
				}
			});
		}catch(IOException ex){
			System.err.println(ex.getMessage());
		}
	}
	
	/*
	 * 
	 * Setters/Getters
	 *
	 */
	public SettingsParser getParser() {
		return parser;
	}
	
	public void setGameLanguage(String lang) {
		parser.updateValue("LANG", lang); //XXX: make sure this name is valid?
		parser.writeSettings();
	}
	
	public boolean shouldAlwaysShowImageSetInPreview() {
		// Only "1" counts as enabled; "0" or any other stored text reads as false, and the same
		// holds for the other "1"-based getters below.
		return parser.getValue("ALWAYS_SHOW_PREVIEW_IMAGESET").equals("1");
	}
	
	public void setShouldAlwaysShowImageSetInPreview(boolean set) {
		parser.updateValue("ALWAYS_SHOW_PREVIEW_IMAGESET", set ? "1": "0");
		parser.writeSettings();
	}
	
	public boolean shouldPlayPhaseAnimation() {
		return parser.getValue("PLAY_ANI_PHASE").equals("1");
	}
	
	public void setShouldPlayPhaseAnimation(boolean set) {
		parser.updateValue("PLAY_ANI_PHASE", set ? "1": "0");
		parser.writeSettings();
	}
	
	public boolean shouldAutoSaveReplays() {
		return parser.getValue("AUTO_SAVE_REPLAYS").equals("1");
	}
	
	public void setShouldAutoSaveReplays(boolean set) {
		parser.updateValue("AUTO_SAVE_REPLAYS", set ? "1": "0");
		parser.writeSettings();
	}
	
	public boolean isUsingDarkTheme() {
		// Any value other than "dark" counts as the default theme, which the setter stores as
		// "default".
		return parser.getValue("UI_THEME").equals("dark");
	}
	
	public void setUseDarkTheme(boolean set) {
		parser.updateValue("UI_THEME", set ? "dark" : "default");
		parser.writeSettings();
	}
	
	public boolean shouldAutoConfirmSIGNIPlacement() {
		return parser.getValue("AUTO_CONFIRM_SIGNI").equals("1");
	}
	
	public void setShouldAutoConfirmSIGNIPlacement(boolean set) {
		parser.updateValue("AUTO_CONFIRM_SIGNI", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean shouldAutoConfirmSpellUsage() {
		return parser.getValue("AUTO_CONFIRM_SPELL").equals("1");
	}
	
	public void setShouldAutoConfirmSpellUsage(boolean set) {
		parser.updateValue("AUTO_CONFIRM_SPELL", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean shouldAutoConfirmActionActivation() {
		return parser.getValue("AUTO_CONFIRM_ACTION").equals("1");
	}
	
	public void setShouldAutoConfirmActionActivation(boolean set) {
		parser.updateValue("AUTO_CONFIRM_ACTION", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean shouldAutoConfirmUseFromLRIGDeck() {
		return parser.getValue("AUTO_CONFIRM_LRIG").equals("1");
	}
	
	public void setShouldAutoConfirmUseFromLRIGDeck(boolean set) {
		parser.updateValue("AUTO_CONFIRM_LRIG", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean shouldAutoConfirmChosenCards() {
		return parser.getValue("AUTO_CONFIRM_TARGETS").equals("1");
	}
	
	public void setShouldAutoConfirmChosenCards(boolean set) {
		parser.updateValue("AUTO_CONFIRM_TARGETS", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean shouldAutoSkipSIGNIAttackPhase() {
		return parser.getValue("AUTO_SKIP_SIGNI").equals("1");
	}
	
	public void setShouldAutoSkipSIGNIAttackPhase(boolean set) {
		parser.updateValue("AUTO_SKIP_SIGNI", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean shouldAutoSkipLRIGAttackPhase() {
		return parser.getValue("AUTO_SKIP_LRIG").equals("1");
	}
	
	public void setShouldAutoSkipLRIGAttackPhase(boolean set) {
		parser.updateValue("AUTO_SKIP_LRIG", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean shouldExpandEnerPay() {
		return parser.getValue("EXPAND_ENER_PAY").equals("1");
	}
	
	public void setShouldExpandEnerPay(boolean set) {
		parser.updateValue("EXPAND_ENER_PAY", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean shouldReorderAtOnce() {
		return parser.getValue("REORDER_AT_ONCE").equals("1");
	}
	
	public void setShouldReorderAtOnce(boolean set) {
		parser.updateValue("REORDER_AT_ONCE", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean isNotificationWindowFlashEnabled() {
		return parser.getValue("NOTIFY_WINDOW_FLASH").equals("1");
	}
	
	public void setNotificationWindowFlashEnabled(boolean set) {
		parser.updateValue("NOTIFY_WINDOW_FLASH", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public boolean isNotificationAlertSoundEnabled() {
		return parser.getValue("NOTIFY_ALERT_SOUND").equals("1");
	}
	
	public void setNotificationAlertSoundEnabled(boolean set) {
		parser.updateValue("NOTIFY_ALERT_SOUND", set ? "1" : "0");
		parser.writeSettings();
	}
	
	public String getLastRememberedLoginUsername() {
		return parser.getValue("LAST_AUTH_REMEMBER_USERNAME");
	}
	
	public String getLastRememberedLoginKey() {
		return parser.getValue("LAST_AUTH_REMEMBER_KEY");
	}
	
	/**
	 * Both values are stored before a single write, so the settings file gets the username and key
	 * together.
	 */
	public void setLastRememberedLoginInfo(String username, String key) {
		parser.updateValue("LAST_AUTH_REMEMBER_USERNAME", username);
		parser.updateValue("LAST_AUTH_REMEMBER_KEY", key);
		parser.writeSettings();
	}
	
	public void forgetRememberedLoginInfo() {
		// Stores empty strings rather than removing the keys.
		setLastRememberedLoginInfo("", "");
	}
	
	public String getGameVersionClient() {
		return gameVersionClient;
	}
	
	public String getAutoUpdateServiceHash() {
		return autoUpdateServiceHash;
	}
	
	//Not meant to be dynamically changed
	public String getGameLanguage() {
		// Returns the language read at startup, even after setGameLanguage has stored a different
		// one.
		return gameLang;
	}

	public Deck getCurrentDeck() {
		return currentDeck;
	}
	
	public String getCurrentDeckFileName() {
		// Returns only the file name, e.g. decks/foo.deck gives foo.deck, or an empty string when
		// no deck file is set.
		return currentDeckFile != null ? currentDeckFile.getName() : "";
	}
	
	public double getAnimationSpeed() {
		// Read through the parser on each call, so this value is not cached.
		return parser.getDoubleValue("ANI_SPEED");
	}
}
