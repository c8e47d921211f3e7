/*
 * Builds the fixed list of image filters offered by the app, each from a class, a key string and a
 * localized title. getFilterCount returns the length of that list as a constant. Adding or
 * removing an entry in createFilters therefore means updating that count as well.
 */
package app.filter.color;

import android.content.Context;

import app.filter.ImageFilter;
import app.filter.basic.CopyFilter;
import app.res.LocaleManager;

public class FilterFactory {
	/**
	 * A literal rather than a value derived from the array, so callers can get the count without
	 * building any filters. It must equal the createFilters length, currently 46.
	 */
	public static int getFilterCount()
	{
		return 46;
	}

	/**
	 * Every title is looked up through LocaleManager at construction time, and each filter
	 * receives the same context.
	 */
	public static ImageFilter[] createFilters(Context context)
	{
		// Each call creates fresh instances in this order, with CopyFilter first. Keys are passed
		// exactly as written and don't always match the class: SaturationFilter is registered as
		// "SepiaFilter", ColorFillFilter as "EraserFilter" and ContrastFilter as
		// "BlackAndWhiteHighContrastFilter", so search by key rather than by class name. The
		// ColorSplashRgbFilter and ColorReplaceFilter entries reuse the titles of the two hue
		// entries above them, with " (RGB)" appended.
		ImageFilter[] f = new ImageFilter[]{
				new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 476)),
				new GammaFilter(context, "GammaCorrectionFilter", LocaleManager.getString2(context, 477)),
				new BrightnessFilter(context, "BrightnessFilter", LocaleManager.getString2(context, 438)),
				new LevelsFilter(context, "HistogramAutoContrastFilter", LocaleManager.getString2(context, 478)),
				new LevelsRgbFilter(context, "HistogramAutoToneFilter", LocaleManager.getString2(context, 479)),
				new ColorAdjustFilter(context, "ColorCorrectionFilter", LocaleManager.getString2(context, 480)),
				new VibranceFilter(context, "VibranceFilter", LocaleManager.getString2(context, 481)),
				new ColorBalanceFilter(context, "ColorBalanceFilter", LocaleManager.getString2(context, 482)),
				new ChannelMixerFilter(context, "ChannelMixerFilter", LocaleManager.getString2(context, 483)),
				new ColorSplashFilter(context, "ColorSplashFilter", LocaleManager.getString2(context, 484)),
				new ColorSplashBrushFilter(context, "ColorSplashBrushFilter", LocaleManager.getString2(context, 485)),
				new ColorSplashHuePointFilter(context, "ColorReplaceFilter", LocaleManager.getString2(context, 486)),
				new ColorSplashHueFilter(context, "ColorReplace2Filter", LocaleManager.getString2(context, 487)),
				new ColorSplashRgbFilter(context, "ColorReplaceRgbFilter", LocaleManager.getString2(context, 486) + " (RGB)"),
				new ColorReplaceFilter(context, "ColorReplaceRgb2Filter", LocaleManager.getString2(context, 487) + " (RGB)"),
				new BucketFillFilter(context, "BucketFillFilter", LocaleManager.getString2(context, 488)),
				new ColorMapFilter(context, "ColorDodgeFilter", LocaleManager.getString2(context, 489)),
				new ColorBurnFilter(context, "ColorBurnFilter", LocaleManager.getString2(context, 490)),
				new ColorMapFilter2(context, "ColorVividLightFilter", LocaleManager.getString2(context, 491)),
				new ColorBlendFilter(context, "BlendColorFilter", LocaleManager.getString2(context, 492)),
				new BlendModeFilter(context, "FillFilter", LocaleManager.getString2(context, 493)),
				new BloomFilter(context, "BloomFilter", LocaleManager.getString2(context, 494)),
				new DiffuseFilter(context, "DiffuseFilter", LocaleManager.getString2(context, 495)),
				new SharpenFilter(context, "SharpenFilter", LocaleManager.getString2(context, 496)),
				new UnsharpMaskFilter(context, "UnsharpMaskFilter", LocaleManager.getString2(context, 497)),
				new BlurFilter(context, "BlurFilter", LocaleManager.getString2(context, 498)),
				new SmartBlurFilter(context, "SmartBlurFilter", LocaleManager.getString2(context, 499)),
				new ZoomBlurFilter(context, "ZoomBlurFilter", LocaleManager.getString2(context, 500)),
				new SketchFilter(context, "SketchFilter", LocaleManager.getString2(context, 502)),
				new OilPaintFilter(context, "OilPaintFilter", LocaleManager.getString2(context, 503)),
				new CrossProcessFilter(context, "CrossProcessFilter", LocaleManager.getString2(context, 504)),
				new LomoFilter(context, "LomoFilter", LocaleManager.getString2(context, 505)),
				new SaturationFilter(context, "SepiaFilter", LocaleManager.getString2(context, 506)),
				new LightFilter(context, "LightFilter", LocaleManager.getString2(context, 507)),
				new ContrastFilter(context, "BlackAndWhiteHighContrastFilter", LocaleManager.getString2(context, 508)),
				new LevelsFilter2(context, "PosterizeFilter", LocaleManager.getString2(context, 509)),
				new ColorFillFilter(context, "EraserFilter", LocaleManager.getString2(context, 143)),
				new OpacityFilter(context, "OpcityFilter", LocaleManager.getString2(context, 510)),
				new ImageOverlayFilter(context, "OverlayFilter", LocaleManager.getString2(context, 511)),
				new PixelateFilter(context, "MosaicFilter", LocaleManager.getString2(context, 512)),
				new SobelFilter(context, "EdgeFilter", LocaleManager.getString2(context, 513)),
				new SobelColorFilter(context, "EdgeColorFilter", LocaleManager.getString2(context, 514)),
				new ConvolutionFilter(context, "EmbossFilter", LocaleManager.getString2(context, 515)),
				new DesaturateFilter(context, "GrayFilter", LocaleManager.getString2(context, 516)),
				new InvertFilter(context, "InvertFilter", LocaleManager.getString2(context, 517)),
				new SwapFilter(context, "SwapFilter", LocaleManager.getString2(context, 518)),
		};
		return f;
	}
}
