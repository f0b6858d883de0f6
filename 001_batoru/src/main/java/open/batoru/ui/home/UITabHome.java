/*
 * Builds the client's home tab. It has a web page fetched from the home server in the centre, a
 * disclaimer line below it, and a right-hand column with the account panels and an offline panel
 * for opening replay files. The constructor must call showHomePage before showDisclaimerNotice,
 * because the notice binds its wrap width to the web view created there. The page is loaded again
 * every time the tab is selected, with language, theme and a UtilFools flag passed as query
 * parameters. toggleHomePanels switches the column between the login/register panels and the
 * logout panel. A further method wires a button that builds a local game and fills it with fixed
 * cards, zone graphics and log entries.
 */
package open.batoru.ui.home;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import open.batoru.Main;
import open.batoru.UtilFools;
import open.batoru.UtilRandom;
import open.batoru.catalog.description.DisabledDescriptionModifier;
import open.batoru.core.Deck;
import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.core.rooms.Room;
import open.batoru.core.rooms.Room.StartingPlayer;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.data.ability.Ability;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone.ZonePosition;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.MagicBoxLid;
import open.batoru.game.animations.AnimationSpinnerRotateCustom;
import open.batoru.game.animations.AnimationSpinnerRotateSingle;
import open.batoru.game.gfx.GFXFieldBackground;
import open.batoru.game.gfx.GFXZoneBackground;
import open.batoru.game.gfx.GFXZoneSpinner;
import open.batoru.game.gfx.GFXZoneSpinner.GFXFlatSpinnerObject;
import open.batoru.game.gfx.GFXZoneUnderIndicator;
import open.batoru.game.gfx.GFXZoneWall;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.game.overlay.log.LogEntryPlayerChoiceModes;
import open.batoru.game.overlay.log.LogEntryPlayerChoiceOption;
import open.batoru.networking.NetConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UITab;

public class UITabHome extends UITab {

    /**
     * Stays null until showHomePage runs. After that, loadHomePage and the disclaimer's width
     * binding both depend on it.
     */
    private WebView                  webViewHome;
    private final HomePanelAuth      panelAuth     = new HomePanelAuth();
    /**
     * Field initializers run in declaration order, so panelAuth already exists when this panel is
     * given it.
     */
    private final HomePanelRegister  panelRegister = new HomePanelRegister(this.panelAuth);
    private final HomePanelLogout    panelLogout   = new HomePanelLogout();

    /**
     * The order of these two calls matters: showDisclaimerNotice reads webViewHome, and only
     * showHomePage assigns it.
     */
    public UITabHome() {
        this.showHomePage();
        this.showDisclaimerNotice();

        final VBox content = new VBox();
        content.setSpacing(10);
        content.setPrefWidth(300);

        final VBox contentPanels = new VBox();
        contentPanels.setSpacing(10);
        contentPanels.getChildren().addAll(this.panelAuth, this.panelLogout, this.panelRegister);
        // Hiding alone would leave an empty gap in the VBox, so the panel is also unmanaged. It
        // takes no layout space until toggleHomePanels(true).
        this.panelLogout.setVisible(false);
        this.panelLogout.setManaged(false);

        // The offline box goes under the account panels, 10 pixels apart.
        content.getChildren().addAll(contentPanels, this.showOfflineSubPanel());

        this.addToTab(content, Position.RIGHT, new Insets(10, 20, 0, 0));
    }

    private void showHomePage() {
        this.webViewHome = new WebView();
        // With scripting off, the engine renders the fetched page as static HTML only.
        this.webViewHome.getEngine().setJavaScriptEnabled(false);
        this.webViewHome.getEngine().getLoadWorker().stateProperty()
            .addListener((ov, oldValue, newValue) -> {
                // The listener stays attached, so every failed load shows this message, including
                // reloads from onSelected. The red paragraph uses text from the language file, so
                // it does not depend on the network.
                if (newValue == Worker.State.FAILED)
                    this.webViewHome.getEngine().loadContent("<p style=\"color: red;\">" + LanguageParser.getString("UI_HOME_WEB_ERROR") + "</p>");
            });
        // The listener is registered first, so a failure on this first load is also caught.
        this.loadHomePage();

        final StackPane container = new StackPane();
        container.getChildren().add(this.webViewHome);
        container.setBorder(UIConst.Style.BORDER_SILVER);
        this.addToTab(container, Position.CENTER, new Insets(10, 20, 0, 20));
    }

