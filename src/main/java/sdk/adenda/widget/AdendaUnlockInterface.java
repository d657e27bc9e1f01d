package sdk.adenda.widget;

import android.content.Intent;

/**
 * Interface the unlock view will use to callback to the Adenda SDK
 */
public interface AdendaUnlockInterface {
    /**
     * Called when the slider reaches the left action position.
     */
    public void unlockAndEngage();
    public void unlockAndPerformIntent( Intent i );
    /**
     * Called when the slider reaches the right unlock position.
     */
    public void simpleUnlock();
}
