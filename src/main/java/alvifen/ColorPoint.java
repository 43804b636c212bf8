/*
 * Pairs a color measured in the image (selected) with the color it should become (corrected).
 * Controller keeps a list of these, fills them from mouse picks and fits curves only from pairs
 * with both colors set. toString writes a missing color as X,X,X.
 */
package alvifen;

import java.awt.Color;

public class ColorPoint {
	
	private Color selectedColor;
	private Color correctedColor;
	
	public ColorPoint (Color s, Color c) {
		selectedColor = s;
		correctedColor = c;
	}
	public ColorPoint () {
		selectedColor = null;
		correctedColor = null;
	}
	
	
	
	public Color getSelectedColor() {
		return selectedColor;
	}



	public void setSelectedColor(Color selectedColor) {
		this.selectedColor = selectedColor;
	}



	public Color getCorrectedColor() {
		return correctedColor;
	}



	public void setCorrectedColor(Color correctedColor) {
		this.correctedColor = correctedColor;
	}



	public String toString() {
		String returnstring = "";
		if (selectedColor!=null) {
			returnstring+=selectedColor.getRed()+","+selectedColor.getGreen()+","+selectedColor.getBlue() + " -> ";
		}
		else {
			returnstring+="X,X,X -> ";
		}
		if (correctedColor!=null) {
			returnstring+=correctedColor.getRed()+","+correctedColor.getGreen()+","+correctedColor.getBlue();
		}
		else {
			returnstring+="X,X,X";
		}
		
		return returnstring;
	}
	
	/**
	 * Only points passing this are packed by makeColorCorrection and counted by
	 * numberOfDefinedColorPoints.
	 */
	public boolean isDefined() {
		if (selectedColor!=null && correctedColor!=null) return true;
		return false;
	}
	
}
