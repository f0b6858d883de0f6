/*
 * Tracks one card's identity (id, image set, card data and per-card instance), its current,
 * previous and pre-transient locations, its face, under-type and shared-visibility flag, and
 * answers placement and ownership queries from that state. setImageSet resolves the card data,
 * sets default target sources and creates and initialises the indexed instance; when the image set
 * is unknown it instead queues an error dialog and calls Platform.exit. The static packet helpers
 * turn "~"-separated strings into Card3D objects. Public entries register the index in the current
 * game's index registry before binding the image set, so the registry and the card agree.
 */
package open.batoru.core.gameplay;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.TargetFilter.Targetable;
import open.batoru.data.Card;
import open.batoru.data.Card.IndexedInstance;
import open.batoru.data.CardConst.CardFace;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;

@SuppressWarnings("unused")
public class CardIndex implements Targetable {

    /**
     * Id meaning "no card": a packet equal to "0" yields no card, private cards are requested with
     * it, and getOriginalOwner rejects it.
     */
    public static final int UNKNOWN_INDEX = 0;

    private Card3D sourceCard3D;
    /**
     * Its sign encodes the original owner: positive means HOST, negative means GUEST, and 0 means
     * not yet known.
     */
    private int idCard;
    private String imageSet;
    private Card cardReference;
    private IndexedInstance indexedInstance;
    private CardLocation location;
    /**
     * Written by setLocation on every move, or directly by setOldLocation; isEffectivelyAtLocation
     * reads it for revealed or looked-at cards.
     */
    private CardLocation oldLocation;
    /**
     * Written only by updatePreTransientLocation, so it stays null until that is first called.
     */
    private CardLocation preTransientLocation;
    private CardFace face = CardFace.FRONT;
    private CardUnderType underType = CardUnderType.NONE;
    /**
     * Reset to false by clearImageSet along with the identity fields.
     */
    private boolean isKnownByBothPlayers;


    /**
     * Id stays 0 until setImageSet or updateId assigns one.
     */
    public CardIndex(CardLocation location) {
        this.location = location;
    }

    @SuppressWarnings("unused")
    public CardIndex(CardLocation location, int idCard) {
        this.location = location;
        this.idCard = idCard;
    }


    public void setSourceCard3D(Card3D card3D) {
        this.sourceCard3D = card3D;
    }

    public Card3D getSourceCard3D() {
        return sourceCard3D;
    }

