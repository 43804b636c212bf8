package alvifen;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing control window that edits the shared ColorPoint list in place and forwards display, load
 * and export requests to the Controller.
 */
public class ToolFrame {

	Controller ref_controller;
	private JFrame window;
	private Container contentPane;
	private File global_lastfiledirectory;
	
	
	//Color Points List
	private int colorPointsList_selectedIndex;
	/**
	 * The caller's list is shared. Add and remove change it directly, so the Controller sees the
	 * edits.
	 */
	private LinkedList<ColorPoint> ref_colorPoints;
	private ButtonListener buttonListener;
	
	//buttons
	private JButton b_loadImage;
	private JButton b_addColorPoint;
	private JButton b_removeColorPoint;
	private JButton b_setSelectionColor;
	private JButton b_setCorrectionColor;
	private JButton b_export;
	
	//list
	private JList<String> li_lines;
	DefaultListModel<String> li_linesLM;
	
	//checkboxes
	private JCheckBox cb_showProcessed;
	private JCheckBox cb_showOverUnderExposure;
		
	
	//Export Decimal FormattedTextField
	private JLabel l_exportDecimal;
	private JFormattedTextField tf_exportDecimal;

	/**
	 * ToolFrame Constructor that setups the whole GUI
	 * @param psetx
	 * @param psety
	 * @param psetw
	 * @param pseth
	 * @param ptitle
	 * @param pcontroller
	 * @param pcolorPoints
	 */
	public ToolFrame(int psetx, int psety, int psetw, int pseth, String ptitle, Controller pcontroller,LinkedList<ColorPoint> pcolorPoints) {
		
		//Setup Window
		this.ref_controller = pcontroller;
		window = new JFrame(ptitle);			//create window
		window.setBounds(psetx, psety, psetw, pseth);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		contentPane = window.getContentPane();
		// With a null layout every component must get explicit bounds through setBounds, or it has
		// zero size and does not show.
		contentPane.setLayout(null);

		// /////////////////////////////////////////////////////////////////
		// /////////////////////////////////////////////////////////////////

		//Setup Points Menu
		
		ref_colorPoints = pcolorPoints;

		//Listeners
		buttonListener = new ButtonListener();
		
		//b_addColorPoint
		b_addColorPoint = new JButton("Add");
		b_addColorPoint.setBounds(10, 10, 100, 20);
		b_addColorPoint.addActionListener(buttonListener);			
		contentPane.add(b_addColorPoint);
						
		//b_removeColorPoint
		b_removeColorPoint = new JButton("Remove");
		b_removeColorPoint.setBounds(10, 35, 100, 20);
		b_removeColorPoint.addActionListener(buttonListener);			
		contentPane.add(b_removeColorPoint);
				
		li_linesLM = new DefaultListModel<String>();
		li_lines = new JList<String>(li_linesLM);
		li_lines.setBounds(10, 60, 180, 100);
		li_lines.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		li_lines.setLayoutOrientation(JList.VERTICAL);
		li_lines.setSize(120,150);				
		contentPane.add(li_lines);
		
		ListSelectionModel li_linesSM = li_lines.getSelectionModel();
		// Listens on the selection model, so the listener also fires for selections made in code.
		li_linesSM.addListSelectionListener(new colorPointsListSelectionListener());
		JScrollPane li_lines_listScroller = new JScrollPane(li_lines);
		li_lines_listScroller.setBounds(20,60,170,100);
		contentPane.add(li_lines_listScroller);
		
		//b_setSelectionColor
		b_setSelectionColor = new JButton("Neg. Color");
		b_setSelectionColor.setBounds(5, 170, 110, 20);
		b_setSelectionColor.addActionListener(buttonListener);			
		contentPane.add(b_setSelectionColor);
		
		//b_setCorrectionColor
		b_setCorrectionColor = new JButton("Pos. Color");
		b_setCorrectionColor.setBounds(120, 170, 110, 20);
		b_setCorrectionColor.addActionListener(buttonListener);			
		contentPane.add(b_setCorrectionColor);
		
		//Load Image Button
		b_loadImage = new JButton("Load Image");
		b_loadImage.setBounds(10,250, 200, 20);
		b_loadImage.addActionListener(buttonListener);			
		contentPane.add(b_loadImage);
		
		//checkbox show processed
		cb_showProcessed = new JCheckBox("show processed");  
		cb_showProcessed.setBounds(10,270, 150, 25);  
		contentPane.add(cb_showProcessed);
		cb_showProcessed.setSelected(false);
		cb_showProcessed.addItemListener(new ItemListener(){			
			public void itemStateChanged(ItemEvent e) {
				System.out.println("cb_showProcessed="+cb_showProcessed.isSelected());
				if(cb_showProcessed.isSelected()){
					ref_controller.enableColorCorrection();
				}else{
					ref_controller.disableColorCorrection();
				}
			}
		});
	
		//checkbox show overunderexposure
		cb_showOverUnderExposure = new JCheckBox("show over/underexposure");  
		cb_showOverUnderExposure.setBounds(10,300, 300, 25);  
		contentPane.add(cb_showOverUnderExposure);		
		cb_showOverUnderExposure.setSelected(false);
		cb_showOverUnderExposure.addItemListener(new ItemListener(){			
			public void itemStateChanged(ItemEvent e) {
				System.out.println("cb_showOverUnderExposure="+cb_showOverUnderExposure.isSelected());
								
				if(cb_showOverUnderExposure.isSelected()){
					// Window reads the exposure flag only when a correction is applied, so the
					// correction state is applied again below to make the flag visible.
					ref_controller.enableOverUnderExposureDisplay();
				}else{
					ref_controller.disableOverUnderExposureDisplay();
				}
				
				//reapply the current processing state to refresh the display
				if(cb_showProcessed.isSelected()){
					ref_controller.enableColorCorrection();
				}else{
					ref_controller.disableColorCorrection();
				}
			}
		});
		
		//Export Decimal Setting
		l_exportDecimal = new JLabel("decimals:");  
		l_exportDecimal.setBounds(30,325, 80, 25);
		contentPane.add(l_exportDecimal);  
		
		// The field displays in the locale number format, but its text is read back with
		// Integer.parseInt in getExportDecimal.
		NumberFormat format = NumberFormat.getNumberInstance();
		tf_exportDecimal = new JFormattedTextField(format);
	    // Default export precision of 2 decimals.
	    tf_exportDecimal.setValue(2);
		tf_exportDecimal.setColumns(3);
	    tf_exportDecimal.setBounds(100,325,50,25);
	    contentPane.add(tf_exportDecimal);
	    
		b_export = new JButton("Export");
		b_export.setBounds(100,350, 100, 20);
		b_export.addActionListener(buttonListener);			
		contentPane.add(b_export);
		
		//update Color Points List
		updateColorPointsList();
		
		window.setVisible(true);
	}

