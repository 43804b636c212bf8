/*
 * Fits ColorCorrection to three measured-to-wanted pairs per channel, then checks the red channel
 * fx expression that getIMfx(10) exports.
 */
package alvifen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColorCorrectionTest {

	@Test
	void exportLineKeepsCoefficientsAtTenDecimals() {
		//measured 0, 0.5, 1 -> wanted 0, 0.3, 1 gives 0.2*u + 0.8*u*u
		double[] u = {0,0.5,1};
		double[] U = {0,0.3,1};
		String fx = new ColorCorrection(U,u,U,u,U,u).getIMfx(10);
		
		assertTrue(fx.contains("-channel R -fx \"0.0+u*0.2+u*u*0.8\""), fx);
	}
}
