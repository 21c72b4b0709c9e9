/*
 * A TextView that, in each constructor, sets the typeface FontLoader returns for the Trebuchet key
 * after the base constructor has run.
 */
package com.cyvetec.greentest.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import util.FontLoader;
import util.PrefKeys;

public class TrebuchetTextView extends TextView {

	public TrebuchetTextView(Context context) {
        super(context);
        initTypeface(context, null);
	}
	
	public TrebuchetTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initTypeface(context, attrs);
	}
	
	public TrebuchetTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initTypeface(context, attrs);
	}
	
	private void initTypeface(Context context, AttributeSet attrs) {
		
		// Set after super(), so this replaces any typeface applied from XML attributes.
		this.setTypeface( FontLoader.getTypeface(PrefKeys.FONT_TREBUCHET) );
		
	}
}
