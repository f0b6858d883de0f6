/*
 * Freezes a CardIndex's state at construction so an ability cost can be paid against it: id,
 * locations, card reference, under-type and owner. Only for a resolved source does it also build
 * type, LRIG type, class, colour, name, level, power and state flags from their current values.
 * For an unresolved source those fields stay null, instanceId stays 0 and the owner comes from
 * getCurrentOwnerSafe. Later changes to the source do not alter these fields, but
 * getSourceCardIndex returns the live index.
 */
package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.data.Card;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.CardDataType;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableFlag;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * Used for payable abilities.
 * Keep a snapshot copy of the CardIndex when resolving an ability. Keep in mind these are not Property objects
 * with observableValues. These cache the values that are resolved at the time the snapshot is created.
 */
@SuppressWarnings("unused")
public class CardIndexSnapshot implements AbilityCost.Payable {

    /**
     * Live reference, unlike every other field here, so reading through it shows the card's
     * current state.
     */
    private final CardIndex source;

    /**
     * Stays 0 when the source had no indexed instance.
     */
    private int instanceId;
    private final CardLocation location; // Snapshot of the 'current' location
    private final CardLocation oldLocation; // Snapshot of the previous 'old' location

    // INDEX [BEGIN]
    private final int cardId;
    private final Card idCardRef;
    /**
     * This field and the ones below up to the state flags stay null for an unresolved source.
     */
    private CardDataType idCardType;
    private CardDataLRIGType idLRIGType;
    private CardDataSIGNIClass idSIGNIClass;
    private CardDataColor idColor;
    private ModifiableString idName;
    private ModifiableInteger idLevel;
    private ModifiableDouble idPower;
    private ModifiableFlag idFlagsCardState;

    private final CardUnderType idUnderType;
    // INDEX [END]

    private final Game.GamePlayerRole idTempOwner;

    public CardIndexSnapshot(CardIndex source) {
        this.source = source;

        this.cardId = source.getId();
        this.location = source.getLocation();
        this.oldLocation = source.getOldLocation();

        this.idCardRef = source.getCardReference();

        this.idUnderType = source.getUnderType();

        // Only a resolved card has an instance to copy from; the source's card reference is
        // assumed non-null on this path.
        if (source.getIndexedInstance() != null) {
            this.instanceId = source.getIndexedInstance().getInstanceId();
            this.idCardType = new CardDataType(source.getCardReference().getType());
            // Besides being built from the type, it adopts the type's by-reference values and is
            // tied back to the source index.
            this.idCardType.adoptByReferenceValues(source.getCardReference().getType());
            this.idCardType.setSourceCardIndex(source);
            this.idLRIGType = new CardDataLRIGType(source.getIndexedInstance().getLRIGType());
            this.idSIGNIClass = new CardDataSIGNIClass(source.getIndexedInstance().getSIGNIClass());
            this.idColor = new CardDataColor(source.getIndexedInstance().getColor());
            this.idName = new ModifiableString(source.getIndexedInstance().getName().getValue());
            this.idLevel = new ModifiableInteger(source.getIndexedInstance().getLevel().getValue());
            // Level is the only other copy treated like the type: built from the plain value, then
            // adopting the level's by-reference values and the source index.
            this.idLevel.adoptByReferenceValues(source.getIndexedInstance().getLevel());
            this.idLevel.setSourceCardIndex(source);
            this.idPower = new ModifiableDouble(source.getIndexedInstance().getPower().getValue());
            this.idFlagsCardState = new ModifiableFlag(source.getIndexedInstance().getCardStateFlags().getValue());

            this.idTempOwner = source.getIndexedInstance().getCurrentOwner();
        } else {
            // The final owner field must be set on both paths; here it comes from the Card3D
            // fallback.
            this.idTempOwner = source.getCurrentOwnerSafe();
        }
    }

    public CardIndex getSourceCardIndex() {
        return source;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public CardLocation getLocation() {
        return location;
    }

    public CardLocation getOldLocation() {
        return oldLocation;
    }

    // Helper function
    public boolean isEffectivelyAtLocation(CardLocation location) {
        // Same rule as on CardIndex, but applied to the frozen locations: a snapshot taken while
        // REVEALED with an earlier zone still counts as in that zone.
        return this.getLocation() == location
                || (this.getLocation() == CardLocation.REVEALED || this.getLocation() == CardLocation.LOOKED)
                && this.getOldLocation() == location;
    }

    public int getId() {
        return cardId;
    }

    public Card getCardReference() {
        return idCardRef;
    }

    public CardDataType getCardType() {
        return idCardType;
    }

    public CardDataLRIGType getLRIGType() {
        return idLRIGType;
    }

    public CardDataSIGNIClass getSIGNIClass() {
        return idSIGNIClass;
    }

    public CardDataColor getColor() {
        return idColor;
    }

    public ModifiableString getName() {
        return idName;
    }

    public ModifiableInteger getLevel() {
        return idLevel;
    }

    public ModifiableDouble getPower() {
        return idPower;
    }

    public ModifiableFlag getCardStateFlags() {
        return idFlagsCardState;
    }

    public CardUnderType getUnderType() {
        return this.idUnderType;
    }

    public Game.GamePlayerRole getOwner() {
        return idTempOwner;
    }

    public final boolean isState(int flagCardState) {
        // True if any bit of the mask is set: flags 0b0101 with mask 0b0110 give true. Needs a
        // resolved source, since the flags are null otherwise.
        return (this.idFlagsCardState.getValue() & flagCardState) != 0;
    }

}
