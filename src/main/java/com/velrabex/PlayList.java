/*
 * Shows the play_list layout; init does nothing.
 */
package com.velrabex;

import android.app.Activity;
import android.os.Bundle;

public class PlayList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_list);
		init();
	}
	public void init(){
		
	}
	
}
