/*
 * Receives errors, warnings and notices as message strings, optionally tagged with an id; notices
 * always carry one.
 */
package app.core;

public interface ErrorCallback {

    public void onError(String message);
    public void onError(String id, String message);
    
    public void onWarning(String message);
    public void onWarning(String id, String message);
    
    public void onNotice(String id, String message);
}
