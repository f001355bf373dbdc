/*
 * Checked exception that only passes an optional message on to Exception.
 */
package jp.garlevio.mukacho.overlaybutton.util;

public class CrashlyticsException extends Exception {
    public CrashlyticsException() { super(); }

    public CrashlyticsException(String message) { super(message); }
}
