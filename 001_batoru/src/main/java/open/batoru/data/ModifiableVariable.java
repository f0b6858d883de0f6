package open.batoru.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;

/***
 * An abstraction of a value that can be adjusted, either temporarily, permanently, or determined by
 * the other data, even multiple times over.
 */
public abstract class ModifiableVariable<T> {
    /***
     * An event handler called when the value has been changed.
     * @param <T> The type of the value that can be changed.
     */
    @FunctionalInterface
    public interface OnValueChangedHandler<T> {
        void handle(T oldValue, T newValue);
    }

    /***
     * An event handler called before the value has been added.
     * @param <T> The type of the value that can be changed.
     */
    @FunctionalInterface
    public interface AddedValueModifierHandler<T> {
        T handle(ModifiableVariable<T> dataInstance, T value);
    }

    /***
     * Provides direct access to other data for retrieving modifiable values when the value is retrieved (polled).
     * @param <T> The type of the value that can be changed.
     */
    @FunctionalInterface
    public interface ExternalValue<T> { T getValue(); }

    /***
     * Provides direct access to other data for retrieving event-derived values during an ability event of the current
     * table's effect resolution, like the value of an attribute of the card who caused the event.
     * @param <T> The type of the value that can be changed.
     */
    @FunctionalInterface
    public interface GetValueByReferenceHandler<T> {
        T[] getValues(CardIndex sourceCardIndex, Ability source);
    }

    /**
     * Equality of this record is by identity, so two references holding equal values stay distinct.
     * contains and remove on the lists below therefore match only the exact handle passed in.
     */
    public record ModifiableValueReference<T>(T value) {
        @Override
        public boolean equals(Object other) { return this == other; }

        @Override
        public int hashCode() { return System.identityHashCode(this); }
    }

    private final T defaultValue;
    private final List<ModifiableValueReference<T>> baseValues = new ArrayList<>();
    private final List<ModifiableValueReference<T>> addedValues = new ArrayList<>();
    private final List<ExternalValue<T>> externalValues = new ArrayList<>();
    private final List<OnValueChangedHandler<T>> listValueListeners = new ArrayList<>();
    private final List<AddedValueModifierHandler<T>> listAddedValueModifiers = new ArrayList<>();
    private final List<GetValueByReferenceHandler<T>> listValueByRefHandlers = new ArrayList<>();
    /**
     * This list runs parallel to listValueByRefHandlers: entry i is the source ability of handler
     * i. Add and remove always change both lists at the same index.
     */
    private final List<Ability> listValueByRefSourceAbilityRef = new ArrayList<>();
    private Ability sourceAbility;
    private CardIndex sourceCardIndex;

    public ModifiableVariable(T defaultValue) { this.defaultValue = defaultValue; }

    /***
     * Sets the value as the "base value", which is the first value to be prioritized according to the implementation.
     * @param newValue The new base value.
     * @return The reference the new base value.
     */
    public ModifiableValueReference<T> setBaseValue(T newValue) {
        // A null base value is neither stored nor announced, and the caller gets null instead of a
        // handle.
        if (newValue == null) return null;

        // The old value is read before the list changes, so listeners receive a true before/after
        // pair.
        T oldValue = getValue();
        ModifiableValueReference<T> valueReference = new ModifiableValueReference<>(newValue);
        this.baseValues.add(valueReference);
        handleOnValueChanged(oldValue);
        return valueReference;
    }

    /***
     * Removes the reference of the base value from the saved base values.
     * @param valueReference The reference to be removed.
     */
    public void removeBaseValue(ModifiableValueReference<T> valueReference) {
        T oldValue = getValue();
        if (baseValues.remove(valueReference)) handleOnValueChanged(oldValue);
    }

    /***
     * Determines of the system has the given reference.
     * @param value The reference to check for.
     * @return Whether the reference is available.
     */
    public boolean containsBaseValue(ModifiableValueReference<T> value) { return baseValues.contains(value); }

    /***
     * Adds a value after passing it through the added value modifiers.
     * @param newValue THe new value to be added.
     * @return The reference of the value being added.
     */
    public ModifiableValueReference<T> addValue(T newValue) {
        if (newValue == null) return null;

        T oldValue = getValue();
        // Modifiers run in registration order, and each one receives the previous one's output.
        // The stored reference holds the final result, not the value the caller passed in.
        for (AddedValueModifierHandler<T> handler : listAddedValueModifiers) newValue = handler.handle(this, newValue);

        ModifiableValueReference<T> valueReference = new ModifiableValueReference<>(newValue);
        this.addedValues.add(valueReference);
        handleOnValueChanged(oldValue);
        return valueReference;
    }

