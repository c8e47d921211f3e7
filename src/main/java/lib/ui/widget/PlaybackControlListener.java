/*
 * Operations a playback control bar exposes: offset, enabling, attaching a MediaPlayerControl,
 * showing and hiding.
 */
package lib.ui.widget;

import android.widget.MediaController;

public interface PlaybackControlListener
{
    void setOffset(int xOffset);
    void setEnabled(boolean enabled);
    void setPlayer(MediaController.MediaPlayerControl player);
    void show();
    void hide();
}
