/*
 * Support-library copy of AdendaDialog: a dialog fragment that shows a layout with confirm and
 * cancel buttons and reports presses to an AlertDialogFragmentListener. newInstance builds the
 * subclass by reflection and puts the layout id into its arguments, and onCreateView inflates that
 * layout and attaches the button handlers. The title is the application name from AdendaGlobal.
 * Subclasses call super.onCreateView and then fill in the view.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import sdk.adenda.lockscreen.R;
import sdk.adenda.modules.AdendaGlobal;

@SuppressLint("NewApi")
public class AdendaDialogSupport extends android.support.v4.app.DialogFragment
{	
	/**
	 * Argument key for the layout resource id, written by newInstance and read in onCreateView.
	 */
	public static String ARG_LAYOUT_ID = "arg_resource_id";
	/**
	 * Null is allowed; the buttons then just dismiss.
	 */
	protected AlertDialogFragmentListener listener;
	
	public void setListener(AlertDialogFragmentListener listener)
	{
		this.listener = listener;
	}
	
	public static AdendaDialogSupport newInstance(Class<? extends AdendaDialogSupport> classType, int layoutId)
	{
		AdendaDialogSupport d;
		try 
		{
			// Reflection needs an accessible no-argument constructor; on failure the trace is
			// printed and null returned, which callers must handle.
			d = classType.newInstance();
			if(d==null)
				return null;
		} catch (java.lang.InstantiationException e) 
		{
			e.printStackTrace();
			return null;
		}catch (IllegalAccessException e) 
		{
			e.printStackTrace();
			return null;
		}
		
		Bundle args = new Bundle();
		args.putInt(AdendaDialogSupport.ARG_LAYOUT_ID, layoutId);
        d.setArguments(args);
        return d;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Only API 19 and 20 use the device-default dialog theme; all other levels use the
		// no-action-bar variant.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog);
		else
			setStyle( DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		
		// Retaining the instance across configuration changes is requested only at API 17 or later
		// and only when the dialog is not nested in another fragment.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getParentFragment() == null)
			setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setTitle(AdendaGlobal.getApplicationName(getActivity()));
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Bundle args = getArguments();
		int layoutId = args.getInt(ARG_LAYOUT_ID);
		
		// A missing id reads as 0, so a fragment created without newInstance returns no view.
		if(layoutId<=0)
			return null;
			
		View root = inflater.inflate(layoutId, container, false);
		Button b = (Button) root.findViewById(R.id.confirm_button);
		b.setOnClickListener(
				new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						if(listener!=null)
							listener.onOkButtonPressed(getTag());
						AdendaDialogSupport.this.dismiss();
					}
				});
		
		b = (Button) root.findViewById(R.id.cancel_button);
		b.setOnClickListener(
				new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						if(listener!=null)
							listener.onCancelButtonPressed(getTag());
						AdendaDialogSupport.this.dismiss();
					}
				});
		
		return root;		
	}
	
}
