/*
 * Receives request results as strings: response text then u5code, or none.
 */
package cim.kinomuza;

public interface Myin_callback_interface {

    public void callback(String... params);

}
