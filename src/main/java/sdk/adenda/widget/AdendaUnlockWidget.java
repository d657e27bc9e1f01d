package sdk.adenda.widget;

/**
 * Custom views will need to implement this in order to get the callback between the SDK and the view
 */
public interface AdendaUnlockWidget {
    /**
     * Until this is set, the slide widget ignores drags and never unlocks.
     */
    public void setAdendaUnlockInterface( AdendaUnlockInterface callback );
}