    /***
     * Removes the reference of the added value from the saved added values.
     * @param valueReference The reference to be removed.
     */
    public void removeValue(ModifiableValueReference<T> valueReference) {
        T oldValue = getValue();
        if (addedValues.remove(valueReference)) handleOnValueChanged(oldValue);
    }

    /***
     * Determines of the system has the given reference.
     * @param value The reference to check for.
     * @return Whether the reference is available.
     */
    public boolean containsAddedValue(ModifiableValueReference<T> value) { return addedValues.contains(value); }

    /***
     * Tests the given value against the added value modifiers.
     * @param newValue The value being tested.
     * @return If there's a modification, the new value.
     */
    public T testAddedValue(T newValue) {
        // This runs the same modifier chain as addValue but stores nothing and notifies no
        // listener, so it previews what an addition would become.
        if (newValue == null) return null;
        for (AddedValueModifierHandler<T> handler : listAddedValueModifiers)
            newValue = handler.handle(this, newValue);
        return newValue;
    }

    /***
     * Tries to remove the given reference to either addable values list or to settable value list.
     * @param valueReference The reference to be removed.
     */
    public  void removeAnyValue(ModifiableValueReference<T> valueReference) {
        // Added values are checked first. If both lists hold a reference with an equal value, only
        // the added one is removed.
        if (this.containsAddedValue(valueReference)) this.removeValue(valueReference);
        else if (this.containsBaseValue(valueReference)) this.removeBaseValue(valueReference);
    }

    /***
     * Resets the entire value to its default value, removing all base and additional values.
     */
    public void resetValue() {
        // Only base and added values are cleared. Listeners, modifiers, external sources and
        // by-reference handlers stay attached. Listeners are notified once, not once per removed
        // value.
        T oldValue = getValue();
        this.baseValues.clear();
        this.addedValues.clear();
        handleOnValueChanged(oldValue);
    }

    /***
     * Returns the default value set on the variable.
     * @return The default value of the variable.
     */
    public T getDefaultValue() { return defaultValue; }

    /***
     * Returns the last set base value, or the default value if none is set.
     * @return The base value of the variable.
     */
    public T getBaseValue() {
        // The last base value set wins. For example, after setting 5 and then 7 the base is 7;
        // removing the 7 reference falls back to 5, and removing both falls back to the default.
        return this.baseValues.isEmpty() ? getDefaultValue() : this.baseValues.getLast().value();
    }

    /***
     * Retrieves a cached version of the values list.
     * @return A list of cached values.
     */
    public List<ModifiableValueReference<T>> getCachedValuesList() {
        List<ModifiableValueReference<T>> cachedAddedValues;
        List<ExternalValue<T>> cachedExternalValues;
        // Both lists are copied under the instance lock, so the external suppliers below are
        // polled outside it.
        synchronized (this) {
            cachedAddedValues = new ArrayList<>(addedValues);
            cachedExternalValues = new ArrayList<>(externalValues);
        }

        // The result is a fresh list: added values first, then one new reference per external
        // source, read at call time and in registration order.
        List<ModifiableValueReference<T>> cachedValues = new ArrayList<>(cachedAddedValues.stream()
                .filter(Objects::nonNull).toList());
        for (ExternalValue<T> val : cachedExternalValues)
            cachedValues.add(new ModifiableValueReference<>(val.getValue()));

        return cachedValues;
    }

    /***
     * Returns the value depending on its priority.
     * @return The current value of the variable.
     */
    public abstract T getValue();

    /***
     * Handles the value change by informing all attached value change handlers if they exist.
     * @param oldValue The current value before the change.
     */
    public void handleOnValueChanged(T oldValue) {
        // A null old value suppresses every listener. When it is non-null, listeners fire even if
        // the new value equals the old one, since the two are never compared.
        if (oldValue == null) return;

        T newValue = getValue();
        for (OnValueChangedHandler<T> handler : listValueListeners) handler.handle(oldValue, newValue);
    }

