/*
 * Drives a live Controller through its Preview and Tools windows. It checks the start state, the
 * hover readout, picking colours by dragging, adding and removing points, the corrected and
 * exposure views, loading through ImageMagick, saving the config and the exported script. Static
 * helpers dispatch synthetic mouse events on the event thread, wait for the queue to drain, find
 * windows by title and read the private point list. The tests share the working directory, where
 * preview.jpg and the saved config are written.
 */
package alvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//runs from the project's root with a display (xvfb-run), as the program does
class ControllerTest {

	/**
	 * JUnit gives each test a fresh folder, which holds the large input image, the scans, the
	 * script and its out folder.
	 */
	@TempDir
	Path tmp;
	
	@AfterEach
	void closeWindows() {
		// A disposed frame stops showing, so frame() in the next test finds only that test's
		// windows.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}
	
	//wait until the windows have handled and painted everything
	static void settle() throws Exception {
		// waitForIdle blocks until the AWT event queue is empty, so it must be called from the
		// test thread, never inside invokeAndWait.
		new Robot().waitForIdle();
	}
	
	static Frame frame(String ptitle) {
		// Returns the first showing frame whose title matches exactly, or null.
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && f.getTitle().equals(ptitle)) return f;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	static LinkedList<ColorPoint> points(Controller pc) throws Exception {
		// Reads the field by reflection and returns the controller's own list, so adding to it
		// changes the controller's points.
		Field f = Controller.class.getDeclaredField("colorPoints");
		f.setAccessible(true);
		return (LinkedList<ColorPoint>)f.get(pc);
	}
	
	static Controller startWithThirdPoint() throws Exception {
		Controller c = new Controller();
		// The third point maps mid grey to 64,96,160, so the fitted curves are no longer the
		// identity.
		points(c).add(new ColorPoint(new Color(128,128,128), new Color(64,96,160)));
		return c;
	}
	
	//press, drag and release a mouse button on the Preview window
	static void drag(int pbutton, int px1, int py1, int px2, int py2) throws Exception {
		Frame f = frame("Preview");
		// Only buttons 1 and 3 are used here; any other button would get the button 3 mask.
		int mask = pbutton == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		// All three events run in one invokeAndWait, so the controller handles press, drag and
		// release in order before the caller reads the list.
		SwingUtilities.invokeAndWait(() -> {
			f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_PRESSED, 0, mask, px1, py1, 1, false, pbutton));
			f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_DRAGGED, 0, mask, px2, py2, 0, false));
			// The release carries no modifier mask because no button is held any more.
			f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_RELEASED, 0, 0, px2, py2, 1, false, pbutton));
		});
	}
	
	@Test
	void startShowsRampAndTwoDefaultPoints() throws Exception {
		Controller c = new Controller();
		settle();
		
		assertNotNull(frame("Preview"));
		assertNotNull(frame("Tools"));
		// The start image is a ramp one pixel per grey level, black at column 0 and white at
		// column 255.
		assertEquals(256, c.window.img.getWidth());
		assertEquals(Color.BLACK.getRGB(), c.window.img.getRGB(0, 0));
		assertEquals(Color.WHITE.getRGB(), c.window.img.getRGB(255, 0));
		// The two default points map black to black and white to white.
		assertEquals("[0,0,0 -> 0,0,0, 255,255,255 -> 255,255,255]", c.toolframe.li_linesLM.toString());
	}
	
	@Test
	void hoverWritesColorUnderPointer() throws Exception {
		Controller c = new Controller();
		settle();
		Frame f = frame("Preview");
		// Two offscreen paintings of the Preview window are compared pixel by pixel, one while
		// hovering and one rebuilt by hand.
		BufferedImage shown = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		BufferedImage expected = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		
		SwingUtilities.invokeAndWait(() -> {
			f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_MOVED, 0, 0, 700, 100, 0, false));
			f.paint(shown.getGraphics());
			// After the exit event the readout is expected to be gone, so adding the text by hand
			// must reproduce the hover painting.
			f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_EXITED, 0, 0, 700, 100, 0, false));
			Graphics g = expected.getGraphics();
			f.paint(g);
			//ramp column (700-8)*256/784
			g.setColor(Color.BLACK);
			// 692*256/784 = 177152/784, which truncates to column 225, whose grey is 225,225,225.
			g.drawString("225,225,225", 700, 100);
		});
		assertTrue(Arrays.equals(expected.getRGB(0, 0, 800, 600, null, 0, 800), shown.getRGB(0, 0, 800, 600, null, 0, 800)));
	}
	
	@Test
	void dragPicksNegativeAndPositiveColors() throws Exception {
		Controller c = new Controller();
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(200,100,50));
		// The left half of the 20x10 image is one colour and the right half another.
		g.fillRect(0, 0, 10, 10);
		g.setColor(new Color(30,60,90));
		g.fillRect(10, 0, 10, 10);
		c.window.setImage(img);
		// addColorPoint appends and selects a third point at index 2, which the drags then change.
		SwingUtilities.invokeAndWait(() -> c.toolframe.addColorPoint());
		settle();
		
		//shown 784x392 at (8,30): left colour up to x=400, right colour beyond
		drag(MouseEvent.BUTTON1, 100, 100, 150, 150);
		assertEquals("200,100,50 -> 116,116,116", c.toolframe.li_linesLM.get(2));
		// The corners are given in reverse order, and the right button sets the positive colour
		// from the right half.
		drag(MouseEvent.BUTTON3, 650, 150, 600, 100);
		assertEquals("200,100,50 -> 30,60,90", c.toolframe.li_linesLM.get(2));
		//positive colour already set: left button changes only the negative colour
		drag(MouseEvent.BUTTON1, 600, 100, 650, 150);
		assertEquals("30,60,90 -> 30,60,90", c.toolframe.li_linesLM.get(2));
		//a box below the image picks nothing
		drag(MouseEvent.BUTTON3, 100, 450, 150, 500);
		assertEquals("30,60,90 -> 30,60,90", c.toolframe.li_linesLM.get(2));
	}
	
	@Test
	void addSelectsNewPointAndRemoveDropsSelectedPoint() throws Exception {
		Controller c = new Controller();
		LinkedList<ColorPoint> points = points(c);
		//more points than the list box shows
		for (int i=0;i<6;i++) {
			SwingUtilities.invokeAndWait(() -> c.toolframe.addColorPoint());
			settle();
			assertEquals(points.size()-1, c.toolframe.getColorPointsList_selectedIndex());
		}
		ColorPoint last = points.getLast();
		
		// Deleting the selected last point leaves seven points, and the list model must shrink
		// with it.
		SwingUtilities.invokeAndWait(() -> c.toolframe.deleteSelectedColorPoint());
		assertEquals(7, points.size());
		assertFalse(points.contains(last));
		assertEquals(7, c.toolframe.li_linesLM.size());
		
		//the removed point was the selected one: Neg. Color has nothing to change and must not throw
		Field f = ToolFrame.class.getDeclaredField("b_setSelectionColor");
		f.setAccessible(true);
		JButton negColor = (JButton)f.get(c.toolframe);
		SwingUtilities.invokeAndWait(() -> negColor.doClick());
		assertEquals(7, points.size());
	}
	
	@Test
	void showProcessedAppliesFittedCurves() throws Exception {
		Controller c = startWithThirdPoint();
		// The reference correction is built from the same point list the controller uses.
		ColorCorrection cc = c.makeColorCorrection(points(c));
		BufferedImage source = c.window.img;
		
		c.enableColorCorrection();
		for (int x=0;x<256;x+=5) {
			assertEquals(cc.getProcessedColor(new Color(source.getRGB(x, 0))).getRGB(), c.window.correctedImage.getRGB(x, 0));
		}
		// The mid grey column must change, which shows the correction was applied rather than
		// copied.
		assertNotEquals(source.getRGB(128, 0), c.window.correctedImage.getRGB(128, 0));
		
		c.disableColorCorrection();
		// Turning the correction off discards the corrected image.
		assertNull(c.window.correctedImage);
	}
	
	@Test
	void overUnderExposureMarksDarkWhiteAndBrightBlack() throws Exception {
		Controller c = new Controller();
		ColorCorrection cc = c.makeColorCorrection(points(c));
		BufferedImage source = c.window.img;
		
		// Exposure marking is switched on before the correction, so the first corrected image
		// already carries the marks.
		c.enableOverUnderExposureDisplay();
		c.enableColorCorrection();
		BufferedImage shown = c.window.correctedImage;
		//identity curves: the ramp column is the average
		assertEquals(Color.WHITE.getRGB(), shown.getRGB(5, 0));
		assertEquals(cc.getProcessedColor(new Color(source.getRGB(6, 0))).getRGB(), shown.getRGB(6, 0));
		assertEquals(cc.getProcessedColor(new Color(source.getRGB(249, 0))).getRGB(), shown.getRGB(249, 0));
		assertEquals(Color.BLACK.getRGB(), shown.getRGB(250, 0));
	}
	
	@Test
	void loadImageResizesThroughImageMagick() throws Exception {
		Controller c = new Controller();
		File large = tmp.resolve("large.png").toFile();
		// A 1600x1200 image is larger than the window, so loading has to shrink it.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", large);
		File preview = new File("preview.jpg");
		// Deleting it first means its existence afterwards proves the load wrote it.
		preview.delete();
		c.enableColorCorrection();
		
		c.loadAsCalibrationimage(large.getPath());
		assertTrue(preview.exists());
		// The loaded image is scaled to the window's width and must fit its height.
		assertEquals(c.window.getWindowWidth(), c.window.img.getWidth());
		assertTrue(c.window.img.getHeight() <= c.window.getWindowHeight());
		//show processed stays on: the new image is the one processed
		assertEquals(c.window.img.getWidth(), c.window.correctedImage.getWidth());
	}
	
	@Test
	void configRestoresFolderAtNextStart() throws Exception {
		Controller c = new Controller();
		// The project's root is used as the folder because it exists wherever the test runs.
		File folder = new File("").getAbsoluteFile();
		c.toolframe.setLastFileDirectory(folder);
		c.saveConfig();
		
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// stderr is captured only during the second start and restored in finally, even if the
		// constructor throws.
		System.setErr(new PrintStream(err, true));
		Controller next;
		try {
			next = new Controller();
		}
		finally {
			System.setErr(stderr);
		}
		assertEquals(folder, next.toolframe.getLastFileDirectory());
		// A load failure would show as this message, so its absence shows the config was read.
		assertFalse(err.toString().contains("Couldnt load config file"), err.toString());
	}
	
	@Test
	void exportedScriptWritesCorrectedImagesToOut() throws Exception {
		Controller c = startWithThirdPoint();
		ColorCorrection cc = c.makeColorCorrection(points(c));
		Color[] colors = {new Color(100,100,100), new Color(200,50,120)};
		//scan names with a space, as cameras and scanners write them
		for (int i=0;i<colors.length;i++) {
			BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, 4, 4);
			// This writes "scan 0.png" and "scan 1.png", each filled with one colour.
			ImageIO.write(img, "png", tmp.resolve("scan "+i+".png").toFile());
		}
		File script = tmp.resolve("alvifen.sh").toFile();
		
		// The curves are exported with 2 decimals, and the script must come out executable.
		c.exportCurve(script.getPath(), 2);
		assertTrue(script.canExecute());
		// sh runs the script with tmp as working directory, inherits the output so tool errors
		// stay visible, and must exit with 0.
		Process p = new ProcessBuilder("sh", script.getPath()).directory(tmp.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor());
		
		for (int i=0;i<colors.length;i++) {
			Color expected = cc.getProcessedColor(colors[i]);
			// The script writes each result under out/ with the input's name, and one pixel is
			// enough because each image is a single colour.
			Color written = new Color(ImageIO.read(tmp.resolve("out/scan "+i+".png").toFile()).getRGB(1, 1));
			//coefficients rounded to 2 decimals cost a few levels
			assertEquals(expected.getRed(), written.getRed(), 4);
			assertEquals(expected.getGreen(), written.getGreen(), 4);
			assertEquals(expected.getBlue(), written.getBlue(), 4);
		}
	}
}
