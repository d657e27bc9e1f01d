/*
 * Shows the opt-in confirmation screen as a plain alert dialog, using the confirm_opt_in_layout
 * set in the constructor. On creation it paints the root black and puts in the confirmation text
 * and image that AdendaAgent returns for the stored context.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sdk.adenda.lockscreen.AdendaAgent;
import sdk.adenda.lockscreen.R;

public class AdendaConfirmAlertDialog extends AdendaAlertDialog
{
	/**
	 * Kept from the constructor because the AdendaAgent lookups in setupUi need a Context.
	 */
	private Context context;
	
	protected AdendaConfirmAlertDialog(Context context)
	{
		super(context);
		this.context = context;
		this.setLayout(R.layout.confirm_opt_in_layout);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupUi();
	}
	
	public void setupUi()
	{		
		View root = findViewById(R.id.confirm_opt_in_root);
		root.setBackgroundColor(Color.BLACK);
		String msgText = AdendaAgent.getAdendaConfirmationText(this.context);
		// A null message leaves the layout's own text; a configured message replaces it and is
		// centered.
		if(msgText!=null) {
			TextView txt = (TextView) findViewById(R.id.adenda_confirmation_txt);
			txt.setText(msgText);
			txt.setGravity(Gravity.CENTER);
		}
		
		int imgId = AdendaAgent.getAdendaConfirmationImage(this.context);
		// Only a positive resource id counts as a configured image; 0 or below keeps the image
		// from the layout.
		if(imgId>0) {
			ImageView img = (ImageView) findViewById(R.id.adenda_confirmation_img);
			img.setImageResource(imgId);
		}
	}
}