    /**
     * Id and image set are stored before the lookup, so on failure they still hold the new values
     * while cardReference is null and indexedInstance keeps whatever it held before.
     */
    public void setImageSet(int idCard, String imageSet) {
        this.idCard = idCard;
        this.imageSet = imageSet;

        this.cardReference = CardLoader.getCardByImageSet(imageSet);

        if (this.cardReference == null) {
            // runLater queues the dialog and the exit on the JavaFX application thread instead of
            // running them here.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Fatal Error!\nAttempted to create an index of an unknown card.\n#(" + idCard + ") ImageSet: \"" + imageSet + "\"\nPlease, update the game!");
                alert.showAndWait();
                Platform.exit();
            });
            // Returning here skips target sources and instance creation for an unknown card.
            return;
        }

        TargetFilter.setDefaultSources(this, null);

        indexedInstance = cardReference.newIndexedInstance(idCard);
        // Abilities are initialised right after the instance is created, so getIndexedInstance
        // never hands out an instance without them after a successful call.
        indexedInstance.initCardAbilities();
    }

    @SuppressWarnings("unused")
    public void clearImageSet() {
        // Returns the identity to the unknown state; location, face and under-type are left as
        // they are.
        this.idCard = 0;
        this.imageSet = null;
        this.cardReference = null;
        this.indexedInstance = null;
        this.isKnownByBothPlayers = false;
    }

    public void setLocation(CardLocation location) {
        // The previous location shifts into oldLocation, so two calls with the same location leave
        // both fields equal.
        this.oldLocation = this.location;
        this.location = location;
    }

    /**
     * Changes only the id, keeping the resolved card data and instance; packet parsing uses it
     * when the image set is unchanged.
     */
    void updateId(int id) {
        this.idCard = id;
    }

    public void setOldLocation(CardLocation location) {
        this.oldLocation = location;
    }

    public void updatePreTransientLocation() {
        this.preTransientLocation = this.getLocation();
    }

    public void setCardFace(CardFace face) {
        this.face = face;
    }

    public boolean isFaceUp() {
        return this.face == CardFace.FRONT;
    }

    public final void setUnderType(CardUnderType underType) {
        this.underType = underType;
    }

    public final CardUnderType getUnderType() {
        return underType;
    }

    public void markAsKnownByBothPlayers(boolean isKnown) {
        this.isKnownByBothPlayers = isKnown;
    }

    public boolean isKnownByBothPlayers() {
        return this.isKnownByBothPlayers;
    }


    public int getId() {
        return this.idCard;
    }

    public String getImageSet() {
        return imageSet;
    }

    public Card getCardReference() {
        return cardReference;
    }

    public IndexedInstance getIndexedInstance() {
        return this.indexedInstance;
    }

    /**
     * Gets the current location of the card.
     *
     * @return The CardLocation where this CardIndex references to.
     */
    public CardLocation getLocation() {
        return location;
    }

    public CardLocation getOldLocation() {
        return oldLocation;
    }

    /**
     * @return the location stored by the last call to updatePreTransientLocation()
     */
    public CardLocation getPreTransientLocation() {
        return preTransientLocation;
    }

    /**
     * True only when the card is face-up, sits in a SIGNI location and is itself the top card of
     * that zone, so a card lying under another card fails the last check.
     */
    public boolean isSIGNIOnField() {
        return this.isFaceUp()
                && CardLocation.isSIGNI(this.location)
                && this.getZoneByLocation().getTopCard() != null
                && this.getZoneByLocation().getTopCard().getCardIndex() == this;
    }

    public Zone getZoneByLocation() {
        return FieldData.getZoneByLocation(this.getCurrentOwnerSafe(), this.getLocation());
    }

    public Game.GamePlayerRole getCurrentOwnerSafe() {
        // A resolved card reports its instance's current owner; an unresolved one falls back to
        // the owner known for its Card3D.
        return (getIndexedInstance() != null) ? getIndexedInstance().getCurrentOwner() : Card3D.getCurrentOwner(this.sourceCard3D);
    }

    public static Game.GamePlayerRole getOriginalOwner(int idCard) {
        // Example: id 7 gives HOST, id -7 gives GUEST, and id 0 throws.
        if (idCard == 0) throw new IllegalArgumentException();
        return (idCard > 0) ? Game.GamePlayerRole.HOST : Game.GamePlayerRole.GUEST;
    }

    public static boolean isOwnCard(CardIndex cardIndex) {
        // Compares against the local player's role in the current game.
        return cardIndex.getCurrentOwnerSafe() == Game.getCurrentGame().getPlayerRole();
    }

    public boolean isEffectivelyAtLocation(CardLocation location) {
        // Since && binds tighter than ||, this is true when the card is at the location, or when
        // it is REVEALED or LOOKED and its previous location matches; a card moved from a zone
        // into REVEALED still counts as in that zone.
        return this.getLocation() == location
                || (this.getLocation() == CardLocation.REVEALED || this.getLocation() == CardLocation.LOOKED)
                && this.getOldLocation() == location;
    }

    /**
     * This is a simple utility method to check if the location is on the default
     * label allowed for each card.
     *
     * @return if the cards' label reference is allowed for that type of card and it is in one of the game areas
     */
    public boolean isInDefaultExpectedLocation() {
        return this.isInDefaultExpectedLocation(this.location);
    }

    public boolean isInDefaultExpectedLocation(CardLocation location) {
        // An unresolved card matches no location.
        if (this.cardReference == null) return false;

        // The switch expression covers each primary type, so a new type constant has to be added
        // here before this compiles.
        return switch (this.cardReference.getType().getPrimaryValue()) {
            case LRIG -> location == CardLocation.LRIG
                    || location == CardLocation.LRIG_ASSIST_LEFT
                    || location == CardLocation.LRIG_ASSIST_RIGHT;
            case LRIG_ASSIST -> location == CardLocation.LRIG_ASSIST_LEFT
                    || location == CardLocation.LRIG_ASSIST_RIGHT;
            case SIGNI, RESONA -> CardLocation.isSIGNI(location);
            case KEY -> location == CardLocation.LRIG_KEY;
            case ARTS, SPELL, PIECE -> location == CardLocation.CHECK_ZONE;
        };

    }

    /**
     * Requires a resolved card, because cardReference and indexedInstance are dereferenced;
     * non-SIGNI types consume nothing.
     */
    public double getSIGNILimitConsumption() {
        if (!CardType.isSIGNI(this.cardReference.getType())) {
            return 0;
        }
        // A limit of 0 falls back to the level: limit 0 and level 3 give 3, while limit 2 gives 2
        // whatever the level.
        return (this.indexedInstance.getLimit().getValue() == 0) ? this.indexedInstance.getLevel().getValue() : this.indexedInstance.getLimit().getValue();
    }


    // Data Optimization/Compression METHODS [BEGIN]
    public static Optional<Card3D> getCardFromPacketData(String data) {
        // An empty packet or "0" stands for no card.
        if (data.isEmpty() || data.equals(String.valueOf(UNKNOWN_INDEX))) {
            return Optional.empty();
        }

        String[] args = data.split("~");

        // PUBLIC
        if (args.length == 3) {
            // idCard~imageSet~location.shortLabel

            final int cardId = Integer.parseInt(args[0]);
            // The image set travels compressed and is expanded before any lookup or comparison.
            final String imageSet = CardDataImageSet.decompressImageSetData(args[1]);

            // The owner comes from the id's sign and the location from its short label; an unknown
            // zone yields no card.
            final Zone zone = FieldData.getZoneByLocation(getOriginalOwner(cardId), CardLocation.getLocationByShortLabel(args[2]));
            if (zone == null) {
                return Optional.empty();
            }

            // Obtains from that zone the Card3D to bind to this id and image set.
            Card3D card3D = zone.getPrivateCard(imageSet, cardId);

            Log.printMessage("REQUEST PUBLIC <<< " + card3D + " " + imageSet + " " + cardId);

            // Replace CardIndex registry
            String oldImageSet = card3D.getCardIndex().getImageSet();
            // When the card is already resolved to the same image set, only the id is synced, so
            // the existing instance and its abilities are kept.
            if ((card3D.getCardIndex().getIndexedInstance() != null) && (imageSet.equals(oldImageSet))) {
                if (card3D.getCardIndex().getId() != cardId) {
                    card3D.getCardIndex().updateId(cardId);
                }
            } else {
                if ((oldImageSet != null) && (!imageSet.equals(oldImageSet))) {
                    Log.printMessage(true, "Warning: Direct CardIndex/imageSet replacement! This shouldn't happen!! (" + oldImageSet + " -> " + imageSet + ")");
                }

                // The registry maps the id to this card's index before setImageSet rebuilds its
                // card data.
                Game.getCurrentGame().getIndexRegistry().addIndex(cardId, card3D.getCardIndex());
                card3D.setImageSet(cardId, imageSet);
            }

            return Optional.of(card3D);
        }
        // PRIVATE
        else if (args.length == 2) {
            // ROLE~location.shortLabel

            final Game.GamePlayerRole rolePlayer = Game.GamePlayerRole.getRoleById(Integer.parseInt(args[0]));
            final Zone zone = FieldData.getZoneByLocation(rolePlayer, CardLocation.getLocationByShortLabel(args[1]));
            if (zone == null) {
                return Optional.empty();
            }

            // Private cards carry neither id nor image set, so the zone is found from the role id
            // and the card is requested as unknown.
            Card3D card3D = zone.getPrivateCard(null, UNKNOWN_INDEX);

            Log.printMessage("REQUEST PRIVATE >>> " + card3D);

            return Optional.of(card3D);
        }
        // SYSTEM INDEX: look the card up directly in the index registry
        else if (args.length == 1 && args[0].charAt(0) != '!') {
            // A single field not starting with '!' is a raw id; the earlier emptiness check keeps
            // charAt(0) in range.
            int cardId = Integer.parseInt(args[0]);

            CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(cardId);

            // An id missing from the registry gives an empty result instead of null.
            return Optional.ofNullable(cardIndex).map(CardIndex::getSourceCard3D);

        }

        // Any other shape, such as four fields or a single field starting with '!', gives no card.
        return Optional.empty();
    }

    /**
     * Binds an identity to a Card3D the caller already holds; the first field is always the id,
     * and a second field, if present, is the compressed image set.
     */
    public static void assignCardFromShortPacketData(String data, Card3D card3D) {
        if (card3D == null || data.isEmpty() || data.equals(String.valueOf(UNKNOWN_INDEX))) {
            return;
        }

        String[] args = data.split("~");

        int cardId = Integer.parseInt(args[0]);

        if (args.length > 1) {
            final String imageSet = CardDataImageSet.decompressImageSetData(args[1]);

            CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(cardId);
            // Nothing is done when the registry already maps this id to this card's own index with
            // the same image set, which keeps the instance intact.
            if (cardIndex != null && imageSet.equals(cardIndex.getImageSet()) && card3D.getCardIndex() == cardIndex) {
                return;
            }

            Game.getCurrentGame().getIndexRegistry().addIndex(cardId, card3D.getCardIndex());
            card3D.setImageSet(cardId, imageSet);
        } else {
            // Without an image set the id must already be registered, since the registry entry's
            // image set is copied.
            card3D.setImageSet(cardId, Game.getCurrentGame().getIndexRegistry().getIndex(cardId).getImageSet());
        }
    }
    // Data Optimization/Compression METHODS [END]

}
