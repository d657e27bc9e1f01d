/*
 * Unlock control built on GlowPadView that listens to its own trigger events and turns the chosen
 * target into a call on an AdendaUnlockInterface. When set up it registers itself as trigger
 * listener and applies the handle and target resources from AdendaAgent if both are configured. A
 * host must call setAdendaUnlockInterface before triggers have any effect. Each handled target
 * index then maps to a plain unlock, an unlock that launches an intent, or unlockAndEngage.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import sdk.adenda.glowpad.GlowPadView;
import sdk.adenda.lockscreen.AdendaAgent;
import sdk.adenda.modules.AdendaGlobal;

public class AdendaGlowpad extends GlowPadView implements GlowPadView.OnTriggerListener, AdendaUnlockWidget {
	/**
	 * Set by the host; null until then, and triggers are ignored while it is null.
	 */
	private AdendaUnlockInterface unlockInterface;
	
	public AdendaGlowpad(Context context)
	{
		this(context, null);
		setupResources();
	}
	
	public AdendaGlowpad(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setupResources();
	}
	
	public void setupResources()
	{
		setOnTriggerListener(this);
		
		Pair<Integer, Integer> drawables = AdendaAgent.getGlowPadResources(getContext());
		// Both ids must be positive; if either is 0 or below, neither the handle nor the targets
		// are changed.
		if(drawables.first>0 && drawables.second>0) {
			setHandleResources(getContext(), drawables.first);
			setTargetResources(drawables.second);
		}
	}

	@Override
	public void setAdendaUnlockInterface(AdendaUnlockInterface unlockInterface) 
	{
		this.unlockInterface = unlockInterface;
	}
	
	public AdendaUnlockInterface getAdendaUnlockInterface() 
	{
		return unlockInterface;
	}

	/*
	 * (non-Javadoc)
	 * @see sdk.adenda.glowpad.GlowPadView.OnTriggerListener#onFinishFinalAnimation()
	 */
	@Override
	public void onFinishFinalAnimation() 
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see sdk.adenda.glowpad.GlowPadView.OnTriggerListener#onGrabbed(android.view.View, int)
	 */
	@Override
	public void onGrabbed(View v, int handle) 
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see sdk.adenda.glowpad.GlowPadView.OnTriggerListener#onReleased(android.view.View, int)
	 */
	@Override
	public void onReleased(View v, int handle) 
	{
		ping();
	}

	/*
	 * (non-Javadoc)
	 * @see sdk.adenda.glowpad.GlowPadView.OnTriggerListener#onGrabbedStateChange(android.view.View, int)
	 */
	@Override
	public void onGrabbedStateChange(View v, int handle) 
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see sdk.adenda.glowpad.GlowPadView.OnTriggerListener#onTrigger(android.view.View, int)
	 */
	@Override
	public void onTrigger(View v, int target) 
	{
		// Without an interface a trigger does nothing.
		if(unlockInterface!=null)
		{
			if(target==1)
			{
				// Target 1 launches image capture only when camera hardware is present; otherwise
				// it falls back to a plain unlock.
				if(AdendaGlobal.checkCameraHardware(getContext()))
				{
					Intent cameraIntent = AdendaGlobal.getActionIntentFromString(getContext(), MediaStore.ACTION_IMAGE_CAPTURE);
					unlockInterface.unlockAndPerformIntent(cameraIntent);
				}
				else
				{
					unlockInterface.simpleUnlock();
				}
			}
			else if (target==3)
			{
				// Target 3 unlocks and launches the intent AdendaGlobal builds from a fixed
				// package string.
				Intent googleIntent = AdendaGlobal.getActionIntentFromString(getContext(), "com.google.android.googlequicksearchbox");
				unlockInterface.unlockAndPerformIntent(googleIntent);
			}
			else if (target==0)
			{
				// Target 0 only unlocks, and target 2 unlocks and engages; any other index is
				// ignored.
				unlockInterface.simpleUnlock();
			}
			else if (target==2)
			{
				unlockInterface.unlockAndEngage();
			}
		}
	}
}
