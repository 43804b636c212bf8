package alvifen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * Wraps a JFrame that draws the image scaled to fit, fills a selection rectangle with its average
 * color, and prints the RGB value under the mouse.
 */
public class Window {

	private JFrame frame;
	Graphics g;
	Dimension d;
	int w;
	int h;//window size	
	int xv;	
	/**
	 * Offset of the image from the frame origin. Painting happens on the JFrame itself, so
	 * coordinates include the border and title bar.
	 */
	int yv;//video offset	
	private int imgwidth;			//the current displayed image width and height
	private int imgheight;
	Point mousePos;
	Point selectionRectA;
	Point selectionRectB;

	BufferedImage img = null;
	BufferedImage correctedImage = null;

	/* variable used to determine if the background color needs to be redrawn
	 * if the Window is resized or a new background with new dimensions is needed
	 */
	boolean redraw=false;
	
	/* variable used to determine if over and underflowing pixels should be shown
	 */
	boolean showOverUnderexposed=false;
	
	/**
	 * Class used to override the paint function of the JFrame Class
	 */
	class Graphicswindow extends JFrame {

		private static final long serialVersionUID = -9056525497877502492L;

		/** Paint the Graphics Window with its background, screen image, selection Rectangle and Color and Mouse Position.
		 *  paint calls updated by call of repaint() 
		 * @param g gets the instance for the specific Image Window to redraw
		 */
		public void paint(Graphics g) {
			Dimension d = this.getSize();
			
			int w = d.width;
			int h = d.height;
			
			//draw background pattern, also if the window has been resized
			
			if(redraw || w != Window.this.w || h != Window.this.h){
				Color bgcA = new Color(0x6f,0x6f,0x6f);
				Color bgcB = new Color(0x8f,0x8f,0x8f);
				int _incr = 1;
				for(int l=0,i=0;i<h;i+=_incr,l++){
					//background pattern
					if(l%2==0){
						g.setColor(bgcA);					
					}else{
						g.setColor(bgcB);
					}
					g.fillRect(0,i,w,_incr);
				}
			}
			redraw=false;
			Window.this.w = w;
			Window.this.h = h;
			
			//paint image
			if(img != null){
				// determine imagesize to get a linear image without deformations
				imgwidth = w-xv-8;
				double imagewidthrate = (1.0*imgwidth)/img.getWidth(this);
				// getAverageRectColor maps window points to pixels using these sizes from the last
				// paint.
				imgheight = (int)(img.getHeight(this)*imagewidthrate);
				if(imgheight > h-yv-8){					 
					imgheight = h-yv-8;
					double imageheightrate = (1.0*imgheight)/img.getHeight(this);
					imgwidth = (int)(img.getWidth(this)*imageheightrate);
				}
				if(correctedImage == null){
					// draw the uncorrecte image
					g.drawImage(img,xv,yv,imgwidth,imgheight, this);
				}else{	
					// draw the corrected image
					g.drawImage(correctedImage,xv,yv,imgwidth,imgheight, this);
				}
			}

			//paint selectionRect
			if(selectionRectA != null && selectionRectB != null){
				// The fill color is always averaged from the uncorrected image.
				Color mpcoloravg = getAverageRectColor(selectionRectA,selectionRectB);
				g.setColor( mpcoloravg );
				int _selectionW = (int)(selectionRectA.getX()-selectionRectB.getX());
				if(_selectionW<0){
					_selectionW *= -1;
				}
				int _selectionH = (int)(selectionRectA.getY()-selectionRectB.getY());
				if(_selectionH<0){
					_selectionH *= -1;
				}
				g.fillRect((int)selectionRectA.getX(), (int)selectionRectA.getY(), _selectionW, _selectionH);
			}

			//paint mouse rpos
			if(mousePos != null){
				g.setColor(Color.BLACK);
				Color mpcolor;
				if(correctedImage != null){
					// The same point passed twice averages a single pixel, taken from the
					// corrected image when one exists.
					mpcolor = getAverageRectColor(mousePos,mousePos,correctedImage);
				}else{
					mpcolor = getAverageRectColor(mousePos,mousePos);
				}
				if(mpcolor != null){
					String output = String.valueOf(mpcolor.getRed())+","+String.valueOf(mpcolor.getGreen())+","+String.valueOf(mpcolor.getBlue());
					g.drawString(output, (int)mousePos.getX(), (int)mousePos.getY());
				}
			}

		}

	}

