package open.batoru;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers for visuals, picks and the catalog order.
 */
public final class UtilRandom {

	/**
	 * Both ends are included: get(1, 2) gives 1 or 2.
	 */
	public static int get(int min, int max) {
		return min + get_z(max - min + 1);
	}

	public static double get(double min, double max) {
		return min + ThreadLocalRandom.current().nextDouble() * (max - min);
	}

	/**
	 * From 0 to bound - 1, e.g. an index into a list of bound entries.
	 */
	public static int get_z(int bound) {
		return ThreadLocalRandom.current().nextInt(bound);
	}

	public static long generateRandomSeed() {
		return ThreadLocalRandom.current().nextLong();
	}

	private UtilRandom() {}
}
