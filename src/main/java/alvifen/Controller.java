/*
 * Runs the calibration tool: it holds the list of color points, builds ColorCorrection curves from
 * them and drives the preview window and the tool frame. A mouse drag in the preview picks an
 * average color. The left button stores it in the selected point as the measured color and the
 * right button as the target. The same point list feeds both the preview correction and the script
 * export, which joins a pre file, an ImageMagick command and a post file. Settings are read from
 * and written to config.cfg.
 */
package alvifen;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;

public class Controller {

	ColorCorrection cc;
	Window window;
	ToolFrame toolframe;
	
	/**
	 * Button number of the press in progress, reset to 0 on release.
	 */
	int mouseDown = 0;
	/**
	 * Press event of the current drag; its position is one corner of the pick rectangle.
	 */
	MouseEvent mouseEvent;
	MouseEvent lastmouseEvent;
	
	/**
	 * Passed to the tool frame, whose selected list index is used as an index into this list on
	 * mouse release.
	 */
	private LinkedList<ColorPoint> colorPoints;
	
	/**
	 * Prefixed directly to the name convert, so a non-empty value needs a trailing path separator;
	 * when empty, the plain name is looked up on the system path.
	 */
	String IMAGEMAGICK_DIR;
	

	
		
	
	public static void main(String args[]) {
		@SuppressWarnings("unused")
		Controller c = new Controller();		
	}	
	
	public Controller() {
		IMAGEMAGICK_DIR = "";
		colorPoints = new LinkedList<ColorPoint>();
		// Both default points are defined and map black to black and white to white, so their fit
		// is the line x0=0, x1=1 and the correction starts as identity.
		colorPoints.add(new ColorPoint(new Color(0,0,0),new Color(0,0,0)));
		colorPoints.add(new ColorPoint(new Color(255,255,255),new Color(255,255,255)));
		
		// myMouseListener is already set here because field initializers run before the
		// constructor body.
		window = new Window(260,200,800,600,"Preview",myMouseListener);
		toolframe = new ToolFrame(5,200,250,430,"Tools", this, colorPoints);
		
		// Must come after the tool frame is created, since a loaddir setting is handed to the tool
		// frame.
		loadConfig();
		
		//load initial image
		loadAsCalibrationimage("grauverlauf_filmtest.png",false);
	}
	
	private MyMouseListener myMouseListener = new MyMouseListener();
	
	
	public class MyMouseListener implements MouseListener,MouseMotionListener {
		
		

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
			window.setMousePos(null);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			//On press, store the MouseEvent
			mouseDown = e.getButton();
			mouseEvent = e;
			
			
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			mouseDown = 0;
			lastmouseEvent = e;
			window.setSelectionRect(null, null);
			
			
			// The rectangle runs from the press point to the release point; a click without
			// dragging gives a single point.
			Point a = new Point(mouseEvent.getX(),mouseEvent.getY());
			Point b = new Point(lastmouseEvent.getX(),lastmouseEvent.getY());
			Color avgcolor = window.getAverageRectColor(a, b);
			
