package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.drawing.BasicItem;
import app.drawing.BitmapEffect;
import app.drawing.ColorMatrix;
import app.drawing.ColorValue;
import app.drawing.DashPattern;
import app.drawing.FilterData;
import app.drawing.FontFace;
import app.drawing.ImageElement;
import app.drawing.PhotoItem;
import app.drawing.ShapeLayer;
import app.drawing.TextElement;
import app.filter.ImageFilter;
import app.res.LocaleManager;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;

/**
 * Property rows of the object menu: one group of sliders, colour swatches or choices per menu
 * item id (the ids of ObjectEditorPanel.buildMenuItems and HandleMenu). 4 size, 6 angle,
 * 7 opacity, 8 colour, 9 filter (image), 10 gradient angle, 11 font, 12 line height, 13 fit
 * points (shape), 14 outline, 15 background, 16 blur, 18 shadow, 19 inner shadow. Every change
 * is written straight to the object and reported through the callback with the item id.
 * Also holds the image colour dialog, the dash pattern popup and its icon.
 */
public class ElementEditor {

	/**
	 * Reports of one property group: onElementEditedAt carries the menu item id of the group.
	 */
	public interface EditCallback {
		void onElementEdited(PhotoItem item);
		void onElementEditedAt(PhotoItem item, int type);
		void onPickerOpened(ColorPicker2 picker);
		void onPickerClosed();
	}

	/** Same reports as EditCallback, for the handle menu. */
	public interface FilterCallback extends EditCallback {
	}

	/** Reports of the object page's filter dialog. */
	public interface Listener {
		void onApplied(PhotoItem object, int actionId);
		void onChanged(PhotoItem object);
		void onPickerShown(ColorPicker2 picker);
		void onPickerHidden();
	}

	/**
	 * A pattern choice ("ratio") with a lock box and a slider, as used by ShapePopup for the fill
	 * option and the stroke pattern.
	 */
	public interface RatioPanelListener {
		String getRatio();
		boolean isLocked();
		int getSliderValue();
		void setRatio(String value);
		void onClosed();
		void setSliderValue(int value);
		void setLocked(boolean checked);
	}

	/**
	 * Where the rows go: an OverflowPopup the caller shows itself, or a dialog this holder opens
	 * (host form, object page). Also keeps the shared BitmapEffect for the image filter rows.
	 */
	public static class DialogHolder {
		private final PhotoEditLayout host;
		private final OverflowPopup popup;
		private BitmapEffect bitmapFilter;
		private MessageDialog dialog;
		private PhotoItem object;
		private int actionId;
		private Runnable closeAction;

		public DialogHolder(PhotoEditLayout host) {
			this.host = host;
			this.popup = null;
		}

		public DialogHolder(OverflowPopup popup) {
			this.host = null;
			this.popup = popup;
		}

		public void setBitmapFilter(BitmapEffect bitmapFilter) {
			this.bitmapFilter = bitmapFilter;
		}

		public BitmapEffect getBitmapFilter() {
			return bitmapFilter;
		}

		/**
		 * Follows the selection: the rows belong to one object, so an open dialog closes and the
		 * object is forgotten when another (or none) is selected.
		 */
		public void setObject(PhotoItem item) {
			if (item != object) {
				close();
				object = null;
			}
		}

		/** The object of the last rows built, null once another object was selected. */
		public PhotoItem getObject() {
			return object;
		}

		/** The menu item id of the last rows built. */
		public int getActionId() {
			return actionId;
		}

		boolean isPopup() {
			return popup != null;
		}

		void begin(PhotoItem item, int type) {
			object = item;
			actionId = type;
		}

		public void close() {
			if (dialog != null) {
				MessageDialog d = dialog;
				dialog = null;
				d.dismiss();
			}
		}

		void setContent(Context context, View content, PhotoItem item, String title) {
			object = item;
			if (popup != null) {
				popup.setContentView(content);
				return;
			}
			close();
			final Runnable onClose = closeAction;
			closeAction = null;
			final MessageDialog d = new MessageDialog(context);
			d.setTitleAndMessage(title, null);
			d.setCustomView(content);
			d.setButtonLabel(0, LocaleManager.getString2(context, 49));
			d.setButtonClickListener(new MessageDialog.ButtonClickListener() {
				@Override
				public void onButtonClicked(MessageDialog md, int which) {
					md.dismiss();
				}
			});
			d.setDismissCallback(new MessageDialog.DismissCallback() {
				@Override
				public void onDialogDismissed(MessageDialog md) {
					if (dialog == md) {
						dialog = null;
					}
					if (onClose != null) {
						onClose.run();
					}
				}
			});
			dialog = d;
			d.show();
		}
	}

