/*
 * Parses name strings of the form name@id@id…, keeps the numbers in a static map keyed by the bare
 * name, and returns that name. getClean strips the suffix without storing anything.
 */
package open.batoru.networking;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UsernameData {

    private static final Map<String, Integer[]> map = new HashMap<>();

    public static String updateAndGet(String data) {
        if (!data.contains("@")) {
            return data;
        }
        // Example: "bob@3@7" gives ["bob","3","7"]. [3, 7] is stored under "bob" and "bob" is
        // returned.
        String[] args = data.split("@", -1);
        Integer[] badgeIds = Arrays.stream(args, 1, args.length).map(Integer::valueOf).toArray(Integer[]::new);
        map.put(args[0], badgeIds);
        return args[0];
    }

    public static String getClean(String data) {
        int token = data.indexOf("@");
        return token == -1 ? data : data.substring(0, token);
    }

    public static Integer[] getBadgeIds(String username) {
        return map.get(username);
    }

    private UsernameData() { }
}
