package app.activity;

import android.content.Context;
import android.view.View;

/**
 * Opens BrushDialog for stroke hardness. The one-element settings array is shared with
 * StrokeStyleResultListener, which reads settings[0] after the popup changes it.
 */
class StrokeStyleClickListener
    implements android.view.View.OnClickListener
{

    final ShapeView shapeView;
    final Context context;
    final float scale;

    StrokeStyleClickListener(ShapePopup popup, ShapeView shapeView, Context context, float scale)
    {
        this.shapeView = shapeView;
        this.context = context;
        this.scale = scale;
    }

    @Override
    public void onClick(View view)
    {
        BrushDialog.BrushSettings settings[] = new BrushDialog.BrushSettings[1];
        BrushDialog.BrushSettings brushSettings = new BrushDialog.BrushSettings(-1, shapeView.getStrokeHardness(), -1, 582);
        settings[0] = brushSettings;
        new BrushDialog(context, scale, settings, 0, null, new StrokeStyleResultListener(this, settings));
    }
}
