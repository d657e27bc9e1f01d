/*
 * Callbacks for OK and cancel presses, each given a message string.
 */
package sdk.adenda.widget;

public interface AlertDialogFragmentListener {
    void onOkButtonPressed(final String message);
    void onCancelButtonPressed(final String message);
}
