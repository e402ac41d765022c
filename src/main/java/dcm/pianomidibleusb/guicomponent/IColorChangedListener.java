/*
 * Callback that receives a chosen color as an int.
 */
package dcm.pianomidibleusb.guicomponent;

public interface IColorChangedListener {
    void colorChanged(int color);
}
