package app.activity;

/**
 * Applies the hardness chosen in BrushSizePopup to the fill. The handle index i is not used.
 */
class FillStyleResultListener implements BrushSizePopup.OnHandleSelectedListener {
    final FillStyleClickListener owner;
    final BrushSizePopup.BrushSettings[] settings;

    FillStyleResultListener(FillStyleClickListener owner, BrushSizePopup.BrushSettings settings[])
    {
        this.owner = owner;
        this.settings = settings;
    }

    @Override
    public void onHandleSelected(int i)
    {
        owner.shapeView.setHardness(settings[0].hardness);
    }
}
