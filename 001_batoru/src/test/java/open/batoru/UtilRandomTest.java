/*
 * Draws 1000 values from each UtilRandom range and checks the bounds: the int get(-1, 1) reaches
 * all three values, get_z(3) yields 0 to 2, the double get stays within ±0.5, and equal bounds
 * return that bound.
 */
package open.batoru;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UtilRandomTest {

	@Test
	void staysWithinItsBounds() {
		Set<Integer> values = new HashSet<>();
		Set<Integer> indices = new HashSet<>();
		for (int i = 0; i < 1000; i++) {
			values.add(UtilRandom.get(-1, 1));
			indices.add(UtilRandom.get_z(3));
			double d = UtilRandom.get(-0.5, 0.5);
			assertTrue(d >= -0.5 && d <= 0.5, "got " + d);
		}
		// Both ends are included for get, the bound is excluded for get_z.
		assertEquals(Set.of(-1, 0, 1), values);
		assertEquals(Set.of(0, 1, 2), indices);
		assertEquals(2.5, UtilRandom.get(2.5, 2.5));
	}
}
