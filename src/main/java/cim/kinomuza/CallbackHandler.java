/*
 * Declares a contract with a before() hook and a varargs callback receiving string results.
 */
package cim.kinomuza;

public interface CallbackHandler {
    public void before();
    public void callback(String... array);
}