	/** The holder of a popup the caller shows (TextPropertyPanel). */
	public static class PopupWrapper extends DialogHolder {
		public PopupWrapper(OverflowPopup popup) {
			super(popup);
		}
	}

	private interface IntSetter {
		void set(int value);
	}

	/** Stroke pattern presets offered by the ratio popup; "" is a solid line. */
	private static final String[] PATTERNS = {"", "1:1", "2:1", "3:1", "1:2", "4:2", "3:1:1:1", "4:1:1:1:1:1"};

	/**
	 * Opens the property dialog of item id type on the object page. Changes are reported as
	 * onChanged; closing after a change reports onApplied with the id.
	 */
	public static void showFilterDialog(Context context, DialogHolder holder, int width, boolean fitWidth, final PhotoItem item,
										float unit, final int type, final Listener listener, boolean pickerEnabled) {
		// [0] changed since the dialog opened, [1] the rows are in a dialog of the holder
		final boolean[] state = {false, false};
		Runnable onClose = new Runnable() {
			@Override
			public void run() {
				if (state[0]) {
					state[0] = false;
					listener.onApplied(item, type);
				}
			}
		};
		EditCallback callback = new EditCallback() {
			@Override
			public void onElementEdited(PhotoItem o) {
				listener.onChanged(o);
			}

			@Override
			public void onElementEditedAt(PhotoItem o, int which) {
				listener.onChanged(o);
				if (state[1]) {
					state[0] = true;
				} else {
					listener.onApplied(o, which);
				}
			}

			@Override
			public void onPickerOpened(ColorPicker2 picker) {
				listener.onPickerShown(picker);
			}

			@Override
			public void onPickerClosed() {
				listener.onPickerHidden();
			}
		};
		holder.closeAction = onClose;
		buildPropertyRows(context, holder, width, fitWidth, item, unit, type, callback, pickerEnabled);
		state[1] = holder.closeAction == null;
		holder.closeAction = null;
	}

