/*
 * An AlertDialog whose body is a layout chosen by the caller, with confirm and cancel buttons.
 * Each button reports to the optional AlertDialogFragmentListener, passing "AdendaAlertDialog" as
 * its tag, and then dismisses the dialog.
 */
package sdk.adenda.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import sdk.adenda.lockscreen.R;

public class AdendaAlertDialog extends AlertDialog  {
	
	protected AlertDialogFragmentListener listener;
	protected int layoutId; 
	
	protected AdendaAlertDialog(Context context) {
		
		super(context);
		
	}

	public void setLayout(int layoutId) {
		this.layoutId = layoutId;
	}
	
	public void setListener(AlertDialogFragmentListener listener) {
		this.listener = listener;
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    
    	// setLayout must be called before the dialog is shown, since onCreate inflates layoutId
    	// here. The layout must contain confirm_button and cancel_button, because both are used
    	// without a null check.
    	setContentView(layoutId);
    	
    	Button confirmButton = (Button) findViewById(R.id.confirm_button);  
        confirmButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				if (listener != null)
					listener.onOkButtonPressed("AdendaAlertDialog");
				dismiss();
			}
		});
        Button cancelButton = (Button) findViewById(R.id.cancel_button);  
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (listener != null)
					listener.onCancelButtonPressed("AdendaAlertDialog");
				dismiss();
			}
		});  
    }

}
