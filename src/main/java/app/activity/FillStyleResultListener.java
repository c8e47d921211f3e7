package app.activity;

/**
 * Applies the hardness chosen in BrushDialog to the fill. The handle index i is not used.
 */
class FillStyleResultListener implements BrushDialog.OnHandleSelectedListener {
    final FillStyleClickListener owner;
    final BrushDialog.BrushSettings[] settings;

    FillStyleResultListener(FillStyleClickListener owner, BrushDialog.BrushSettings settings[])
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