			// Checks the tool frame's index against the list size, so a negative or stale index
			// never reaches get().
			if (toolframe.getColorPointsList_selectedIndex()>=0 && toolframe.getColorPointsList_selectedIndex() < colorPoints.size())
			{
				//currently selected ColorPoint
				ColorPoint ccp = colorPoints.get(toolframe.getColorPointsList_selectedIndex());
				
				if (avgcolor != null) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					//send avgcolor to selected Colorpoint as selectedColor
					ccp.setSelectedColor(avgcolor);
					
					
					// A newly measured point with no target gets a neutral gray guess from the
					// curve of the other defined points; the point itself is left out because it
					// has no corrected color yet. Example: if the curve maps the pick to
					// (120,100,80), v = (120+100+80)/3 = 100 and the target becomes (100,100,100);
					// integer division truncates.
					if (ccp.getCorrectedColor()==null && numberOfDefinedColorPoints(colorPoints)>=2) {
						//try to set correctedColor to neutral gray
						ColorCorrection _cc = makeColorCorrection(colorPoints);
						
						Color pixelColorProcessed = _cc.getProcessedColor(avgcolor);
						
						int v = (pixelColorProcessed.getRed()+pixelColorProcessed.getGreen()+pixelColorProcessed.getBlue())/3;
						
						System.out.println("avgcolor:"+avgcolor.getRed());
						System.out.println("pixelColorProcessed:"+pixelColorProcessed.getRed());
						System.out.println("v:"+v);
						
						
						
						ccp.setCorrectedColor(new Color(v,v,v));
					}
					
					 
				}
				else if (e.getButton() == MouseEvent.BUTTON3) {
					//send avgcolor to selected Colorpoint as correctedColor
					ccp.setCorrectedColor(avgcolor);
					
				}
				}
				else {
					System.err.println("No color has been picked");
				}
			}
			else {
				System.err.println("No item was selected");
			}
			
			
			
			//PASS INFORMATION TO TOOLFRAME
			toolframe.updateColorPointsList();
			
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			//When dragging, that should draw the box in the screen
			
			window.setSelectionRect(mouseEvent.getPoint(), e.getPoint());
			
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			window.setMousePos(e.getPoint());
			
		}
		
	}
	
	public void enableColorCorrection() {
		// Builds a fresh correction from the current points on each call, so point edits show
		// after enabling again.
		window.applyColorCorrection(makeColorCorrection(colorPoints));
		System.out.println("CC enabled");
	}
	
	public void disableColorCorrection() {
		window.applyColorCorrection(null);
		System.out.println("CC disabled");
	}
	
	public void enableOverUnderExposureDisplay() {
		window.setOverUnderExposureDisplay(true);
		System.out.println("Over/Underexposure display enabled");
	}
	public void disableOverUnderExposureDisplay() {
		window.setOverUnderExposureDisplay(false);
		System.out.println("Over/Underexposure display disabled");
	}
	
	
	/**
	 * Packs only defined points into six parallel arrays scaled to 0..1: corrected colors become
	 * targets (upper case) and selected colors become measured values (lower case). The number of
	 * defined points sets the matrix size, and the polynomial degree is one less. Two defined
	 * points with the same measured value in a channel give identical matrix rows.
	 */
	public ColorCorrection makeColorCorrection(LinkedList<ColorPoint> pcp) {
		int nodcp = numberOfDefinedColorPoints(pcp);
		
		double[] R = new double[nodcp];
		double[] r = new double[nodcp];
				
		double[] G = new double[nodcp];
		double[] g =  new double[nodcp];
				
		double[] B = new double[nodcp];
		double[] b = new double[nodcp];
		
		//index into the arrays, counts only defined ColorPoints
		int j = 0;
		for (int i=0;i<pcp.size();i++)
		{
			ColorPoint _cp = pcp.get(i);
			if (_cp.isDefined()) {
				//reference RGB values
				R[j] = (double)_cp.getCorrectedColor().getRed()/255;
				G[j] = (double)_cp.getCorrectedColor().getGreen()/255;
				B[j] = (double)_cp.getCorrectedColor().getBlue()/255;
				
				//measured RGB values
				r[j] = (double)_cp.getSelectedColor().getRed()/255;
				g[j] = (double)_cp.getSelectedColor().getGreen()/255;
				b[j] = (double)_cp.getSelectedColor().getBlue()/255;
				// j advances only for defined points, so skipped entries leave no gaps in the
				// arrays.
				j++;
			}
		}
		
		
		return new ColorCorrection(R,r,G,g,B,b);
	}
	public int numberOfDefinedColorPoints(LinkedList<ColorPoint> pcp) {
		int count = 0;
		for (int i=0;i<pcp.size();i++)
		{
			if (pcp.get(i).isDefined()) count++;
		}
		return count;
	}
	
	/**
	 * Returns null when the file cannot be read; any exception is swallowed, so callers test for
	 * null.
	 */
	public BufferedImage loadImage(String pfilename) {
		BufferedImage img = null;
		try {
			img = ImageIO.read(new File(pfilename));
		}
		catch (Exception e) {
		}
		return img;
	}
	
	public void loadAsCalibrationimage(String pfilename)
	{
		loadAsCalibrationimage(pfilename,true);
	}
	public void loadAsCalibrationimage(String pfilename,boolean resize)
	{
		// With resize set, ImageMagick's convert scales the file to the preview window size into
		// preview.jpg, and that file is loaded instead. The constructor passes false so its start
		// image loads unscaled.
		if (resize) {
			//make resized image with imagemagick
			String newpfilename = "preview.jpg";
			
			new File(newpfilename).delete();	//a failed resize must not load the last preview again
			String[] imagemagick_preview = {IMAGEMAGICK_DIR + "convert",pfilename,"-resize",window.getWindowWidth()+"x"+window.getWindowHeight(),"-filter","Gaussian",newpfilename};
			System.out.println("Resizing: "+Arrays.toString(imagemagick_preview));
			
			ProcessBuilder pb = new ProcessBuilder(imagemagick_preview);
			pb.redirectErrorStream(true);
			
			Process p;
			try {
				p = pb.start();
				// The merged output is read to its end before waitFor, so the child process cannot
				// stall on a full pipe; the exit code is only printed.
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
				String line = null;
				while ( (line = br.readLine()) != null) System.out.println(line);
				br.close();
				System.out.println(p.waitFor());
				
			}
			catch (Exception e) {
				System.err.println("Exception");
				System.err.println(e.getMessage());
			}
			
			//load the resized image
			pfilename = newpfilename;
		}
		
		// If convert failed, preview.jpg is absent and this is null, so the previous image stays
		// in the window.
		BufferedImage calibrationImage = loadImage(pfilename);
		if (calibrationImage == null) {
			System.err.println("Couldnt load image "+pfilename);
			return;
		}
		
		window.setImage(calibrationImage);
		//the processed view shows the new image processed
		if (window.correctedImage != null) enableColorCorrection();
	}
	
	/**
	 * Writes the lines of the OS-specific pre file, then the -fx command from the current points'
	 * curves, then the lines of the post file. Any OS other than Windows uses the .sh files.
	 */
	public void exportCurve(String pfile,int pdecimals) {
		ColorCorrection cc = makeColorCorrection(colorPoints);
		
		//get imagemagick fx command
		String imcmd = cc.getIMfx(pdecimals);
		
		//write file
		System.out.println("Writing batch file to "+pfile);
		System.out.println(imcmd);
		
		//choose prefix file
		String preFile="pre.sh";
		String postFile="post.sh";
		
		if(System.getProperty("os.name").startsWith("Windows")) {
			System.out.println("Detected Windows");
			preFile="pre.cmd";
			postFile="post.cmd";
		}
		else if(System.getProperty("os.name").startsWith("Linux")) {
			System.out.println("Detected Linux");
			preFile="pre.sh";
			postFile="post.sh";
		}
		else {
			System.out.println("!! OS not supported?");
			
		}
		System.out.println("->Using "+preFile+" and "+postFile);
		
		try {
			//open file for writing
			File outputScriptfile = new File(pfile);
			// Opening the writer creates or truncates pfile before the pre and post files are
			// read.
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputScriptfile));
			
			String currentLine = "";
			
			//read prefile and copy
			BufferedReader br = new BufferedReader(new FileReader(new File(preFile)));
			while ((currentLine = br.readLine()) != null) {
				bw.write(currentLine);
				bw.newLine();
			}
			//write imagemagick call
			bw.write(imcmd);
			bw.newLine();
			//close
			br.close();
			
			//read postfile and copy
			br = new BufferedReader(new FileReader(new File(postFile)));
			while ((currentLine = br.readLine()) != null) {
				bw.write(currentLine);
				bw.newLine();
			}
			
			//close output file
			bw.flush();
			bw.close();
			br.close();
			
			//On Linux, also set +x on outputfile.
			if(System.getProperty("os.name").startsWith("Linux")) {
				// Sets the execute bit for the owner only; the result and canExecute are only
				// reported, never retried.
				boolean osf_executable = outputScriptfile.setExecutable(true,true);
				if (osf_executable) {
					if (outputScriptfile.canExecute()) {
						System.out.println("File is now executable");
					}
					else {
						System.err.println("!! Output file "+pfile+" was set executable, but is not executable!");
					}
				}
				else {
					System.err.println("!! Output file "+pfile+" wasnt set executable!");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.err.println("!! Couldnt write file "+pfile);
			System.err.println("Check if files pre.cmd and post.cmd (.sh for Linux) exist!");
		}
		
	}
	
	
	public void loadConfig() {
		System.out.println("loading config:");
		String currentLine = "";
		try {
			//read config file
			BufferedReader br = new BufferedReader(new FileReader(new File("config.cfg")));
			
			while ((currentLine = br.readLine()) != null) {
				
				  // Settings are key::value lines. The limit of -1 keeps a trailing empty field,
				  // so imagemagick:: sets an empty directory. Lines without :: are skipped, text
				  // after a second :: is ignored and unknown keys do nothing.
				  String linesplit[] = currentLine.split("::", -1);
				  if (linesplit.length < 2) continue;	//blank line or no setting
				  System.out.println (linesplit[0]+" -> "+linesplit[1]);
				  if (linesplit[0].equals("loaddir")) {
					  toolframe.setLastFileDirectory(new File(linesplit[1]));
				  }
				  else if  (linesplit[0].equals("imagemagick")) {
					  IMAGEMAGICK_DIR =linesplit[1];
				  }
					
			}
			
			br.close();
		}
		catch (Exception e) {
			// A failure keeps the settings read so far; with no file at all, IMAGEMAGICK_DIR stays
			// empty.
			System.err.println("Couldnt load config file 'config.cfg'");
		}
	}
	
	public void saveConfig() {
		try {
			//open file for writing
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File("config.cfg")));
			
			// Uses the key::value format that loadConfig reads; the second line gets no trailing
			// newline.
			bw.write("loaddir::"+toolframe.getLastFileDirectory().getAbsolutePath());
			bw.newLine();
			bw.write("imagemagick::"+IMAGEMAGICK_DIR);
			
			bw.flush();
			
			bw.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.err.println("Couldnt save config file 'config.cfg'");
		}
	}
	
	
	
	public void test() {
		double[] R = new double[3];
		R[0]=0;
		R[1]=.5;
		R[2]=1;
		
		double[] r = new double[3];
		r[0]=0.761;
		r[1]=0.490;
		r[2]=0.373;
		
		cc.calculateCurves();
	}
}
