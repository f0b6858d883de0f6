package open.batoru.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose entries move with wrap-around, remembering the order they were added in.
 */
public class CircularList<T> {

    private final List<T> list = new ArrayList<>();
    private final List<T> listOriginal = new ArrayList<>();

    public void add(T element) {
        list.add(element);
        listOriginal.add(element);
    }

    public void clear() {
        list.clear();
        listOriginal.clear();
    }

    /**
     * Moves the element one place up; the first one goes to the end.
     */
    public void moveBackward(T element) {
        int arrayId = list.indexOf(element) - 1;
        if (arrayId < 0)
            arrayId = list.size() - 1;
        list.remove(element);
        list.add(arrayId, element);
    }

    /**
     * Moves the element one place down; the last one goes to the start.
     */
    public void moveForward(T element) {
        int arrayId = list.indexOf(element) + 1;
        if (arrayId >= list.size())
            arrayId = 0;
        list.remove(element);
        list.add(arrayId, element);
    }

    public void moveToTop(T element) {
        list.remove(element);
        list.addFirst(element);
    }

    public List<T> listWithOriginalOrder() {
        return listOriginal;
    }

    /**
     * @return The current index of the element minus the index it was added at.
     */
    public int getDiffOf(T element) {
        return list.indexOf(element) - listOriginal.indexOf(element);
    }
}