    /***
     * Sets the ability source responsible for creating this value.
     * @param ability The ability source responsible for creating this value.
     */
    public final void setSourceAbility(Ability ability) { this.sourceAbility = ability; }

    /***
     * Retrieves the ability source responsible for creating this value.
     */
    public final Ability getSourceAbility() { return this.sourceAbility; }

    /***
     * Sets the card index source responsible for creating this value.
     * @param cardIndex The card index source responsible for creating this value.
     */
    public final void setSourceCardIndex(CardIndex cardIndex) { this.sourceCardIndex = cardIndex; }

    /***
     * Retrieves the card index source responsible for creating this value.
     */
    public final CardIndex getSourceCardIndex() { return this.sourceCardIndex; }

    /***
     * Adds a value change handler.
     * @param handler The value change handler.
     */
    public void addValueListener(OnValueChangedHandler<T> handler) { listValueListeners.add(handler); }

    /***
     * Removes a specific value change handler, which may or may not be in the saved list.
     * @param handler The value change handler.
     */
    public void removeValueListener(OnValueChangedHandler<T> handler) { listValueListeners.remove(handler); }

    /***
     * Adds a value modifier for value additions.
     * @param handler The added value modifier handle.
     */
    public void addAddedValueModifier(AddedValueModifierHandler<T> handler) {
        listAddedValueModifiers.add(handler);
    }

    /***
     * Removes a specific additional value modifier, which may or may not be in the saved list.
     * @param handler The added value modifier handle.
     */
    public void removeAddedValueModifier(AddedValueModifierHandler<T> handler) {
        listAddedValueModifiers.remove(handler);
    }

    /***
     * Adds an external value source.
     * @param externalValue The external value source.
     */
    public void addExternalValue(ExternalValue<T> externalValue) { externalValues.add(externalValue); }

    /***
     * Removes a specific external value, which may or may not be in the saved list.
     * @param externalValue The external value source.
     */
    public void removeExternalValue(ExternalValue<T> externalValue) { externalValues.remove(externalValue); }

    /***
     * Determines if there are external values sources.
     * @return Whether there is at least one external source recognized.
     */
    public boolean hasExternalValue() { return !externalValues.isEmpty(); }

    /***
     * Adopts representative (referenced) values from the given data value.
     * @param modDonor The representing data value.
     */
    public void adoptByReferenceValues(ModifiableVariable<T> modDonor) {
        // Donor handlers and their abilities are appended pair by pair after any existing ones,
        // which keeps the two parallel lists aligned. The donor itself is not changed.
        for (int i = 0; i < modDonor.getDataValByRefHandlers().size(); i++)
            addByReferenceValue(modDonor.getDataValByRefHandlers().get(i), modDonor.getValueByReferenceSourceAbilityRef(i));
    }

    /***
     * Adds a representative (referenced) value.
     * @param handler The representative (referenced) value handler.
     * @param sourceAbilityRC The source ability of the representative (referenced) value.
     */
    public void addByReferenceValue(GetValueByReferenceHandler<T> handler, Ability sourceAbilityRC) {
        listValueByRefHandlers.add(handler);
        listValueByRefSourceAbilityRef.add(sourceAbilityRC);
    }

    /***
     * Removes a specific representative (referenced) value, which may or may not be in the saved list.
     * @param handler The representative (referenced) value handler.
     */
    public void removeByReferenceValue(GetValueByReferenceHandler<T> handler) {
        // Only the first matching handler is removed, together with the ability at the same index.
        int arrayId = listValueByRefHandlers.indexOf(handler);
        if (arrayId != -1) {
            listValueByRefHandlers.remove(arrayId);
            listValueByRefSourceAbilityRef.remove(arrayId);
        }
    }

    /***
     * Retrieves all representative (referenced) value handlers.
     * @return The list of all representative (referenced) value handlers.
     */
    public List<GetValueByReferenceHandler<T>> getDataValByRefHandlers() { return listValueByRefHandlers; }

    /***
     * Retrieves the source ability reference of a representative (referenced) value based on its array index.
     * @param arrayId The index of the representative (referenced) value.
     * @return The source ability reference.
     */
    public Ability getValueByReferenceSourceAbilityRef(int arrayId) {
        // An index outside the list yields null instead of throwing.
        return arrayId >= 0 && arrayId < listValueByRefSourceAbilityRef.size()
                ? listValueByRefSourceAbilityRef.get(arrayId) : null;
    }
}