	/** Constructor that creates a new Graphics Window for viewing and interarting with a picture
	 * @param psetx x pos of window
	 * @param psety y pos of the window
	 * @param psetw width of the window
	 * @param pseth height of the window
	 * @param ptitle title of the window showing in the windows title bar
	 * @param pmouseListener listener for combined mouse actions
	 */
	public Window(int psetx, int psety, int psetw, int pseth, String ptitle,MouseListener pmouseListener) {		
		frame = new Graphicswindow();		
		createFrame(psetx, psety, psetw, pseth, ptitle);
		frame.addMouseListener(pmouseListener);
		// pmouseListener must also implement MouseMotionListener, or this cast throws a
		// ClassCastException.
		frame.addMouseMotionListener((MouseMotionListener)pmouseListener);
	}

	/**
	 * Create a new window 
	 * @param x x pos of window
	 * @param y y pos of the window
	 * @param sx width of the window
	 * @param sy height of the window
	 * @param ptitle title of the window showing in the windows title bar
	 */
	public void createFrame(int x, int y, int sx, int sy, String ptitle) {
		frame.setTitle(ptitle);
		frame.setBounds(x, y, sx, sy);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		g = frame.getGraphics();
		d = frame.getSize();
		w = d.width;
		h = d.height;
		xv = 8;
		yv = 30;

		frame.setVisible(true);
	}

	/** Set the Image that should be shown and repaint window
	 * @param pimg The image that should be shown
	 */
	public void setImage(BufferedImage pimg){
		img = pimg;
		redraw=true;
		frame.repaint();
	}

	/** get current Image
	 * @return The current image that shall be shown
	 */
	public Image getImage(){
		return img;
	}

	/** sets a color correction for the image and repaint window
	 * @param pcc color correction that shall be applied to image
	 */
	public void applyColorCorrection(ColorCorrection pcc){
		if(pcc == null){
			correctedImage = null;
		}else{
			// The corrected image is computed once, with the current exposure flag and image.
			// Changing either later has no effect until this method is called again.
			correctedImage = pcc.processImage(img,showOverUnderexposed);
		}
		redraw=true;
		frame.repaint();		
	}

	/** Get the average color in a defined rectangle on the image
	 * @param pa Point of the selection rectangle color avarage
	 * @param pb Point of the selection rectangle color avarage
	 * @return gives the avarage color
	 */
	public Color getAverageRectColor(Point pa, Point pb) { 
		return getAverageRectColor(pa,pb,img);
	}

