/*
 * Defines the static data of a card type, set by each subclass through final setters, and the
 * per-game IndexedInstance built from it. setName and setDescription store text in the game
 * language or park it in static fallback fields shared by all cards. When the game language is not
 * jp, onCardRegistered applies those fallbacks and then clears them, so each card's setters must
 * be followed by its own onCardRegistered before the next card is set up.
 * IndexedInstance.resetStats returns a live instance to its starting values while keeping some
 * state bits, and updateInstanceId then hands out a fresh global id.
 */
package open.batoru.data;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import open.batoru.Main;
import open.batoru.catalog.description.DescriptionModifier;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CardAbilities;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.RestrictedCardsParser;

/**
 * Static card data, extended by each card's class. IndexedInstance copies
 * this data into modifiable per-game values.
 */

public abstract class Card { // Cards are to be extended by each card's class
    private final CardDataImageSet imageSets = new CardDataImageSet();
    
    private RestrictedCardsParser.RestrictType banlistRestrictType = RestrictedCardsParser.RestrictType.NONE;
    /**
     * Created on the first addBanlistSimultaneousCard, so getBanlistSimultaneousList returns null
     * for a card with none while getBanlistSimultaneousNum returns 0.
     */
    private List<Card> banlistSimultaneousList;
    private SpecialRestrict handleSpecialRestrict;
    
    private String releaseDate;
    
    private CardConst.CardFace cardFace = CardConst.CardFace.FRONT;
    private String doubleFacedCardPairImageSetHint;
    private Card doubleFacedCardPairObject;
    
    /**
     * These start as empty strings, not null, so getName's isEmpty check and the += appends to
     * altNames need no null checks.
     */
    private String nameOriginal = "", name = "", altNames = "", description = "";
    
    private final CardDataType dataCardType = new CardDataType();
    private final CardDataLRIGType dataLRIGType = new CardDataLRIGType();
    private CardConst.CardLRIGTeam team;
    private final CardDataSIGNIClass dataSIGNIClass = new CardDataSIGNIClass();
    private final CardDataColor dataColor = new CardDataColor();
    private final CardDataCost dataCost = new CardDataCost();
    private List<AbilityCostList> dataCostLists; // memoized on demand
    
    private int level;
    private double limit, power;
    private int coins;
    
    private int flagsUseTiming = 0;
    private int flagsCard = 0;
    
    /**
     * Starts empty, and setPlayFormat replaces it; isAllowedInPlayFormat still accepts ALLSTAR for
     * every card, even one with no formats.
     */
    private EnumSet<CardConst.PlayFormat> playFormats = EnumSet.noneOf(CardConst.PlayFormat.class);

    /**
     * Null means no fallback has been seen since the last clearing; when several other languages
     * are supplied, the last name set wins.
     */
    private static String cacheLangFallbackName, cacheLangFallbackDescription;

    public final void setDoubleFacedCardPairImageSetHint(String imageSet){
        this.doubleFacedCardPairImageSetHint = imageSet;
    }

    public final void setDoubleFacedCardPairObject(Card cardObject){
        this.doubleFacedCardPairObject = cardObject;
    }

    public final void setCardFace(CardConst.CardFace cardFace){
        this.cardFace = cardFace;
    }

    public final void setImageSets(String... imageSets){
        this.imageSets.set(this, imageSets);
    }
    
    public final void setBanlistRestriction(RestrictedCardsParser.RestrictType restrictType) {
        this.banlistRestrictType = restrictType;
    }
    
    public final void addBanlistSimultaneousCard(Card cardObject){
        if(this.banlistSimultaneousList == null){
            this.banlistSimultaneousList = new ArrayList<>();
        }
        
        this.banlistSimultaneousList.add(cardObject);
    }
    
    public final RestrictedCardsParser.RestrictType getBanlistRestriction() {
        return this.banlistRestrictType;
    }
    
    public final List<Card> getBanlistSimultaneousList(){
        return this.banlistSimultaneousList;
    }
    
    public final int getBanlistSimultaneousNum(){
        return (this.banlistSimultaneousList == null) ? 0 : this.banlistSimultaneousList.size();
    }
    
    public final void setSpecialRestriction(SpecialRestrict handleSpecialRestrict){
        this.handleSpecialRestrict = handleSpecialRestrict;        
    }
    
