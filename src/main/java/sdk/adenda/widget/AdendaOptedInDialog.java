/*
 * Dialog fragment, for the platform fragment API, that lists the apps a user has opted into and
 * lets them opt out. newInstance stores the OptIn list in the fragment arguments beside the layout
 * id. onCreateView reads the list back and shows it through an OptedInListAdapter, which records
 * the apps the user switched off. On confirm, an empty change set just notifies the listener and
 * dismisses. Otherwise a confirmation alert names the changed apps; accepting it sends per-app
 * opt-out broadcasts on a background task and then notifies and dismisses.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import sdk.adenda.data.OptIn;
import sdk.adenda.lockscreen.R;

@SuppressLint("NewApi")
public class AdendaOptedInDialog extends AdendaDialog
{	
	/**
	 * Filled from the arguments in onCreateView, so it survives fragment recreation through the
	 * argument bundle.
	 */
	private ArrayList<OptIn> optedInApps;
	private OptedInListAdapter adapter;

	
	public static AdendaOptedInDialog newInstance(ArrayList<OptIn> optedInApps)
	{	
		// The base factory already created the argument bundle holding the layout id, so the list
		// is added to that same bundle.
		AdendaOptedInDialog d = (AdendaOptedInDialog) AdendaDialog.newInstance(AdendaOptedInDialog.class, R.layout.opted_in_list_layout);
		if(d==null)
			return null;
		
		Bundle args = d.getArguments();
		if(args == null)
			args = new Bundle();
		
		// Stored as a parcelable list so the arguments can be saved and restored with the
		// fragment.
		args.putParcelableArrayList("opted_in_apps_list", optedInApps);
		
		return d;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView list = (ListView) root.findViewById(R.id.opted_in_list);
		
		Bundle args = getArguments();
		// When the arguments are absent the field keeps its current value, which is null on a
		// fresh instance.
		if(args!=null)
			optedInApps = args.getParcelableArrayList("opted_in_apps_list");

		adapter = new OptedInListAdapter(getActivity(), optedInApps);
		list.setAdapter(adapter);
		
		Button b = (Button) root.findViewById(R.id.confirm_button);
		b.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						// The adapter's change set decides whether opting out needs confirming; an
						// empty set closes at once.
						if(adapter.getOptInChanges().size() > 0)
						{
							showOptOutConfirmation();
						}
						else
						{
							if(listener!=null)
								listener.onOkButtonPressed(getTag());
							AdendaOptedInDialog.this.dismiss();
						}
					}
				});
		
		return root;		
	}
	
	private void showOptOutConfirmation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		String message = "Your are about to opt out of the following apps:";
		// Names are joined with single spaces after the fixed prefix; for apps A and B it ends
		// with ": A B".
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
				// Broadcasting runs in the background; onPostExecute returns to the main thread to
				// notify the listener with this dialog's tag and dismiss.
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
									listener.onOkButtonPressed(getTag());
								AdendaOptedInDialog.this.dismiss();
						    }
						};
				task.execute();
			}
		});
		// Cancel closes only the confirmation alert; the list dialog stays open.
		builder.setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void sendOptOutBroadcasts()
	{
		Intent broadcast;
		for(OptIn optIn : adapter.getOptInChanges())
		{
			// Null change entries are skipped; each other entry gets its own broadcast.
			if(optIn != null)
			{
				broadcast = new Intent("com.adenda.OPT_OUT");
				broadcast.putExtra("broadcast_app_package_param", optIn.getAppPackage());
				// The intent is limited to the app's own package, which is also passed as an
				// extra.
				broadcast.setPackage(optIn.getAppPackage());
				getActivity().sendBroadcast(broadcast);
			}
		}
	}
}