    private void showDisclaimerNotice() {
        final HBox container = new HBox();
        container.setAlignment(Pos.CENTER_LEFT);
        container.setSpacing(5);
        // The icon uses a larger 21-point bold font, while the notice text is 8 points. The
        // 2-pixel bottom margin shifts the icon within the centre-left row.
        final Text noticeIcon = new Text("\ud83d\udec8");
        noticeIcon.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 21.0));
        noticeIcon.getStyleClass().add("disclaimer");
        HBox.setMargin(noticeIcon, new Insets(0, 0, 2, 0));
        final Text notice = new Text(LanguageParser.getString("UI_HOME_DISCLAIMER"));
        notice.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 8.0));
        notice.getStyleClass().add("disclaimer");
        // The notice wraps at the web view's current width and follows it on resize. webViewHome
        // must already be set here.
        notice.wrappingWidthProperty().bind(this.webViewHome.widthProperty());
        container.getChildren().addAll(noticeIcon, notice);
        this.addToTab(container, Position.BOTTOM, new Insets(5, 0, 5, 20));
    }

    /**
     * Each selection triggers a fresh request, so changes to language or theme settings show the
     * next time the tab is opened.
     */
    @Override
    public void onSelected() {
        this.loadHomePage();
    }

    /**
     * URL example: with language "en", dark theme on and the UtilFools flag off, the result is
     * SV_URL_HOME + "?lang=en&theme=dark". With the flag on, "&fools" is appended with no value.
     */
    private void loadHomePage() {
        this.webViewHome.getEngine().load(
            NetConst.SV_URL_HOME +
                "?lang=" + Main.getSettings().getGameLanguage() +
                    (Main.getSettings().isUsingDarkTheme() ? "&theme=dark" : "") +
                    (UtilFools.IS_FOOLS_DAY ? "&fools" : "")
        );
    }

    /**
     * Builds the offline box and returns it without attaching it. The constructor places it in the
     * right-hand column.
     */
    private VBox showOfflineSubPanel() {
        final VBox subPanel = new VBox();
        subPanel.setPadding(new Insets(10));
        subPanel.setAlignment(Pos.CENTER);
        subPanel.setSpacing(10);
        subPanel.getStyleClass().add("ui_home_panel_offline");

        final Label labelTitle = new Label(LanguageParser.getString("UI_HOME_OFFLINE"));

        // Replay viewer section
        final Button buttonWatchReplay = new Button(LanguageParser.getString("UI_HOME_OFFLINE_BUTTON_REPLAY"));
        buttonWatchReplay.setPrefWidth(200);
        buttonWatchReplay.setPrefHeight(28);
        buttonWatchReplay.setOnAction(e -> {
            // If replays cannot be watched, the button does nothing and shows no dialog.
            if (!UtilReplays.canWatchGames())
                return;

            final FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Replay");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Open!batoru Replay Data", "*.replay"));

            // Create the replay data directory if it doesn't exist
            try {
                // A relative path, so it resolves against the process working directory.
                final Path directory = Path.of("replays/");
                // Files.createDirectory makes only this one level. If it throws, for example
                // because it appeared between the check and the call, the dialog opens in the
                // working directory instead.
                if (!Files.exists(directory))
                    Files.createDirectory(directory);
                fileChooser.setInitialDirectory(directory.toFile());
            } catch (IOException ex) {
                fileChooser.setInitialDirectory(new File("."));
            }

            // The dialog is modal to the main stage. It returns null when the user cancels or
            // closes it.
            final File file = fileChooser.showOpenDialog(Main.getStage());
            // The window was closed
            if (file == null || !file.isFile() || !file.exists())
                return;

            // Read the file and extract the relevant data
            final ReplayDataParser parser = new ReplayDataParser(file.toPath());
            // The parser must parse before play is called; play receives the parser holding the
            // parsed data.
            parser.parse();

            // Proceed to load the watching game
            ReplayStartProcedure.play(parser);
        });

        subPanel.getChildren().addAll(labelTitle, buttonWatchReplay);
        return subPanel;
    }

    /**
     * Builds a sandbox button and adds it to the given panel. Each click builds a local game and
     * fills it with preset cards, effects and log entries.
     */
    private void addTestButtons(final VBox subPanel) {
        final Button buttonSandbox = new Button("Sandbox");
        buttonSandbox.setPrefWidth(100);
        buttonSandbox.setPrefHeight(28);
        buttonSandbox.setOnAction(e -> {
            // Only one game can exist at a time, so clicks while a game is current are ignored.
            if (Game.getCurrentGame() != null)
                return;
            // With Main.testPort > 0 the name is "testt", otherwise "test". The key hash is just
            // the username.
            Player.setUsername("test" + (Main.testPort > 0 ? "t" : ""));
            Player.setKeyHash(Player.getUsername());
            final String usernameOP = Player.getUsername().equals("test") ? "testt" : "test";
            // Example: with testPort 0, the player is "test" and becomes HOST, with opponent
            // "testt". With testPort 1, the player is "testt" and becomes GUEST, with opponent
            // "test". The room uses DIVA format and a RANDOM starting player.
            final Game game = new Game(0, 0, Player.getUsername().equals("test") ? GamePlayerRole.HOST : GamePlayerRole.GUEST, new Room(0, 0, PlayFormat.DIVA, StartingPlayer.RANDOM, usernameOP));
            // The game is registered as current before the game tab is prepared and initialised,
            // and the zone lookups below go through that tab.
            Game.setCurrentGame(game);
            UI.getTabGame().prepareNewGame(Player.getUsername(), usernameOP);
            UI.getTabGame().initNewGame();

            // A flat spinner using the "zones/chain_circle" asset, attached to the HOST trash
            // location.
            final GFXZoneSpinner chainCircleSpinner = new GFXZoneSpinner(GamePlayerRole.HOST, GameConst.CardLocation.TRASH, new AnimationSpinnerRotateSingle(8000, -60), new GFXFlatSpinnerObject("zones/chain_circle"));
            chainCircleSpinner.onAttached();

            // Each CardIndex is registered under an id and then given an image set under the same
            // id. Id -1 is used for the card shown on the top player's field.
            final CardIndex cardIndex = new CardIndex(GameConst.CardLocation.LRIG);
            Game.getCurrentGame().getIndexRegistry().addIndex(1, cardIndex);
            cardIndex.setImageSet(1, "WXDi-P16-009");
            final CardIndex cardIndex2 = new CardIndex(GameConst.CardLocation.DECK_MAIN);
            Game.getCurrentGame().getIndexRegistry().addIndex(2, cardIndex2);
            cardIndex2.setImageSet(2, "WXDi-P16-019");
            final CardIndex cardIndex3 = new CardIndex(GameConst.CardLocation.SIGNI_CENTER);
            Game.getCurrentGame().getIndexRegistry().addIndex(3, cardIndex3);
            cardIndex3.setImageSet(3, "WXDi-P09-043");
            final CardIndex cardIndex4 = new CardIndex(GameConst.CardLocation.CHECK_ZONE);
            Game.getCurrentGame().getIndexRegistry().addIndex(4, cardIndex4);
            cardIndex4.setImageSet(4, "WXDi-P15-004");
            final CardIndex cardIndexE = new CardIndex(GameConst.CardLocation.SIGNI_CENTER);
            Game.getCurrentGame().getIndexRegistry().addIndex(-1, cardIndexE);
            cardIndexE.setImageSet(-1, "WX24-P3-064");
            // Adds a DisabledDescriptionModifier with argument 2 to the top-field card's indexed
            // instance.
            cardIndexE.getIndexedInstance().addCardDescriptionModifier(new DisabledDescriptionModifier(cardIndexE, 2));

            final List<ActionEnerPay.PaidEnerData> paidEnerDataList = new ArrayList<>();
            for (int i = 5; i < 20; i++) {
            }

            // Replaces the RANDOM starting player given to the Room with HOST.
            Game.getCurrentGame().getGameRules().setStartingPlayer(GamePlayerRole.HOST);

            // Every card below is placed in the same order: add it to the zone node, move it to
            // the zone's next origin offset for index 0, set rotation where needed, then record it
            // at the TOP of the zone list.
            final Card3D card3D = new Card3D(Deck.DeckType.MAIN);
            card3D.setCardIndex(cardIndex2);

            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                .getTrashZone(DeckType.LRIG).getNode().getChildren().add(card3D);
            card3D.setTranslate(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                .getTrashZone(DeckType.LRIG).getNextCardOriginOffset(0));
            // A 180-degree Y rotation turns this card over in the LRIG trash.
            card3D.setRotateY(180.0f);
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                .getTrashZone(DeckType.LRIG).addCardToZoneList(card3D, ZonePosition.TOP);

            final Card3D card3DCZ = new Card3D(Deck.DeckType.MAIN);
            card3DCZ.setCardIndex(cardIndex4);

            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getCheckZone().getNode().getChildren().add(card3DCZ);
            card3DCZ.setTranslate(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getCheckZone().getNextCardOriginOffset(0));
            // The rotation comes from the zone and depends on the card index being placed.
            card3DCZ.setRotate(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getCheckZone().getNextCardRotation(0, cardIndex4));
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getCheckZone().addCardToZoneList(card3DCZ, ZonePosition.TOP);

            final Card3D card3D2 = new Card3D(Deck.DeckType.MAIN);
            card3D2.setCardIndex(cardIndex);

            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getLRIGZone().getNode().getChildren().add(card3D2);
            card3D2.setTranslate(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getLRIGZone().getNextCardOriginOffset(0));
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getLRIGZone().addCardToZoneList(card3D2, ZonePosition.TOP);

            final Card3D card3D4 = new Card3D(Deck.DeckType.MAIN);
            card3D4.setCardIndex(cardIndex3);

            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getNode().getChildren().add(card3D4);
            card3D4.setTranslate(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getNextCardOriginOffset(0));
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).addCardToZoneList(card3D4, ZonePosition.TOP);
            // The centre SIGNI zone's number display is made visible with the value 10000.
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getZoneNumbers().setVisible(true);
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getZoneNumbers().setValue(10000.0);
            // The Z rotation is applied after the card is registered in the zone, and it is set
            // directly rather than from getNextCardRotation.
            card3D4.setRotateZ(90);

            // Two lids, one built with true and one with false, are both added to the bottom
            // centre SIGNI zone.
            final MagicBoxLid box = new MagicBoxLid(true);
            final MagicBoxLid box2 = new MagicBoxLid(false);
            box.addToZone(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getSIGNIZone(SIGNIZonePosition.CENTER));
            box2.addToZone(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getSIGNIZone(SIGNIZonePosition.CENTER));

            // Each click removes the previous shatter before shattering again, so fragments do not
            // pile up. Each fragment gets a new random X and Y tilt from UtilRandom.get(-5, 5).
            // The cast assumes every shatter child is a Group3D; any other node would throw
            // ClassCastException.
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getNode().setOnMouseClicked(eee -> {
                card3D4.removeShatter();
                card3D4.shatter();
                card3D4.getShatter().getChildren().forEach(child -> {
                    ((Group3D) child).setRotateX(UtilRandom.get(-5, 5));
                    ((Group3D) child).setRotateY(UtilRandom.get(-5, 5));
                });
            });
            // The card is also shattered once right away, so the effect shows before any click.
            card3D4.shatter();
            card3D4.getShatter().getChildren().forEach(child -> {
                ((Group3D) child).setRotateX(UtilRandom.get(-5, 5));
                ((Group3D) child).setRotateY(UtilRandom.get(-5, 5));
            });

            // The zone lookup result is cast to FieldZone, so a lookup returning another type
            // would throw here. The wall uses the "generic" asset with a three-value colour.
            final GFXZoneWall zoneWall3 = new GFXZoneWall(
                (FieldZone) FieldData.getZoneByLocation(GamePlayerRole.GUEST, GameConst.CardLocation.LIFE_CLOTH),
                "generic",
                new Integer[] {200, 180, 80}
            );
            zoneWall3.onAttached();

            final Card3D card3DE = new Card3D(Deck.DeckType.MAIN);
            card3DE.setCardIndex(cardIndexE);
            UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getNode().getChildren().add(card3DE);
            card3DE.setTranslate(UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getNextCardOriginOffset(0));
            card3DE.setRotate(UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getNextCardRotation(0, cardIndexE));
            UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).addCardToZoneList(card3DE, ZonePosition.TOP);
            UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getZoneNumbers().setVisible(true);
            // The opponent's centre zone shows 12000, next to 10000 on the bottom side.
            UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getZoneNumbers().setValue(12000.0);

            // Clicking the bottom life cloth takes the first ability of cardIndex3's card and
            // makes it the resolving ability, with a null event. It then copies cardIndex's first
            // ability onto that card. getFirst throws NoSuchElementException if either ability
            // list is empty.
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getLifeClothZone().getNode().setOnMouseClicked(ee -> {
                final Ability ability = cardIndex3.getIndexedInstance().getAbilityList().getFirst();
                EffectBucket.setCurrentResolvingAbilityAndEvent(ability, null);
                cardIndex3.getIndexedInstance().copyAbility(cardIndex.getIndexedInstance().getAbilityList().getFirst());
            });

            // Three spherical objects are passed to one GUEST SIGNI_CENTER spinner running on a
            // 5000 ms custom rotation.
            final Group3D[] spinNodes = new Group3D[3];
            for (int i = 0; i < spinNodes.length; i++)
                spinNodes[i] = new GFXZoneSpinner.GFXSphericalSpinnerObject(15, 40, 10);
            final GFXZoneSpinner spinner = new GFXZoneSpinner(
                GamePlayerRole.GUEST,
                GameConst.CardLocation.SIGNI_CENTER,
                new AnimationSpinnerRotateCustom(5_000, 150, -50),
                spinNodes
            );
            spinner.onAttached();

            // A second spinner on the same GUEST centre zone: larger spheres, a 200/0/200 colour
            // and a 4000 ms rotation, so the two sets move out of step.
            final Group3D[] spinNodes2 = new Group3D[3];
            for (int i = 0; i < spinNodes2.length; i++)
                spinNodes2[i] = new GFXZoneSpinner.GFXSphericalSpinnerObject(20, 50, 10, new int[] {200, 0, 200});
            final GFXZoneSpinner spinner2 = new GFXZoneSpinner(
                GamePlayerRole.GUEST,
                GameConst.CardLocation.SIGNI_CENTER,
                new AnimationSpinnerRotateCustom(4_000, 90, -50),
                spinNodes2
            );
            spinner2.onAttached();

            // Four objects on GUEST SIGNI_RIGHT with a 6000 ms rotation.
            final Group3D[] spinNodes3 = new Group3D[4];
            for (int i = 0; i < spinNodes3.length; i++)
                spinNodes3[i] = new GFXZoneSpinner.GFXSphericalSpinnerObject(25, 60, 10, new int[] {160, 140, 220});
            final GFXZoneSpinner spinner3 = new GFXZoneSpinner(
                GamePlayerRole.GUEST,
                GameConst.CardLocation.SIGNI_RIGHT,
                new AnimationSpinnerRotateCustom(6_000, 120, -50),
                spinNodes3
            );
            spinner3.onAttached();

            // This lookup is cast to FieldStackZone, not FieldZone. The "cracks" indicator is
            // attached under HOST SIGNI_LEFT.
            final GFXZoneUnderIndicator zone = new GFXZoneUnderIndicator(
                (FieldStackZone) FieldData.getZoneByLocation(GamePlayerRole.HOST, GameConst.CardLocation.SIGNI_LEFT),
                "cracks",
                0.0,
                new int[] {160, 140, 220}
            );
            zone.onAttached();

            final GFXFieldBackground floorPadding = new GFXFieldBackground(
                GamePlayerRole.HOST,
                "thorns",
                2730,
                1024,
                600,
                260,
                new int[] {255, 255, 255}
            );

            final GFXZoneWall zoneWall = new GFXZoneWall(
                (FieldZone) FieldData.getZoneByLocation(GamePlayerRole.HOST, GameConst.CardLocation.LIFE_CLOTH),
                "star",
                new Integer[] {255, 255, 255}
            );
            final GFXZoneWall zoneWall2 = new GFXZoneWall(
                (FieldZone) FieldData.getZoneByLocation(GamePlayerRole.GUEST, GameConst.CardLocation.LIFE_CLOTH),
                "star",
                new Integer[] {255, 255, 255}
            );

            // Fills the game log with sample entries: two choice options, two mode choices (42 and
            // 3, both with null as the last argument), and two ener-pay entries for cardIndex.
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEntryPlayerChoiceOption(GamePlayerRole.HOST, "4"));
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEntryPlayerChoiceOption(GamePlayerRole.GUEST, "Bottom"));
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEntryPlayerChoiceModes(GamePlayerRole.HOST, 42, null));
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEntryPlayerChoiceModes(GamePlayerRole.GUEST, 3, null));
            // paidEnerDataList is still empty here, so both ener-pay entries are built from an
            // empty list.
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryCard.newEnerPayLogEntry(cardIndex, paidEnerDataList));
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryCard.newEnerPayLogEntry(cardIndex, paidEnerDataList));

            final GFXZoneBackground bg = new GFXZoneBackground(GamePlayerRole.HOST, GameConst.CardLocation.SIGNI_LEFT, "full_moon", 1.2, new int[] {90, 80, 120});
        });

        // The sandbox button is the only child this method adds to the panel.
        subPanel.getChildren().addAll(buttonSandbox);
    }

    /**
     * Whatever the argument, the auth and register panels take one state and the logout panel the
     * opposite, for both visibility and layout.
     */
    public void toggleHomePanels(final boolean isLogged) {
        this.panelAuth.setVisible(!isLogged);
        this.panelAuth.setManaged(!isLogged);
        this.panelRegister.setVisible(!isLogged);
        this.panelRegister.setManaged(!isLogged);
        this.panelLogout.setVisible(isLogged);
        this.panelLogout.setManaged(isLogged);
        // update is only called when the logout panel is being shown.
        if (isLogged)
            this.panelLogout.update();
    }

}