	/** Get the average color in a defined rectangle on the image
	 * @param pa Point of the selection rectangle color avarage
	 * @param pb Point of the selection rectangle color avarage
	 * @return gives the avarage color
	 */
	public Color getAverageRectColor(Point pa, Point pb,BufferedImage _image) {
		// Copies the points and normalizes them so that a is the top-left corner and b the
		// bottom-right.
		Point a = new Point(pa);
		Point b = new Point(pb);		 
		if(pb.getX() < pa.getX()){
			b.setLocation(pa.getX(),b.getY());
			a.setLocation(pb.getX(),a.getY());
		}
		if(pb.getY() < pa.getY()){
			b.setLocation(b.getX(),pa.getY());
			a.setLocation(a.getX(),pb.getY());
		}
		if(_image == null){
			return null;
		}
		int xpos = (int)a.getX()-xv;
		int ypos = (int)a.getY()-yv;
		//scaling
		double widthscale = (_image.getWidth()*1.0/imgwidth);
		double heightscale = (_image.getHeight()*1.0/imgheight);
		int scaledxpos = (int)(xpos*widthscale);
		int scaledypos = (int)(ypos*heightscale);
		// Only the upper bounds are checked here. Negative coordinates are skipped pixel by pixel
		// in the loop.
		if(scaledxpos < _image.getWidth() && scaledypos < _image.getHeight()){
			int xpos2 = (int)b.getX()-xv;
			int ypos2 = (int)b.getY()-yv;
			//scaling
			int scaledxpos2 = (int)(xpos2*widthscale);
			int scaledypos2 = (int)(ypos2*heightscale);
			if(scaledxpos2 < _image.getWidth() && scaledypos2 < _image.getHeight()){
				double sumR=0;
				double sumG=0;
				double sumB=0;
				int pixelcount=0;
				for(int xx=scaledxpos;xx<=scaledxpos2; xx++){
					for(int yy=scaledypos;yy<=scaledypos2; yy++){
						if(xx>=0 && yy>=0){
							pixelcount++;
							Color c = getColor(_image,xx,yy);
							sumR+=c.getRed();
							sumG+=c.getGreen();
							sumB+=c.getBlue();
						}
					}
				}
				return new Color((int)(sumR/pixelcount),(int)(sumG/pixelcount),(int)(sumB/pixelcount));
			}
		}
		return null;
	}

	/** Access to the BufferedImage pixel colors 
	 * @param pimg the source image to get read color from
	 * @param x the x position of the pixel
	 * @param y the y position of the pixel
	 * @return the color at position x,y in pimg
	 */
	public Color getColor(BufferedImage pimg, int x, int y){
		// getRGB returns a default sRGB ARGB value. Color(int) drops the alpha.
		return new Color(pimg.getRGB(x,y));
	}

	/** Set the current mouse position to show the position and corresponding color
	 * @param mp mouse coordinates
	 */
	public void setMousePos(Point mp){
		mousePos = mp;
		// Forces the stripes to be drawn again so the previous position's RGB text is wiped.
		redraw=true;
		frame.repaint();
	}

	/** Set a selection rectangle a small rectangle, corresponding to the mouse released event
	 * @param pa pole of a two pole rectangle point
	 * @param pb the inverse pole to the rectangle 
	 */
	public void setSelectionRect(Point pa, Point pb){
		// Null points are kept as they are, which clears the rectangle. Points are copied and
		// normalized only when both are present.
		Point a = pa;
		Point b = pb;
		if(pa != null && pb != null){
			a = new Point(pa);
			b = new Point(pb);		 
			if(pb.getX() < pa.getX()){
				b.setLocation(pa.getX(),b.getY());
				a.setLocation(pb.getX(),a.getY());
			}
			if(pb.getY() < pa.getY()){
				b.setLocation(b.getX(),pa.getY());
				a.setLocation(a.getX(),pb.getY());
			}
		}
		selectionRectA = a;
		selectionRectB = b;
		redraw=true;
		frame.repaint();
	}

	
	/**
	 * shows over- and underexposed areas.
	 * @param s
	 */
	public void setOverUnderExposureDisplay(boolean s){
		showOverUnderexposed=s;
		redraw=true;
		frame.repaint();		
	}
	
	/** Pause the current process for a number of ms
	 * @param ms milliseconds to pause the running process
	 */
	public void wait(int ms) {
		// This overloads Object.wait(long) rather than overriding it, and an int argument selects
		// it. An interrupt is swallowed.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {

		}
	}
	
	/**
	 * @return the current frames width
	 */
	public int getWindowWidth(){
		return frame.getWidth();
	}
	/**
	 * @return the current frames height
	 */
	public int getWindowHeight(){
		return frame.getHeight();
	}
}
