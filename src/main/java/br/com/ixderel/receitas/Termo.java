/*
 * Shows the terms screen with the top bar's back and view-mode buttons hidden and a fixed title;
 * its one button just finishes the activity.
 */
package br.com.ixderel.receitas;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class Termo extends BaseActivity {
	
	private Button btVoltar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.termo);
		
        ((Button) findViewById(R.id.topo_btVoltar)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.topo_ixderel)).setText("Termo de uso");
        ((ImageButton) findViewById(R.id.topo_btMudaVisu)).setVisibility(View.GONE);
        
        ((Button) findViewById(R.id.termo_btLi)).setOnClickListener(listener);
       
	}
	
	/**
	 * Initialised when the activity is constructed, so it is already set when onCreate attaches it
	 * to the button.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		 
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	public void onStart() {
		super.onStart();
	}

}
