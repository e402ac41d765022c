/*
 * Callback that receives a chosen program change value as text.
 */
package dcm.pianomidibleusb.guicomponent;

public interface IProgramChangeListener {
    void programChangeListener(String value);
}