    public final SpecialRestrict getSpecialRestriction(){
        return this.handleSpecialRestrict;
    }

    public final void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }
    
    public final String getReleaseDate() {
        return this.releaseDate;
    }
    
    public final void setOriginalName(String name) {
        this.nameOriginal = name;
    }
    
    @Deprecated
    public final void setName(String name){
        setName("en", name);
    }

    /**
     * Reads the game language from settings on each call. A match stores the primary name; any
     * other language overwrites the shared fallback and is appended to altNames with nothing
     * between. For example, under en, setName("jp", "A") then setName("en", "B") gives name B and
     * altNames A.
     */
    public final void setName(String lang, String name){
        if(lang.equals(Main.getSettings().getGameLanguage())){
            this.name = name;
        } else {
            // kept as fallback and as a searchable alternative name
            cacheLangFallbackName = name;
            altNames += name;
        }
    }
    
    public final void setAltNames(String altNames){
        // Appends rather than replaces, so this text builds up in one string together with names
        // from setName in other languages.
        this.altNames += altNames;
    }
    
    @Deprecated
    public final void setDescription(String description){
        setDescription("en", description);
    }
    
    /**
     * Unlike setName, other text is kept only if its language is jp or the one named by
     * LANG_CARD_FALLBACK; any other language is dropped, and nothing reaches altNames.
     */
    public final void setDescription(String lang, String description){
        if(lang.equals(Main.getSettings().getGameLanguage())){
            this.description = description;
        } else if(lang.equals("jp") || lang.equals(
                LanguageParser.getString("LANG_CARD_FALLBACK")
            )){
            cacheLangFallbackDescription = description;
        }
    }
    
    public final void setType(CardConst.CardType type) {
        this.dataCardType.set(type);

        // KEY cards get use timing 1 here, but setUseTiming replaces the whole value, so whichever
        // of the two runs last decides it.
        if(type == CardConst.CardType.KEY) {
            flagsUseTiming = 1;
        }
    }
    
    public final void setLRIGType(CardConst.CardLRIGType... types) {
        this.dataLRIGType.set(types);
    }
    
    public final void setLRIGTeam(CardConst.CardLRIGTeam team) {
        this.team = team;
    }
    
    public final void setSIGNIClass(CardConst.CardSIGNIClass... types) {
        this.dataSIGNIClass.set(CardConst.CardSIGNIClassGeneration.SPIRIT, types);
    }
    
    public final void setSIGNIClass(CardConst.CardSIGNIClassGeneration generation, CardConst.CardSIGNIClass... types) {
        this.dataSIGNIClass.set(generation, types);
    }
    
    public final void setColor(CardConst.CardColor... colors) {
        this.dataColor.set(colors);
    }
    
    public final void setCost(String... costs) {
        this.dataCost.set(costs);
    }
    
    public final void setLevel(int level) {
        this.level = level;
    }
    
    public final void setLimit(double limit) {
        this.limit = limit;
    }
    
    public final void setPower(double power) {
        this.power = power;
    }
    
    public final void setCoins(int coins) {
        this.coins = coins;
    }
    
    public final void setUseTiming(int flags) {
        this.flagsUseTiming = flags;
    }
    
    public final void setCardFlags(int flags) {
        this.flagsCard = flags;
    }
    
    public final void setPlayFormat(CardConst.PlayFormat... playFormats){
        // EnumSet.copyOf throws IllegalArgumentException for an empty non-EnumSet collection, so
        // calling this with no arguments fails rather than clearing the formats.
        this.playFormats = EnumSet.copyOf(List.of(playFormats));
    }
    
    public final CardDataImageSet getImageSets() {
        return this.imageSets;
    }

    public final String getDoubleFacedCardPairImageSetHint(){
        return this.doubleFacedCardPairImageSetHint;
    }
    
    public final Card getDoubleFacedCardPairObject(){
        return this.doubleFacedCardPairObject;
    }
    
    public final CardConst.CardFace getCardFace(){
        return this.cardFace;
    }
    
    public final String getOriginalName() {
        return this.nameOriginal;
    }
    
    public final String getName() {
        // Falls back to nameOriginal when no game-language name was set, and gives an empty string
        // when neither was set.
        return !this.name.isEmpty() ? this.name : this.nameOriginal;
    }
    
    @Deprecated
    public final String getTranslatedName() {
        return this.name;
    }
    
    public final String getAltNames() {
        return this.altNames;
    }
    
    public final String getDescription() {
        return this.description;
    }
    
    public final CardDataType getType() {
        return this.dataCardType;
    }
    
    public final CardDataLRIGType getLRIGType() {
        return this.dataLRIGType;
    }
    
    public final CardConst.CardLRIGTeam getLRIGTeam() {
        return this.team;
    }
    
    public final CardDataSIGNIClass getCardClass() {
        return this.dataSIGNIClass;
    }
    
    public final CardDataColor getColor() {
        return this.dataColor;
    }
    
    public final CardDataCost getCost() {
        return this.dataCost;
    }
    
    /**
     * Built on the first call and then cached, so setCost calls made afterwards leave the returned
     * lists unchanged; IndexedInstance runs the export itself instead of using this cache.
     */
    public final List<AbilityCostList> getCostAsDataCostLists(){
        if(this.dataCostLists == null) {
            this.dataCostLists = this.dataCost.exportAsCostListsDataArray();
        }
        return this.dataCostLists;
    }
    
    public final int getLevel() {
        return this.level;
    }
    
    public final Double getLimit() {
        return this.limit;
    }    
    
    public final Double getPower(){
        return this.power;
    }
    
    public final int getCoins() {
        return this.coins;
    }
    
    public final int getUseTiming() {
        return this.flagsUseTiming;
    }
    
    public final int getCardFlags() {
        return this.flagsCard;
    }
    
    /**
     * hasLifeBurst, canGuard and isCraft test bits 1, 2 and 8 of the setCardFlags value, e.g.
     * flags 3 means life burst and guard but not craft.
     */
    public boolean hasLifeBurst(){
        return (this.flagsCard & 1) != 0;
    }
    
    public boolean canGuard(){
        return (this.flagsCard & 2) != 0;
    }
    
    public boolean isCraft(){
        return (this.flagsCard & 8) != 0;
    }
    
    public boolean isAllowedInPlayFormat(CardConst.PlayFormat format){
        return this.playFormats.contains(format) || (format == CardConst.PlayFormat.ALLSTAR);
    }
        
    public final void onCardRegistered(){
        // Nothing runs when the game language is jp, so fallbacks are neither applied nor cleared.
        if(!Main.getSettings().getGameLanguage().equals("jp")){
            // The name fallback needs an original name and an empty game-language name, while the
            // description fallback needs only an empty description.
            if(!this.nameOriginal.isEmpty() && this.name.isEmpty() && cacheLangFallbackName != null){
                // no name in the game language, use the fallback one
                this.name = cacheLangFallbackName;
            }
            
            if(this.description.isEmpty() && cacheLangFallbackDescription != null){
                // no description in the game language, use the fallback one
                this.description = cacheLangFallbackDescription;
            }
            
            // The replacements are plain substring matches applied in the order listed, so each
            // one runs on the output of the ones before it.
            if(Main.getSettings().getGameLanguage().equals("en")){
                // "English" language selected
                
                if(!this.playFormats.contains(CardConst.PlayFormat.ENGLISH)){
                    // card outside the English format: map class names to their localized labels
                    this.description = this.description.replace("Ancient Weapon", LanguageParser.getString("CARD_SIGNI_CLASS_ANCIENT_WEAPON"))
                        .replace("Apparition", LanguageParser.getString("CARD_SIGNI_CLASS_APPARITION"))
                        .replace("Arm", LanguageParser.getString("CARD_SIGNI_CLASS_ARM"))
                        .replace("Beautiful Technique", LanguageParser.getString("CARD_SIGNI_CLASS_BEAUTIFUL_TECHNIQUE"))
                        .replace("Devil", LanguageParser.getString("CARD_SIGNI_CLASS_DEVIL"))
                        .replace("Earth Beast", LanguageParser.getString("CARD_SIGNI_CLASS_EARTH_BEAST"))
                        .replace("Electric Machine", LanguageParser.getString("CARD_SIGNI_CLASS_ELECTRIC_MACHINE"))
                        .replace("Gem", LanguageParser.getString("CARD_SIGNI_CLASS_GEM"))
                        .replace("Misfortune Insect", LanguageParser.getString("CARD_SIGNI_CLASS_MISFORTUNE_INSECT"))
                        .replace("Playground Equipment", LanguageParser.getString("CARD_SIGNI_CLASS_PLAYGROUND_EQUIPMENT"))
                        .replace("Venom Fang", LanguageParser.getString("CARD_SIGNI_CLASS_VENOM_FANG"))
                        .replace("Riding Machine", LanguageParser.getString("CARD_SIGNI_CLASS_RIDING_MACHINE"))
                        .replace("Space", LanguageParser.getString("CARD_SIGNI_CLASS_SPACE"))
                        .replace("Trick", LanguageParser.getString("CARD_SIGNI_CLASS_TRICK"))
                        .replace("Valor", LanguageParser.getString("CARD_SIGNI_CLASS_VALOR"))
                        .replace("Water Beast", LanguageParser.getString("CARD_SIGNI_CLASS_WATER_BEAST"));
                }
            }
            
            cacheLangFallbackName = null;
            cacheLangFallbackDescription = null;
        }
    }
    
    public IndexedInstance newIndexedInstance(int sourceCardId){
        IndexedInstance newInstance = new IndexedInstance(sourceCardId);
        return newInstance;
    }
    
    /**
     * Inner class: the id-prefixed fields are built from the enclosing Card's values when the
     * instance is created, and resetStats calls resetValue on them.
     */
    public class IndexedInstance extends CardAbilities {
        private int instanceId;
        private OnInstanceIdUpdatedHandler handlerInstanceId;
        /**
         * Static counter shared by instances of every card; updateInstanceId pre-increments it, so
         * ids start at 1, and instanceId stays 0 until the first update.
         */
        private static int lastInstanceId;

        private final CardDataLRIGType idLRIGType = new CardDataLRIGType(Card.this.dataLRIGType);
        private final CardDataSIGNIClass idSIGNIClass = new CardDataSIGNIClass(Card.this.dataSIGNIClass);
        private final CardDataColor idColor = new CardDataColor(Card.this.dataColor);
        private final List<AbilityCostList> idCost = Card.this.dataCost.exportAsCostListsDataArray();

        private final ModifiableString idName = new ModifiableString(Card.this.nameOriginal);
        private final ModifiableInteger idLevel = new ModifiableInteger(Card.this.level,
                0, 5);
        private final ModifiableDouble idLimit = new ModifiableDouble(Card.this.limit);
        private final ModifiableDouble idPower = new ModifiableDouble(Card.this.power);
        
        private final ModifiableFlag idFlagsUseTiming = new ModifiableFlag(Card.this.flagsUseTiming);
        /**
         * Clears bit 2 of the static card flags, the bit canGuard reads, before it becomes
         * starting state, e.g. card flags 3 give a starting state of 1.
         */
        private final ModifiableFlag idFlagsCardState = new ModifiableFlag(Card.this.flagsCard
                & (~2));
        private final ModifiableFlag idFlagsAttackModifier = new ModifiableFlag(0);
        /**
         * Created on the first add, so getCardDescriptionModifiers returns null until then, and
         * removing from a list that was never created returns without doing anything.
         */
        private List<DescriptionModifier> descriptionModifiers;
        
        private String imageSetOriginal;

        public IndexedInstance(int cardId) {
            super(cardId);
        }
        
        public final void resetStats(){
            this.resetStats(false);
        }

        /**
         * Chrono records are erased first, then the modifiable values are reset and the retained
         * state bits put back; the id is renewed last, so the old id's handler fires after stats
         * are restored.
         */
        public final void resetStats(boolean isSafe){
            // instances in state 4096 keep their stats
            if(this.isState(4096)){
                return;
            }
            
            Game.getCurrentGame().getChronoScheduler().eraseChronoRecords(this.getCardIndex(), isSafe);            
            
            this.idLRIGType.resetValue();
            this.idSIGNIClass.resetValue();
            this.idColor.resetValue();
            this.idLevel.resetValue();
            this.idLimit.resetValue();
            this.idPower.resetValue();
            this.idFlagsUseTiming.resetValue();
            // card state flags that survive the reset
            int flagsToRetain = this.idFlagsCardState.getValue() & 0x1a08;
            this.idFlagsCardState.resetValue();
            
            if(flagsToRetain != 0){
                this.idFlagsCardState.addValue(flagsToRetain);
            }
            
            this.idFlagsAttackModifier.resetValue();
            this.getCardIndex().setUnderType(GameConst.CardUnderType.NONE);
            
            if((flagsToRetain & 0x800) == 0){
                this.resetAbilityFlags();
            }
            
            // Every reset that gets past the early return ends here, so the reset card always
            // carries a new instance id.
            this.updateInstanceId();
        }
        
        public final void setOnInstanceIdUpdated(OnInstanceIdUpdatedHandler handlerInstanceId){
            this.handlerInstanceId = handlerInstanceId;
        }

        public final void resetAbilityFlags(){
            // Loops over a copy of the ability list, so resetFlags can change the list without
            // causing a ConcurrentModificationException.
            List<Ability> cacheAbilities = new ArrayList<>(this.getAbilityList());

            for(Ability ability : cacheAbilities){
                ability.resetFlags();
            }
        }

        public final int getInstanceId(){
            return this.instanceId;
        }
        
        public final void updateInstanceId(){
            // The handler runs once with the outgoing id and is then dropped, so it must be
            // registered again to hear the next update.
            if(this.handlerInstanceId != null){
                this.handlerInstanceId.handle(this.instanceId);
                this.handlerInstanceId = null;
            }
            
            this.instanceId = ++lastInstanceId;
        }

        public final CardDataLRIGType getLRIGType(){
            return this.idLRIGType;
        }

        public final CardDataSIGNIClass getSIGNIClass(){
            return this.idSIGNIClass;
        }

        public final CardDataColor getColor(){
            return this.idColor;
        }

        public final List<AbilityCostList> getCost(){
            return this.idCost;
        }

        public final ModifiableString getName(){
            return this.idName;
        }

        public final ModifiableInteger getLevel(){
            return this.idLevel;
        }

        public final ModifiableDouble getLimit(){
            return this.idLimit;
        }

        public final ModifiableDouble getPower(){
            return this.idPower;
        }

        public final ModifiableFlag getUseTimingFlags(){
            return this.idFlagsUseTiming;
        }

        public final ModifiableFlag getCardStateFlags(){
            return this.idFlagsCardState;
        }

        public final ModifiableFlag getAttackModifierFlags(){
            return this.idFlagsAttackModifier;
        }

        public final Game.GamePlayerRole getCurrentOwner(){
            // With state bit 512 set, the opponent of the original owner from CardIndex is
            // returned; otherwise it is the original owner.
            return (!this.isState(512)) ? CardIndex.getOriginalOwner(this.getCardId()) :
                    Game.GamePlayerRole.getOpponentRole(CardIndex.getOriginalOwner(this.getCardId()));
        }
        
        public final void setOriginalImageSet(String imageSet){
            this.imageSetOriginal = imageSet;
        }
        
        public final String getOriginalImageSet(){
            return this.imageSetOriginal;
        }
        
        private CardDataCost getOriginalCost() {
            return Card.this.dataCost;
        }
        
        public final boolean isState(int flagCardState){
            // True when any bit of the argument is set, so a mask of several bits asks for any of
            // them, not all of them.
            return (this.idFlagsCardState.getValue() & flagCardState) != 0;
        }
        
        public final boolean hasAttackModifier(int flagAttackModifier){
            return (this.idFlagsAttackModifier.getValue() & flagAttackModifier) != 0;
        }
        
        public void addCardDescriptionModifier(DescriptionModifier descriptionModifier) {
            if(this.descriptionModifiers == null) {
                this.descriptionModifiers = new ArrayList<>();
            }
            this.descriptionModifiers.add(descriptionModifier);
        }
        
        public void removeCardDescriptionModifier(DescriptionModifier descriptionModifier) {
            if(this.descriptionModifiers == null) {
                return;
            }
            this.descriptionModifiers.remove(descriptionModifier);
        }
        
        public List<DescriptionModifier> getCardDescriptionModifiers() {
            return this.descriptionModifiers;
        }
        
        /**
         * Callback for updateInstanceId; it receives the id the instance held before it was
         * renewed.
         */
        @FunctionalInterface
        public interface OnInstanceIdUpdatedHandler {
            public void handle(int instanceId);
        }
    }
    
}