	/**
	 * Builds the rows of item id type for item and hands them to the holder. unit is the size of
	 * one display pixel in object pixels (0 when the rows only edit a preview, as in the text
	 * panel).
	 */
	public static void buildPropertyRows(final Context context, DialogHolder holder, int width, boolean fitWidth, final PhotoItem item,
										 float unit, final int type, final EditCallback callback, final boolean pickerEnabled) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int p = LocaleManager.dpToPx(context, 8);
		layout.setPadding(p, p, p, p);
		if (fitWidth && width > 0) {
			layout.setMinimumWidth(width);
		}
		holder.begin(item, type);
		final Runnable changed = new Runnable() {
			@Override
			public void run() {
				if (item instanceof ShapeLayer) {
					((ShapeLayer) item).markUnsaved();
				}
				item.setModified(true);
				callback.onElementEditedAt(item, type);
			}
		};
		String title = null;
		switch (type) {
			case 4: {
				title = LocaleManager.getString2(context, 146);
				final float w0 = item.getWidth();
				final float h0 = item.getHeight();
				addSlider(context, layout, title, 10, 400, 100, "%", new IntSetter() {
					@Override
					public void set(int value) {
						item.resizeCentered(Math.max(w0 * value / 100f, item.getMinWidth()), Math.max(h0 * value / 100f, item.getMinHeight()));
						changed.run();
					}
				});
				break;
			}
			case 6: {
				title = LocaleManager.getString2(context, 129);
				int angle = Math.round(item.getRotation());
				angle = ((angle % 360) + 540) % 360 - 180;
				addSlider(context, layout, title, -180, 180, angle, "\u00B0", new IntSetter() {
					@Override
					public void set(int value) {
						item.setRotation(value);
						changed.run();
					}
				});
				break;
			}
			case 7: {
				title = LocaleManager.getString2(context, 97);
				// A shape's opacity is its shape alpha, the value the Objects page saves after it.
				final ShapeLayer shape = item instanceof ShapeLayer ? (ShapeLayer) item : null;
				addSlider(context, layout, title, 0, 255, shape != null ? shape.getShapeAlpha() : item.getAlpha(), null, new IntSetter() {
					@Override
					public void set(int value) {
						if (shape != null) shape.setShapeAlpha(value); else item.setAlpha(value);
						changed.run();
					}
				});
				break;
			}
			case 8: {
				title = LocaleManager.getString2(context, 135);
				if (item instanceof ImageElement) {
					ImageElement image = (ImageElement) item;
					ColorMatrix matrix = new ColorMatrix();
					matrix.copyFrom(image.getColorFilter());
					addColorMatrixRows(context, layout, image, matrix, callback, type);
					break;
				}
				final ColorValue colors = getMainColors(item);
				if (colors == null) {
					return;
				}
				addColorRow(context, layout, title, colors.getColor(), pickerEnabled, callback, new IntSetter() {
					@Override
					public void set(int value) {
						colors.setColor(value);
						setMainColors(item, colors);
						changed.run();
					}
				});
				break;
			}
			case 9: {
				if (!(item instanceof ImageElement) || holder.getBitmapFilter() == null) {
					return;
				}
				title = LocaleManager.getString2(context, 596);
				addFilterChoices(context, layout, (ImageElement) item, holder.getBitmapFilter(), changed);
				break;
			}
			case 10: {
				title = LocaleManager.getString2(context, 144);
				final ColorValue colors = (item instanceof ImageElement) ? ((ImageElement) item).getBackgroundGradient() : getMainColors(item);
				if (colors == null) {
					return;
				}
				addSlider(context, layout, title, 0, 359, colors.getAngle(), "\u00B0", new IntSetter() {
					@Override
					public void set(int value) {
						colors.setAngle(value);
						if (item instanceof ImageElement) {
							((ImageElement) item).setBackgroundGradient(colors);
						} else {
							setMainColors(item, colors);
						}
						changed.run();
					}
				});
				break;
			}
			case 11: {
				if (!(item instanceof TextElement) || !(context instanceof BaseActivity)) {
					return;
				}
				final TextElement text = (TextElement) item;
				FontPicker.showFontPicker((BaseActivity) context, text.getFont(), null, new FontPicker.FontSelectedListener() {
					@Override
					public void onFontChosen(FontFace font, String tab) {
						text.setFont(font);
						changed.run();
					}
				});
				return;
			}
			case 12: {
				if (!(item instanceof TextElement)) {
					return;
				}
				final TextElement text = (TextElement) item;
				title = LocaleManager.getString2(context, 602);
				addSlider(context, layout, title, 50, 300, text.getLineHeight(), "%", new IntSetter() {
					@Override
					public void set(int value) {
						text.setLineHeight(value);
						changed.run();
					}
				});
				break;
			}
			case 13: {
				// On the object page the panel applies it when its panels come back (it knows
				// the action from the holder); the handle menu's popup applies it here.
				if (holder.isPopup() && item instanceof ShapeLayer && ((ShapeLayer) item).canEditPoints()) {
					((ShapeLayer) item).applyPointEdit();
					changed.run();
				}
				return;
			}
			case 14: {
				title = LocaleManager.getString2(context, 582);
				if (item instanceof TextElement) {
					final TextElement text = (TextElement) item;
					addSlider(context, layout, title, 0, 100, text.getOutlineSize(), "%", new IntSetter() {
						@Override
						public void set(int value) {
							text.setOutlineSize(value);
							changed.run();
						}
					});
					final ColorValue colors = text.getOutlineColor();
					addColorRow(context, layout, LocaleManager.getString2(context, 135), colors.getColor(), pickerEnabled, callback, new IntSetter() {
						@Override
						public void set(int value) {
							colors.setColor(value);
							text.setOutlineColor(colors);
							changed.run();
						}
					});
				} else if (item instanceof ShapeLayer) {
					final ShapeLayer shape = (ShapeLayer) item;
					addSlider(context, layout, title, 0, 100, shape.getStrokeThickness(), null, new IntSetter() {
						@Override
						public void set(int value) {
							shape.setStrokeThickness(value);
							changed.run();
						}
					});
					final ColorValue colors = shape.getStrokeColors();
					addColorRow(context, layout, LocaleManager.getString2(context, 135), colors.getColor(), pickerEnabled, callback, new IntSetter() {
						@Override
						public void set(int value) {
							colors.setColor(value);
							shape.setStrokeColors(colors);
							changed.run();
						}
					});
				} else {
					return;
				}
				break;
			}
			case 15: {
				title = LocaleManager.getString2(context, 586);
				final ColorValue colors;
				if (item instanceof TextElement) {
					colors = ((TextElement) item).getBackgroundColor();
				} else if (item instanceof ImageElement) {
					colors = ((ImageElement) item).getBackgroundGradient();
				} else {
					return;
				}
				addColorRow(context, layout, title, colors.getColor(), pickerEnabled, callback, new IntSetter() {
					@Override
					public void set(int value) {
						colors.setColor(value);
						if (item instanceof TextElement) {
							((TextElement) item).setBackgroundColor(colors);
						} else {
							((ImageElement) item).setBackgroundGradient(colors);
						}
						changed.run();
					}
				});
				final boolean isText = item instanceof TextElement;
				addSlider(context, layout, LocaleManager.getString2(context, 113) + "(X)", 0, 100, isText ? ((TextElement) item).getPaddingX() : ((ImageElement) item).getPaddingX(), null, new IntSetter() {
					@Override
					public void set(int value) {
						if (isText) {
							((TextElement) item).setPaddingX(value);
						} else {
							((ImageElement) item).setPaddingX(value);
						}
						changed.run();
					}
				});
				addSlider(context, layout, LocaleManager.getString2(context, 113) + "(Y)", 0, 100, isText ? ((TextElement) item).getPaddingY() : ((ImageElement) item).getPaddingY(), null, new IntSetter() {
					@Override
					public void set(int value) {
						if (isText) {
							((TextElement) item).setPaddingY(value);
						} else {
							((ImageElement) item).setPaddingY(value);
						}
						changed.run();
					}
				});
				break;
			}
			case 16: {
				if (!(item instanceof TextElement)) {
					return;
				}
				final TextElement text = (TextElement) item;
				title = LocaleManager.getString2(context, 587);
				addSlider(context, layout, LocaleManager.getString2(context, 135), 0, 100, text.getTextBlur(), null, new IntSetter() {
					@Override
					public void set(int value) {
						text.setTextBlur(value);
						changed.run();
					}
				});
				addSlider(context, layout, LocaleManager.getString2(context, 582), 0, 100, text.getOutlineBlur(), null, new IntSetter() {
					@Override
					public void set(int value) {
						text.setOutlineBlur(value);
						changed.run();
					}
				});
				addSlider(context, layout, LocaleManager.getString2(context, 586), 0, 100, text.getBackgroundBlur(), null, new IntSetter() {
					@Override
					public void set(int value) {
						text.setBackgroundBlur(value);
						changed.run();
					}
				});
				break;
			}
			case 18:
			case 19: {
				final boolean inner = (type == 19);
				title = LocaleManager.getString2(context, inner ? 589 : 588);
				addSlider(context, layout, title, 0, 100, inner ? item.getInnerShadowDistance() : item.getShadowDistance(), null, new IntSetter() {
					@Override
					public void set(int value) {
						if (inner) {
							item.setInnerShadowDistance(value);
						} else {
							item.setShadowDistance(value);
						}
						changed.run();
					}
				});
				addSlider(context, layout, LocaleManager.getString2(context, 129), 0, 359, inner ? item.getInnerShadowAngle() : item.getShadowAngle(), "\u00B0", new IntSetter() {
					@Override
					public void set(int value) {
						if (inner) {
							item.setInnerShadowAngle(value);
						} else {
							item.setShadowAngle(value);
						}
						changed.run();
					}
				});
				addSlider(context, layout, LocaleManager.getString2(context, 587), 0, 100, inner ? item.getInnerShadowBlur() : item.getShadowBlur(), null, new IntSetter() {
					@Override
					public void set(int value) {
						if (inner) {
							item.setInnerShadowBlur(value);
						} else {
							item.setShadowBlur(value);
						}
						changed.run();
					}
				});
				addColorRow(context, layout, LocaleManager.getString2(context, 135), inner ? item.getInnerShadowColor() : item.getShadowColor(), pickerEnabled, callback, new IntSetter() {
					@Override
					public void set(int value) {
						if (inner) {
							item.setInnerShadowColor(value);
						} else {
							item.setShadowColor(value);
						}
						changed.run();
					}
				});
				break;
			}
			default:
				return;
		}
		holder.setContent(context, layout, item, title);
	}

	/**
	 * Fill of a shape (the stroke of one without fill, such as an arrow) or of a mask, text colour
	 * of a text object; null for other kinds.
	 */
	private static ColorValue getMainColors(PhotoItem item) {
		if (item instanceof TextElement) {
			return ((TextElement) item).getTextColor();
		}
		if (item instanceof ShapeLayer) {
			return ((ShapeLayer) item).hasFill() ? ((ShapeLayer) item).getFillColors() : ((ShapeLayer) item).getStrokeColors();
		}
		if (item instanceof BasicItem) {
			return ((BasicItem) item).getFillColor();
		}
		return null;
	}

	private static void setMainColors(PhotoItem item, ColorValue colors) {
		if (item instanceof TextElement) {
			((TextElement) item).setTextColor(colors);
		} else if (item instanceof ShapeLayer) {
			if (((ShapeLayer) item).hasFill()) {
				((ShapeLayer) item).setFillColors(colors);
			} else {
				((ShapeLayer) item).setStrokeColors(colors);
			}
		}
	}

	/** A label button bound to a slider of min..max; every user change goes to setter. */
	private static LSlider addSlider(Context context, LinearLayout layout, String label, int min, int max, int value, final String suffix, final IntSetter setter) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		final LSlider slider = new LSlider(context);
		slider.setRange(min, max);
		slider.setProgress(Math.min(Math.max(value, min), max));
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onStartTrackingTouch(LSlider s) {
			}

			@Override
			public void onStopTrackingTouch(LSlider s) {
			}

			@Override
			public void onProgressChanged(LSlider s, int progress, boolean fromUser) {
				if (fromUser) {
					setter.set(progress);
				}
			}

			@Override
			public String formatValue(int progress) {
				return suffix == null ? null : progress + suffix;
			}
		});
		LRangeButton button = new LRangeButton(slider, context);
		button.setText(label);
		button.setMaxWidth(LocaleManager.dpToPx(context, 100));
		row.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		row.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return slider;
	}

	/** A swatch button opening a ColorPicker3; the open picker is reported to the callback. */
	private static void addColorRow(final Context context, LinearLayout layout, final String label, final int color, final boolean pickerEnabled,
									final EditCallback callback, final IntSetter setter) {
		final Button button = new Button(context);
		button.setText(label);
		button.setTextColor(0xff000000 | color);
		final int[] current = {color};
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPicker3 picker = new ColorPicker3() {
					@Override
					public int getColor() {
						return current[0];
					}

					@Override
					public void setColor(int c) {
						current[0] = c;
						button.setTextColor(0xff000000 | c);
						setter.set(c);
					}

					@Override
					public void hideDialog() {
						super.hideDialog();
						callback.onPickerOpened(this);
					}

					@Override
					public void showDialog() {
						callback.onPickerClosed();
						super.showDialog();
					}

					@Override
					public void onDismiss() {
						callback.onPickerClosed();
						super.onDismiss();
					}
				};
				picker.setTitle(label);
				picker.setAlphaEnabled(true);
				picker.setDropperEnabled(pickerEnabled);
				picker.createView(context);
			}
		});
		layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** One button per effect of the shared BitmapEffect; the choice becomes the image's filter. */
	private static void addFilterChoices(Context context, LinearLayout layout, final ImageElement image, final BitmapEffect effects, final Runnable changed) {
		final ArrayList<ImageFilter> list = effects.getEffects();
		for (int i = 0; i < list.size(); i++) {
			final ImageFilter effect = list.get(i);
			Button button = new Button(context);
			button.setText(effects.getEffectLabel(effect));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FilterData data = new FilterData(image.getFilter().toSpec());
					effects.setEffect(effect, data);
					image.setFilter(data.toSpec());
					changed.run();
				}
			});
			layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Colour adjustment dialog of an image layer: one slider per ColorMatrix slot over a working
	 * copy, applied to the image on every change; the reset button asks first
	 * (ColorMatrixResetClickListener, which reopens this dialog).
	 */
	public static void showFilterDialog(final Context context, final ImageElement element, final ColorMatrix colorMatrix, final EditCallback callback, final int index) {
		// colorMatrix is the dialog's working copy; a reset reopens the dialog with it, so the
		// image takes it over first when it differs.
		if (element.getColorFilter().differsFrom(colorMatrix)) {
			element.setColorAndFilter(colorMatrix.toSpec(true), element.getFilter().toSpec());
			element.setModified(true);
			callback.onElementEditedAt(element, index);
		}
		MessageDialog old = colorDialog != null ? colorDialog.get() : null;
		if (old != null) {
			colorDialog = null;
			old.dismiss();
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int p = LocaleManager.dpToPx(context, 8);
		layout.setPadding(p, p, p, p);
		addColorMatrixRows(context, layout, element, colorMatrix, callback, index);
		final MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleAndMessage(LocaleManager.getString2(context, 135), null);
		dialog.setCustomView(layout);
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog d, int which) {
				d.dismiss();
			}
		});
		colorDialog = new WeakReference<>(dialog);
		dialog.show();
	}

	/**
	 * One slider per ColorMatrix slot over work, applied to the image on every change, and the
	 * reset button (asks first, then reopens the colour dialog with the reset values).
	 */
	private static void addColorMatrixRows(final Context context, LinearLayout layout, final ImageElement element, final ColorMatrix work,
										   final EditCallback callback, final int index) {
		final int[] slots = {0, 1, 2, 3, 4, 5, 6};
		final int[][] ranges = {{-100, 100}, {-100, 100}, {-100, 100}, {0, 200}, {2000, 12000}, {-100, 100}, {-180, 180}};
		// exposure, brightness, contrast, saturation, temperature, tint, hue (as the colour filters
		// label them)
		final int[] labels = {437, 438, 439, 435, 436, 440, 434};
		final LSlider[] sliders = new LSlider[slots.length];
		for (int i = 0; i < slots.length; i++) {
			final int slot = slots[i];
			sliders[i] = addSlider(context, layout, LocaleManager.getString2(context, labels[i]), ranges[i][0], ranges[i][1], work.getValue(slot), null, new IntSetter() {
				@Override
				public void set(int value) {
					work.setValue(slot, value);
					element.setColorAndFilter(work.toSpec(true), element.getFilter().toSpec());
					element.setModified(true);
					callback.onElementEditedAt(element, index);
				}
			});
		}
		ImageButton reset = ViewUtils.newPlainCompatViewH(context);
		reset.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, com.guru.rummy.R.drawable.ic_reset));
		reset.setOnClickListener(new ColorMatrixResetClickListener(context, work, sliders, slots, element, callback, index));
		layout.addView(reset, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** The open colour dialog, closed when a reset reopens it. */
	private static WeakReference<MessageDialog> colorDialog;

	/**
	 * Draws value as a dash pattern line (DashPattern form "1:1:2:4", "" solid) into the button's
	 * image, in the tint's default colour.
	 */
	public static void applyTintedIcon(ImageButton button, String value, ColorStateList tint) {
		Context context = button.getContext();
		int w = LocaleManager.dpToPx(context, 32);
		int h = LocaleManager.dpToPx(context, 16);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(h / 6f, 1f));
		paint.setColor(tint != null ? tint.getDefaultColor() : 0xff808080);
		DashPattern dash = new DashPattern();
		dash.setDashPattern(30, value, 4);
		DashPathEffect effect = dash.getDashPathEffect();
		paint.setPathEffect(effect);
		canvas.drawLine(0, h / 2f, w, h / 2f, paint);
		button.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}

	/**
	 * Pattern presets with their icons, a lock box (listener's isLocked/setLocked) and a 0-100
	 * slider, above anchor; closing reports onClosed.
	 */
	public static void showRatioPopup(final Context context, View anchor, final RatioPanelListener listener) {
		final OverflowPopup popup = new OverflowPopup(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int p = LocaleManager.dpToPx(context, 6);
		layout.setPadding(p, p, p, p);
		ColorStateList tint = LocaleManager.getIconTintColor(context);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		String current = listener.getRatio();
		for (final String pattern : PATTERNS) {
			ImageButton b = ViewUtils.newPlainCompatViewH(context);
			applyTintedIcon(b, pattern, tint);
			b.setSelected(pattern.equals(current));
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.setRatio(pattern);
					popup.dismiss();
				}
			});
			row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		layout.addView(row);
		final CheckBox lock = new CheckBox(context);
		lock.setChecked(listener.isLocked());
		lock.setText(LocaleManager.getString2(context, 166));
		lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setLocked(lock.isChecked());
			}
		});
		layout.addView(lock);
		addSlider(context, layout, "", 0, 100, listener.getSliderValue(), null, new IntSetter() {
			@Override
			public void set(int value) {
				listener.setSliderValue(value);
			}
		});
		popup.setDismissListener(new OverflowPopup.DismissListener() {
			@Override
			public void onDismiss(OverflowPopup dlg) {
				listener.onClosed();
			}
		});
		popup.setContentView(layout);
		popup.showAbove(anchor);
	}
}