	/////////////////////////////////////////////////////////////////
	//Listeners
	/////////////////////////////////////////////////////////////////
	
	/**
	 * Implements the Listener for all Buttons related to this Frame
	 */
	private class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
				
			//load calibration image
			if (event.getSource() == b_loadImage) {
				System.out.println("b_loadImage");
				String filename = chooseFile(true);
				System.out.println("Selected:"+filename);
				if(filename != ""){
					//load and show calibration image
					ref_controller.loadAsCalibrationimage(filename);
				}
			}
			if (event.getSource() == b_addColorPoint) {
				System.out.println("b_addColorPoint");
				addColorPoint();
			}
			if (event.getSource() == b_removeColorPoint) {
				System.out.println("b_removeColorPoint");
				deleteSelectedColorPoint();
			}
			if (event.getSource() == b_setSelectionColor || event.getSource() == b_setCorrectionColor) {
				System.out.println("b_setSelectionColor");	
				// The index starts at 0 and is not cleared by a removal, so it can point past the
				// end, for example on an empty list or after the last row was removed.
				if (colorPointsList_selectedIndex >= ref_colorPoints.size()) {
					System.err.println("No item was selected");
					return;
				}
				ColorPoint _currentColorPoint = ref_colorPoints.get(colorPointsList_selectedIndex);
				
				Color _color;
				if(event.getSource() == b_setSelectionColor){
					// showDialog returns null on cancel. The dialog starts from the point's
					// current color.
					_color =  JColorChooser.showDialog(null,"Color Chooser",_currentColorPoint.getSelectedColor());
				}else{
					_color =  JColorChooser.showDialog(null,"Color Chooser",_currentColorPoint.getCorrectedColor());
				}
				if(_color != null){
					if(event.getSource() == b_setSelectionColor){
						_currentColorPoint.setSelectedColor(_color);
					}else{
						_currentColorPoint.setCorrectedColor(_color);
					}				
					updateColorPointsList();
				}else{
					System.out.println("no color selected");
				}		
			}
			if (event.getSource() == b_export) {
				System.out.println("b_export");	
				int _decimals = getExportDecimal();
				// Accepted range is 0 to 10. The -1 that getExportDecimal returns on bad input
				// fails this check.
				if(_decimals>=0 && _decimals<=10){					
					String _filename = chooseFile(false);
					// chooseFile returns "" on cancel, and any path shorter than 3 characters is
					// also treated as a cancel.
					if(_filename.length()>=3){
						ref_controller.exportCurve(_filename,_decimals);
					}else{
						System.out.println("Cancelled");
					}
					
				}else{
					System.err.println("Decimals has to be a number from 0 to 10!");
				}
				
			}
		}

	}

	/** 
	 * This listener is called if the user selects a item in the colorPoints list. 
	 *
	 */
	private class colorPointsListSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		
			if (lsm.isSelectionEmpty()) {
				System.out.println("selection empty");	
			} else {
				int minIndex = lsm.getMinSelectionIndex();
				int maxIndex = lsm.getMaxSelectionIndex();
				System.out.println("Selection min="+minIndex+" max="+maxIndex);

				// Only the top row of the interval is kept, so the color buttons and Remove act on
				// that row alone. An empty selection leaves the previous index unchanged.
				colorPointsList_selectedIndex = minIndex;

			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//Public Functions
	///////////////////////////////////////////////////////////////////////////

	/** 
	 * updates the applicationwide list of all colors to correct
	 */
	public void updateColorPointsList(){
		li_linesLM.clear();
		for(int i=0;i<ref_colorPoints.size();i++){    		
			ColorPoint cp = ref_colorPoints.get(i);    		
			li_linesLM.addElement(cp.toString());  
		} 
		// Reapplies the correction so the display follows the edited points. Nothing is reapplied
		// while processing is off.
		if(cb_showProcessed.isSelected()){
			ref_controller.enableColorCorrection();
		}
	}

	/**
	 * delete color point
	 */
	public void deleteSelectedColorPoint() {
		if(colorPointsList_selectedIndex >=0 && colorPointsList_selectedIndex<ref_colorPoints.size()){
			// The index is not adjusted after removal. The size checks elsewhere cover a stale
			// value.
			ref_colorPoints.remove(colorPointsList_selectedIndex);
			System.out.println("removed "+colorPointsList_selectedIndex);
		}
		updateColorPointsList();
	}

	/** 
	 * adds a new point to the global color point list
	 */
	public void addColorPoint() {
		ref_colorPoints.add(new ColorPoint());
		System.out.println("added");

		updateColorPointsList();    	

		// Selecting the new last row fires the selection listener, which moves
		// colorPointsList_selectedIndex to the new point.
		li_lines.setSelectionInterval(li_linesLM.getSize()-1,li_linesLM.getSize()-1);

	}

	/** 
	 * Get color points list selected Index
	 * @return the selected point position 
	 */
	public int getColorPointsList_selectedIndex() {
		return colorPointsList_selectedIndex;
	}
	
	/**
	 * Function to set the FileChooser Directory 
	 * @param plfd last File Directory that should be used for future file open/save dialogs
	 */
	public void setLastFileDirectory(File plfd){
		global_lastfiledirectory = plfd;
		// plfd must not be null, since getAbsolutePath is called on it.
		System.out.println("set global_lastfiledirectory="+global_lastfiledirectory.getAbsolutePath());
	}

	/**
	 * Get the last file open/save dialog directory
	 * @return the last set directory of an open/save dialog
	 */
	public File getLastFileDirectory(){
		return global_lastfiledirectory;
	}

	/**
	 * Open open/save file dialog with the last used directory, or a new with a new directory
	 * @param popen whether it is an open dialog or an save dialog
	 * @return the absolute path or "" if it was cancelled
	 */
	public String chooseFile(boolean popen){
		return chooseFile( popen, global_lastfiledirectory);
	}

	/**
	 * Open open/save file dialog 
	 * @param popen	whether it is an open dialog or an save dialog
	 * @param directory the directory to check first 
	 * @return the absolute path or "" if it was cancelled
	 */
	private String chooseFile(boolean popen, File directory){
		String filename = "";
		JFileChooser fc;
		if(directory != null){
			fc = new JFileChooser(directory);
		}else{
			fc = new JFileChooser();
		}
		int state;
		if(popen){
			state = fc.showOpenDialog(null);
		}else{
			state = fc.showSaveDialog(null);
		}

		if(state == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			// The chosen file itself is kept, not its folder. JFileChooser opens in the parent
			// directory when it is given a file that is not a directory.
			global_lastfiledirectory = file;
			System.out.println("global_lastfiledirectory="+global_lastfiledirectory.getAbsolutePath());
			// Called only for an approved dialog, and after the location field is updated.
			ref_controller.saveConfig();
			filename = file.getAbsolutePath();		        
		}
		return filename;
	}
	
	/**
	 * Get Export Decimal
	 * @return the input decimal count
	 */
	public int getExportDecimal(){
		int decimals = -1;
		try{
			// Text that is not a plain integer, such as "", "2.5" or a grouped number, makes
			// parseInt throw, and -1 is returned.
			decimals = Integer.parseInt( tf_exportDecimal.getText() );
		}catch(Exception e){	
		}
		return decimals;
	}
	

}
