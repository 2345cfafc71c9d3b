import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TablesTest {
	// Whether x, z lies inside the polygon of the table's cushion points (x, z, pocket flag).
	private static boolean inside(int[] points, int x, int z) {
		boolean in = false;
		int n = points.length / 3;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			long xi = points[i * 3], zi = points[i * 3 + 1], xj = points[j * 3], zj = points[j * 3 + 1];
			// Ray casting: each edge that spans z and crosses to the right of x flips the result.
			// The z test runs first, so zj - zi is never zero in the division. Longs keep the
			// product from overflowing int.
			if ((zi > z) != (zj > z) && x < xi + (xj - xi) * (z - zi) / (zj - zi)) {
				in = !in;
			}
		}
		return in;
	}

	// Every table plays: the rack of each mode stands inside the table's cushions. In UK pool the
	// balls are red and yellow.
	@Test
	public void eachTableRacksEachModeInsideItsCushions() {
		Phone.toMainMenu(Phone.newHome("phone-tables"));
		for (int table = 0; table < 4; table++) {
			MMPoolMIDlet.menu.tableIndex = table;
			// Cycles the mode over the tables: 0, 1, 2, 0.
			PoolGame.gameMode = table % 3;
			Phone.toGame(2);
			int[] state = (int[]) Phone.game("ballState");
			int[] cushions = (int[]) Phone.game("tablePoints");
			int racked = 0;
			for (int b = 0; b < 16; b++) {
				// Each ball takes 13 ints, with x at 1 and z at 3. A set top bit marks a ball that
				// is not racked.
				if ((state[b * 13] & 0x80000000) == 0) {
					racked++;
					assertTrue("table " + table + " ball " + b + " at " + state[b * 13 + 1] + "," + state[b * 13 + 3], inside(cushions, state[b * 13 + 1], state[b * 13 + 3]));
				}
			}
			// Mode 2 racks 10 balls, the others all 16.
			assertEquals(table % 3 == 2 ? 10 : 16, racked);
			if (table == 0) {
				int[] textures = (int[]) Phone.game("ballTextures");
				// Pixel 528 (16 * 32 + 16) of each ball sprite is read as packed RGB. Red needs
				// red above twice green; yellow needs red and green each above twice blue.
				int red = MMPoolMIDlet.logic.sprites[textures[3]][16 * 32 + 16];
				int yellow = MMPoolMIDlet.logic.sprites[textures[8]][16 * 32 + 16];
				assertTrue((red >> 16 & 0xff) > 2 * (red >> 8 & 0xff));
				assertTrue((yellow >> 8 & 0xff) > 2 * (yellow & 0xff) && (yellow >> 16 & 0xff) > 2 * (yellow & 0xff));
			}
			Phone.quitGame();
		}
	}
}
