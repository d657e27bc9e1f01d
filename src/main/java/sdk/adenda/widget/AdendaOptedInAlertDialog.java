/*
 * Alert-dialog form of the opted-in apps screen: it lists the given OptIn entries through an
 * OptedInListAdapter, which records which apps the user switched off. Pressing confirm with no
 * changes notifies the listener and closes. With changes, a second dialog lists the affected app
 * names; accepting it sends one opt-out broadcast per changed app on a background task, then
 * notifies the listener and closes. The listener always receives the fixed tag
 * "AdendaAlertDialog".
 */
package sdk.adenda.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import sdk.adenda.data.OptIn;
import sdk.adenda.lockscreen.R;

public class AdendaOptedInAlertDialog extends AdendaAlertDialog 
{
	private Context context;
	/**
	 * Supplied by the creator and handed to the adapter in onCreate.
	 */
	private ArrayList<OptIn> optedInApps;
	/**
	 * Source of the pending changes read by the confirm button, the message and the broadcast
	 * loop.
	 */
	private OptedInListAdapter adapter;
	
	protected AdendaOptedInAlertDialog(Context context, ArrayList<OptIn> optedInApps)
	{
		super(context);
		this.context = context;
		this.optedInApps = optedInApps;
		this.setLayout(R.layout.opted_in_list_layout);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		View root = findViewById(R.id.opt_in_list_root);
		root.setBackgroundColor(Color.BLACK);

		ListView list = (ListView) findViewById(R.id.opted_in_list);
		adapter = new OptedInListAdapter(context, optedInApps);
		list.setAdapter(adapter);
		
		Button b = (Button) findViewById(R.id.confirm_button);
		b.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						// An empty change set means nothing to opt out of, so the dialog closes at
						// once.
						if(adapter.getOptInChanges().size() > 0)
						{
							showOptOutConfirmation();
						}
						else
						{
							if(listener!=null)
								listener.onOkButtonPressed("AdendaAlertDialog");
							AdendaOptedInAlertDialog.this.dismiss();
						}
					}
				});
	}
	
	private void showOptOutConfirmation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		String message = "Your are about to opt out of the following apps:";
		// Each changed app's name is appended after a space, so changes for apps named A and B end
		// the message with ": A B".
		for(OptIn optIn : adapter.getOptInChanges())
		{
			message = message + " " + optIn.getAppName();
		}
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Broadcasts are sent off the UI thread; onPostExecute runs back on the main
				// thread, where the listener is told and the dialog closed.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() 
						{
							@Override
							protected Void doInBackground(Void... params) 
							{
								sendOptOutBroadcasts();
								return null;
							}
							
							@Override
						    protected void onPostExecute(Void result) 
							{
								if(listener!=null)
									listener.onOkButtonPressed("AdendaAlertDialog");
								AdendaOptedInAlertDialog.this.dismiss();
						    }
						};
				task.execute();
			}
		});
		// Cancel closes only the confirmation, leaving the list open so the user can change
		// choices.
		builder.setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void sendOptOutBroadcasts()
	{
		Intent broadcast;
		for(OptIn optIn : adapter.getOptInChanges())
		{
			if(optIn != null)
			{
				// Null entries in the change set are skipped.
				broadcast = new Intent("com.adenda.OPT_OUT");
				broadcast.putExtra("broadcast_app_package_param", optIn.getAppPackage());
				// Restricting the intent to the app's own package delivers the opt-out only to
				// that app, and the package is also sent as an extra.
				broadcast.setPackage(optIn.getAppPackage());
				context.sendBroadcast(broadcast);
			}
		}
	}
}
