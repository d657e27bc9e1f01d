/*
 * Support-library twin of AdendaConfirmDialog. AdendaDialogSupport inflates the layout and wires
 * its buttons, and this subclass then puts the AdendaAgent confirmation text and image into the
 * view before returning it.
 */
package sdk.adenda.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import sdk.adenda.lockscreen.AdendaAgent;
import sdk.adenda.lockscreen.R;

public class AdendaConfirmDialogSupport extends AdendaDialogSupport
{	
	public static AdendaConfirmDialogSupport newInstance()
	{	
		// The factory stores the layout id in the arguments, so newInstance is the way to create
		// this dialog.
		return (AdendaConfirmDialogSupport) AdendaDialogSupport.newInstance(AdendaConfirmDialogSupport.class, R.layout.confirm_opt_in_layout);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		String msgTxt = AdendaAgent.getAdendaConfirmationText(getActivity());
		// The layout text is replaced only when a message is configured; it is then centered.
		if(msgTxt!=null) {
			TextView confirmTxt = (TextView) root.findViewById(R.id.adenda_confirmation_txt);
			confirmTxt.setText(msgTxt);
			confirmTxt.setGravity(Gravity.CENTER);
		}
		
		int imgId = AdendaAgent.getAdendaConfirmationImage(getActivity());
		// Any id of 0 or below leaves the layout's image in place.
		if(imgId>0) {
			ImageView img = (ImageView) root.findViewById(R.id.adenda_confirmation_img);
			img.setImageResource(imgId);
		}
		
		return root;
	}	
}
