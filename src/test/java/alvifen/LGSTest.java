/*
 * Checks LGS.solve on y+z=5, x+z=4, x+y=3, whose first pivot is zero and forces a row swap, giving
 * 1,2,3. It also checks that A and b stay unchanged and that an empty system gives an empty
 * result.
 */
package alvifen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LGSTest {

	@Test
	void solvesSystemThatNeedsRowSwapAndLeavesInputUnchanged() {
		double[][] A = {{0,1,1},{1,0,1},{1,1,0}};
		double[] b = {5,4,3};
		
		assertArrayEquals(new double[]{1,2,3}, LGS.solve(A, b), 1e-12);
		assertArrayEquals(new double[][]{{0,1,1},{1,0,1},{1,1,0}}, A);
		assertArrayEquals(new double[]{5,4,3}, b);
		
		//no defined point: empty system, empty result
		assertEquals(0, LGS.solve(new double[0][0], new double[0]).length);
	}
}
