/*
 * Groups events into shared tables of caller card indexes: consecutive events whose batch count
 * keeps rising share one table, and each event is mapped to the table it joined.
 */
package open.batoru.data.ability.events;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.DataTable;

public class GameEventAccumulator {

    private final Map<GameEvent, DataTable<CardIndex>> map = new HashMap<>();

    private DataTable<CardIndex> lastData;
    private GameEvent lastEvent;

    public void process(GameEvent event) {
        int numAtOnce = event.getNumAtOnce();

        // A new table starts on the first event or when the count does not exceed the previous
        // one; counts 1, 2, 3 share one table and a following 1 starts another.
        if (lastEvent == null || numAtOnce <= lastEvent.getNumAtOnce()) lastData = new DataTable<>();

        lastEvent = event;

        lastData.add(event.getCallerCardIndex());
        map.put(event, lastData);
    }

    public void reset(DataTable<CardIndex> data) {
        // Compares tables by identity, dropping every event mapped to that exact table.
        map.entrySet().removeIf((entry) -> entry.getValue() == data);
    }

    public DataTable<CardIndex> getData(GameEvent event) {
        return map.get(event);
    }

}
