/*
 * Gives a list whose effective value is a copy of the base list plus every cached change, in
 * order. A change that starts with null is a removal list built by toRemove, and empty changes are
 * skipped. Removals run after all additions, and each removes one occurrence. For example, base
 * [A, B] with changes [C] and toRemove([A]) yields [B, C].
 */
package open.batoru.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModifiableArray<T> extends ModifiableVariable<List<T>> {
  public ModifiableArray(Collection<T> elements) {
    super(new ArrayList<>(elements));
  }

  @Override
  public List<T> getValue() {
    final List<T> list = new ArrayList<>(getBaseValue());
    final List<T> listToRemove = new ArrayList<>();

    // A list starting with null marks the values that follow it as removals
    for(ModifiableValueReference<List<T>> addedValue : getCachedValuesList()) {
      if(addedValue.value().isEmpty()) continue;

      if(addedValue.value().getFirst() != null)
        list.addAll(addedValue.value());
      else
        for(int i = 1; i < addedValue.value().size(); i++)
          listToRemove.add(addedValue.value().get(i));
    }

    for(T valueToRemove : listToRemove)
      list.remove(valueToRemove);

    return list;
  }

  public List<T> toRemove(List<T> list) {
    final List<T> listToRemove = new ArrayList<>(list);
    listToRemove.addFirst(null);
    return listToRemove;
  }
}
