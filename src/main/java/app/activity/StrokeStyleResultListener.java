package app.activity;

/**
 * Applies the hardness chosen in BrushDialog to the stroke. The handle index i is not used.
 */
class StrokeStyleResultListener implements BrushDialog.OnHandleSelectedListener {
    final StrokeStyleClickListener owner;
    final BrushDialog.BrushSettings[] settings;

    StrokeStyleResultListener(StrokeStyleClickListener owner, BrushDialog.BrushSettings settings[])
    {
        this.owner = owner;
        this.settings = settings;
    }

    @Override
    public void onHandleSelected(int i)
    {
        owner.shapeView.setStrokeHardness(settings[0].hardness);
    }
}
