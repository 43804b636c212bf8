package alvifen;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Fits one polynomial per channel through the defined calibration points. With n points the degree
 * is n-1, mapping a measured value in 0-1 onto its target value in 0-1.
 */
public class ColorCorrection {
	//target values (upper case) and measured values (lower case) per channel
	double[] R,r,G,g,B,b;
	//polynomial coefficients per channel
	double[] xr,xg,xb;
	
	
	public ColorCorrection(double[] pR, double[] pr, double[] pG,double[] pg,double[] pB,double[] pb) {
		
		R=pR;
		r=pr;
		
		G=pG;
		g=pg;
		
		B=pB;
		b=pb;
		
		calculateCurves();
	}
	
	public void calculateCurves() {
		xr = calculateCurve(R,r);
		xg = calculateCurve(G,g);
		xb = calculateCurve(B,b);
	}
	
	/**
	 * Solves A·x = U, so the curve passes exactly through every point, and x[k] is the coefficient
	 * of u^k.
	 */
	private double[] calculateCurve(double[] U,double[] u) {
		//the solution
		double[] x;
		
		//setup matrix
		System.out.println("Setting up matrix");
		double[][] A = makeMatrix(u);
		
		//solve equation
		x = LGS.solve(A, U);
		
		System.out.println("[x0,x1,..,xn] = "+Arrays.toString(x));
		
		return x;
	}
	
	/**
	 * Builds the Vandermonde matrix, where row i is [1, u_i, u_i^2, ..., u_i^(n-1)]. For
	 * u={0,0.5,1} the rows are [1,0,0], [1,0.5,0.25] and [1,1,1]. Two equal measured values give
	 * two identical rows.
	 */
	private double[][] makeMatrix(double[] u) {
		double[][] A = new double[u.length][u.length];
		
			for (int row=0;row<u.length;row++) {
				A[row][0]=1;
				for (int column=0;column<u.length-1;column++) {
					A[row][column+1] = Math.pow(u[row], column+1);
				}
				System.out.println(Arrays.toString(A[row]));
			}
		
		return A;
	}
	
	/**
	 * Sums px[i]*pu^i, with px[0] as the constant term. An empty px gives 0. For px={0,1,0} and
	 * pu=0.5 the result is 0.5.
	 */
	public double getProcessedValue(double[] px, double pu) {
		//return processed R/G/B value
		double y=0;
		for (int i=0;i<px.length;i++) {
			y+=px[i]*Math.pow(pu, i);
		}
		return y;
	}
	
	
	public BufferedImage processImage(BufferedImage sourceImage) {
		return processImage(sourceImage,false);
	}
	
	public BufferedImage processImage(BufferedImage sourceImage,boolean pshowOverUnderExposure) {
		// Pixels are written into the copy, leaving the source image unchanged.
		BufferedImage resultImage = ColorCorrection.deepCopy(sourceImage);
		
		//calculate curves just in case new ColorPoints have been added in the edit time
		calculateCurves();
		
		//for every pixel in the image
		for (int y=0;y<sourceImage.getHeight();y++) {
			//progress output, roughly every tenth of the image
			if (y % Math.max(1, sourceImage.getHeight()/10) == 0) {
				System.out.print("|");
			}
			for (int x=0;x<sourceImage.getWidth();x++) {
				//get original pixel color
				Color pixelColor = new Color(sourceImage.getRGB(x, y));
				
				//get processed pixel color
				Color pixelColorProcessed = getProcessedColor(pixelColor, pshowOverUnderExposure);
				
				//apply new color to result image
				resultImage.setRGB(x, y, pixelColorProcessed.getRGB());
				
			}
		}
		return resultImage;
	}
	
	public Color getProcessedColor(Color pixelColor) {
		return getProcessedColor(pixelColor, false);
		
	}
	
	public Color getProcessedColor(Color pixelColor, boolean pshowOverUnderExposure) {
		
		
				int oe_lowThres = 5;		//all pixels with an average RGB value <=5 will be shown as pure white
				int oe_highThres = 250;		//all pixels with an average RGB value >=250 will be shown as pure black
				
				double r,g,b;		//curves are applied in 0-1 range
				r = (double)pixelColor.getRed()/255;
				g = (double)pixelColor.getGreen()/255;
				b = (double)pixelColor.getBlue()/255;
					
				
				//process RGB with curves
				r=getProcessedValue(xr, r)*255;
				// The thresholds below are compared after scaling to 0-255 and before clamping, so
				// any overshoot of the curve counts as well.
				g=getProcessedValue(xg, g)*255;
				b=getProcessedValue(xb, b)*255;
				
				
				//show over/underexposed
				if (pshowOverUnderExposure) {
					//show underexposure
					if ((r+g+b)/3 <= oe_lowThres)
					{
						r = 255;
						g = 255;
						b = 255;
					}
					else if//show overexposure
							((r+g+b)/3 >= oe_highThres)
					{
						r = 0;
						g = 0;
						b = 0;
					}
				}
				
				//bounds check, correct out-of-bound range
				if (r<0) {
					r=0;
				}
				else if (r>255) {
					r=255;
				}
				if (g<0) {
					g=0;
				}
				else if (g>255) {
					g=255;
				}
				if (b<0) {
					b=0;
				}
				else if (b>255) {
					b=255;
				}
				
				return new Color((int)r, (int)g, (int)b);
				
	}
	
	/**
	 * Copies the raster but reuses the color model. Image properties are not carried over.
	 */
	static BufferedImage deepCopy(BufferedImage bi) {
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}
	
	public String getIMfx(int pdecimals) {
		this.calculateCurves();
		
		String pre = "convert \"./tmp/_%%f\"";
		String post = " \"./out/%%f\"";
		String red = " -channel R -fx \"";
		String green = " -channel G -fx \"";
		String blue=" -channel B -fx \"";
		
		
		// On Windows, %%f is the loop variable of a batch for loop. Any other OS keeps this form.
		if(System.getProperty("os.name").startsWith("Windows")) {
			System.out.println("Detected Windows");
		}
		else if(System.getProperty("os.name").startsWith("Linux")) {
			System.out.println("Detected Linux");
			//on linux, use environment variables!
			pre="convert \"$TMPDIR/_$F\"";
			post=" \"$OUTDIR/$F\"";
			red=" -channel R -fx \"";
			green=" -channel G -fx \"";
			blue=" -channel B -fx \"";
		}
		else {
			System.out.println("OS not supported?");
			
		}
		
		
		red = parseCoefficients(red, xr, pdecimals);
		green = parseCoefficients(green, xg, pdecimals);
		blue = parseCoefficients(blue, xb, pdecimals);
		
		return pre+red+green+blue+post;
		
		
	}

	/**
	 * Writes each power as repeated u*. For x={0.1,0.9,0.2} this appends 0.1+u*0.9+u*u*0.2 and a
	 * closing quote. A negative coefficient appears as +u*-0.3.
	 */
	private String parseCoefficients(String current, double[] xcurrent, int pdecimals) {
		for (int i=0;i<xcurrent.length;i++) {
			if (i!=0) {
				current+="+";
			}
			for (int ucount=0;ucount<i;ucount++) {
				
				current+="u*";
				
			}
			
			// With pdecimals=3, 0.12345 gives 123/1000 = 0.123. Very small values print in Java's
			// exponent form, such as 1.0E-4.
			current+=Math.round(xcurrent[i]*Math.pow(10, pdecimals))/Math.pow(10, pdecimals);	//round to pdecimals decimal places
			
		}
		current+="\"";
		return current;
		
		
		
	}
	
	
		
}
