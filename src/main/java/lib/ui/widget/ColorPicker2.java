/*
 * Contract for a color picker that can take a preset color and be closed.
 */
package lib.ui.widget;

public interface ColorPicker2
{
  public void setPickerColor(int color);
  public void dismiss();
}
