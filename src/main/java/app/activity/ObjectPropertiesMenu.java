/*
 * Builds the editors that open when a drawing item asks to be edited through onEdit. Text layers
 * get a modal dialog whose controls write into a private TextPreview; the values are copied back
 * to the layer only when button 0 is pressed. Any other item gets a dropdown popup whose sliders,
 * buttons and checkboxes write straight into the item and repaint the host view. The popup path
 * calls onUpdate on the item and passes it to dispatchEdit when the popup is dismissed, and the
 * dialog path does so only on confirmation. The context, host view and change listener are held
 * weakly, so each editor first checks that the context and view can still be fetched.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.res.LocaleManager;

import app.drawing.AdjustShape;
import app.drawing.ArrowShape;
import app.drawing.FontFace;
import app.drawing.ObjectChangeListener;
import app.drawing.OpacityShape;
import app.drawing.PathShape;
import app.drawing.PathShape2;
import app.drawing.PhotoItem;
import app.drawing.PhotoItem.ItemListener;
import app.drawing.PolygonShape;
import app.drawing.RoundShape;
import app.drawing.SidesShape;
import app.drawing.StarShape;
import app.drawing.StrokedShape;
import app.drawing.TextLayer;
import app.drawing.TriangleShape;

import com.guru.rummy.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LSlider.OnSliderChangeListener;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.MessageDialog.ButtonClickListener;
import lib.ui.widget.MessageDialog.ChoiceListener;
import lib.ui.widget.MessageDialog.DismissCallback;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.OverflowPopup.DismissListener;
import lib.ui.widget.ViewUtils;

/**
 * Acts as the item listener for drawing items. It keeps no editing state of its own between calls:
 * every popup or dialog builds fresh views, and each control's listener captures the item it edits
 * through final locals.
 */
public class ObjectPropertiesMenu implements ItemListener {
	/**
	 * Held through weak references so that this menu does not keep the activity, the canvas view
	 * or the listener alive. getContext, getView and the handler lookup in dispatchEdit can
	 * therefore return null once the referent has been collected.
	 */
	private WeakReference<Context> contextRef;
	private WeakReference<View> viewRef;
	private WeakReference<ObjectChangeListener> handlerRef;

	public ObjectPropertiesMenu(Context context, View view, ObjectChangeListener listener) {
		contextRef = new WeakReference<Context>(context);
		viewRef = new WeakReference<View>(view);
		handlerRef = new WeakReference<ObjectChangeListener>(listener);
	}

	/**
	 * Returns the host view that the editors repaint and anchor to, or null once it has been
	 * collected; showChoiceRow relies on the null case and skips the repaint.
	 */
	protected final View getView() {
		return viewRef.get();
	}

	/**
	 * Opens a small popup above the given button with a single slider whose value feeds the
	 * preview's alpha at once. The value reaches the layer only later, when the text dialog's
	 * confirm handler copies preview.getStyle() into layer.setAlpha.
	 */
	private void showScalePopup(final Context context, final TextPreview preview, final Button button) {
		final OverflowPopup popup = new OverflowPopup(context);
		final int padding = LocaleManager.dpToPx(context, 8);
		final LinearLayout layout = new LinearLayout(context);
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setMinimumWidth(LocaleManager.dpToPx(context, 280));
		final LSlider slider = new LSlider(context);
		// The slider is limited to 50..150, and its start position is read from the preview, so
		// opening the popup twice continues from the last value that was set.
		slider.setRange(50, 150);
		slider.setProgress(preview.getStyle());
		slider.setOnSliderChangeListener(new OnSliderChangeListener() {
			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return value + "%";
			}

			@Override
			public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
				// Only the preview changes here and the host view is not repainted, so closing the
				// text dialog without confirming leaves the layer untouched.
				preview.setAlpha(progress);
			}
		});
		layout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		popup.setContentView(layout);
		popup.showAbove(button);
	}

	@Override
	public void onEdit(PhotoItem element, float x, float y, String title) {
		// Only the "ObjectMenu" title is handled; a null title would throw a NullPointerException
		// from equals. The unbraced else pairs with the inner instanceof test, so TextLayer items
		// open the text dialog and every other item opens the property popup.
		if (title.equals("ObjectMenu"))
			if (element instanceof TextLayer)
				showTextEditor((TextLayer) element);
			else
				showPropertyEditor(element, x, y);
	}

	/**
	 * Gets the context.
	 */
	protected final Context getContext() {
		// Returns null once the activity has been collected; both editor builders check for that
		// and return without showing anything.
		return contextRef.get();
	}

	/**
	 * Notifies the listener that an object has changed.
	 */
	private void dispatchEdit(PhotoItem item) {
		// Looks up the listener at call time, so a collected listener makes this a no-op instead
		// of an error.
		final ObjectChangeListener handler = handlerRef.get();
		if (handler != null)
			try {
				handler.onObjectChanged(item);
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}

	/**
	 * Shows only the first row of the table and adds a row of page buttons that
	 * switch between the rows tagged with a label.
	 */
	private static LinearLayout buildPagedRow(final Context context, final TableLayout table, final TableLayout.LayoutParams flexParams) {
		// Shared mutable state for the closures below: slot 0 is the first paged row index, slot 1
		// the last, slot 2 the row currently shown, and slot 3 the current page of buttons. An int
		// array is used because anonymous classes can only capture final locals.
		final int[] state = new int[] {
			0,
			table.getChildCount() - 1,
			0,
			0,
		};

		// Hides every row except the one in slot 2, so at first only row 0 is visible.
		for (int index = state[0]; index <= state[1]; ++index
				)
			table.getChildAt(index).setVisibility(index == state[2] ? View.VISIBLE : View.GONE);

		final TableRow groupRow = new TableRow(context);
		groupRow.setGravity(Gravity.CENTER_VERTICAL);
		// The button row is appended after slot 1 was fixed at the old last index, so the loops
		// over rows never hide the button row itself.
		table.addView(groupRow, flexParams);

		final TableRow.LayoutParams groupParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		groupParams.column = 0;
		groupParams.span = 2;

		final LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.setGravity(Gravity.CENTER_VERTICAL);
		groupRow.addView(buttonRow, groupParams);

		// Switches the visible row to the one whose index is stored in the clicked button's tag,
		// and marks that button as selected.
		final OnClickListener handler = new OnClickListener() {
			@Override
			public void onClick(View v) {
				state[2] = (Integer) v.getTag();

				for (int index = state[0]; index
						<= state[1]; ++index
						) {
					table.getChildAt(index).setVisibility(index == state[2] ? View.VISIBLE : View.GONE);
					// Row index and button index are used interchangeably here, which matches
					// because each row creates its button in row order.
					buttonRow.getChildAt(index).setSelected(index == state[2]);
				}
			}
		};

		final int posCount = state[1] - state[0] + 1;
		// Rounds up to whole pages of four buttons: 6 rows give 6/4 = 1 plus 1 for the remainder,
		// so 2 pages and an 8-slot array; 4 rows give exactly 1 page.
		final int pageCount = posCount / 4 + (posCount % 4 != 0 ? 1 : 0);
		final View[] pageButtons = new View[pageCount * 4];
		int buttonCount = 0;
		final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		for (int index = state[0]; index <= state[1]; ++index
				) {
			// A String tag turns the row into a page button with that text. An OnClickListener tag
			// makes a button with a fixed label that runs the caller's listener instead of
			// switching rows. Rows with no tag get no button.
			final Object obj = table.getChildAt(index).getTag();
			String buttonText = null;
			OnClickListener listener = null;

			if (obj != null)
				if (obj instanceof String) {
					buttonText = (String) obj;
					listener = handler;
				} else if (obj instanceof OnClickListener) {
					final OnClickListener userHandler = (OnClickListener) obj;
					// For a listener tag the button's own tag is still the row index, but the
					// click goes to the caller's listener, so the row visibility is not changed by
					// this button.
					buttonText = LocaleManager.getString2(context, 53);
					listener = userHandler;
				}

			if (buttonText != null) {
				final Button button = ViewUtils.newCompatFrameView(context);

				button.setSingleLine();
				button.setText(buttonText);
				button.setTag(index);
				buttonRow.addView(button, buttonParams);
				button.setOnClickListener(listener);
				button.setSelected(index == state[2]);
				pageButtons[buttonCount] = button;
				++buttonCount;
			}
		}

		// Fills the last page with Space views that have the same weight, so a partly filled page
		// keeps each button at a quarter of the row's width; with 6 rows, slots 6 and 7 become
		// spaces.
		for (; buttonCount < pageButtons.length; ++buttonCount
				) {
			final View space = new Space(context);

			buttonRow.addView(space, buttonParams);
			pageButtons[buttonCount] = space;
		}

		// With more than four page buttons, only the first four are shown, and a trailing button
		// steps through the pages.
		if (pageCount > 1) {
			for (int index = 0; index < pageButtons.length; ++index
					)
				pageButtons[index].setVisibility(index < 4 ? View.VISIBLE : View.GONE);

			final ImageButton button = ViewUtils.newPlainCompatViewH(context);

			button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_more));
			buttonRow.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Advances the page and wraps to 0 after the last one; with 2 pages the clicks
					// go 0, 1, 0 and so on.
					state[3] = state[3] + 1;

					if (state[3] >= pageCount)
						state[3] = 0;

					final int minPos = state[3] * 4;
					final int maxPos = minPos + 4;

					for (int index = 0; index
							< pageButtons.length; ++index
							)
						pageButtons[index].setVisibility(index >= minPos && index < maxPos ? View.VISIBLE : View.GONE);

					// Opening a page also selects its first button, so the visible row always
					// belongs to the visible page; minPos is page times 4, for example 4 on page
					// 1.
					handler.onClick(pageButtons[minPos]);
				}
			});
		}

		// Returned so that a caller can reach the page buttons by child index; the button row
		// holds the page buttons in slot order, followed by the page-step button when there is
		// more than one page.
		return buttonRow;
	}

	/**
	 * Shows a popup to edit the properties of a shape.
	 */
	private void showPropertyEditor(final PhotoItem element, float x, float y) {
		// Both weak references must still resolve, because the control listeners repaint this view
		// and the popup is anchored to it.
		final Context context = getContext();
		final View view = getView();

		if (context == null || view == null)
			return;

		final OverflowPopup dialog = new OverflowPopup(context);
		final int padding = LocaleManager.dpToPx(context, 4);
		final LinearLayout layout = new LinearLayout(context);
		final ColorStateList tintList = LocaleManager.getIconTintColor(context);
		final TableRow.LayoutParams groupParams;
		final TableLayout.LayoutParams rowParams;

		// The popup content is at least as wide as the host view, and the table gets the same
		// width with weight 1.
		layout.setMinimumWidth(view.getWidth());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		/*
		 * Property editor.
		 */
		{
			final TableLayout table = new TableLayout(context);

			table.setPadding(padding, 0, padding, 0);
			// Column 1 holds the sliders; letting it both stretch and shrink makes the sliders
			// take whatever width the capped labels in column 0 leave over.
			table.setColumnShrinkable(1, true);
			table.setColumnStretchable(1, true);

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getWidth(),
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);

			params.topMargin = padding;
			layout.addView(table, params);
			rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			rowParams.bottomMargin = padding;

			final TableRow.LayoutParams labelParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);

			labelParams.column = 0;

			final TableRow.LayoutParams sliderParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);

			sliderParams.column = 1;
			groupParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			groupParams.column = 0;
			groupParams.span = 2;

			// Labels in column 0 are capped at 120dp so that long localized texts cannot squeeze
			// the slider column.
			final int labelMaxWidth = LocaleManager.dpToPx(context, 120);
			TableRow row;
			String text;
			LSlider slider;
			LRangeButton titleView;

			// The instanceof checks run in this order and only the first match builds controls, so
			// an item that is an instance of several of these types gets only the first matching
			// set.
			if (element instanceof StrokedShape) {
				final StrokedShape item = (StrokedShape) element;
				text = LocaleManager.getString2(context, 151);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				// Stroke width runs from 1 to 200 pixels; each change is written to the item at
				// once and the host view is repainted, while the change listener is told only when
				// the popup is dismissed.
				slider.setRange(1, 200);
				slider.setProgress(item.getStrokeWidth());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "px";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						item.setStrokeWidth(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);

				// Arrow shapes are also stroked shapes, so they get the stroke row plus an arrow
				// size row from 0 to 100 percent.
				if (item instanceof ArrowShape) {
					final ArrowShape arrow = (ArrowShape) item;
					text = LocaleManager.getString2(context, 610);
					row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(text);
					table.addView(row, rowParams);
					slider = new LSlider(context);
					slider.setRange(0, 100);
					slider.setProgress(arrow.getArrowSize());
					slider.setOnSliderChangeListener(new OnSliderChangeListener() {
						@Override
						public void onStartTrackingTouch(LSlider slider) {
						}

						@Override
						public void onStopTrackingTouch(LSlider slider) {
						}

						@Override
						public String formatValue(int value) {
							return value + "%";
						}

						@Override
						public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
							arrow.setArrowSize(progress);
							view.postInvalidate();
						}
					});
					titleView = new LRangeButton(slider, context);
					titleView.setText(text);
					titleView.setMaxWidth(labelMaxWidth);
					row.addView(titleView, labelParams);
					row.addView(slider, sliderParams);
				}

				// This checkbox row has no tag, and this branch never calls buildPagedRow, so all
				// of its rows stay visible at once.
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				table.addView(row, rowParams);

				final CheckBox check = ViewUtils.newStartCenteredView(context);

				check.setSingleLine();
				check.setText(LocaleManager.getString2(context, 156));
				check.setChecked(item.isFilled());
				check.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						item.setFilled(check.isChecked());
						view.postInvalidate();
					}
				});
				row.addView(check, groupParams);
			} else if (element instanceof SidesShape) {
				final SidesShape item = (SidesShape) element;

				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				table.addView(row, rowParams);

				// Preset side counts offered as direct buttons; any other count is reached through
				// the trailing more button.
				final int[] values = new int[] {
					3,
					5,
					7,
					9,
					11,
				};
				// One extra slot holds the more button, which is highlighted whenever the current
				// count is not one of the presets.
				final View[] sideButtons = new View[values.length + 1];
				final int[] holder = new int[] {
					item.getSides()
				};
				// Writes the chosen count from holder into the shape, repaints, and moves the
				// selection: for 7 only the third preset is selected, and for 13 none is, so the
				// more button is.
				final Runnable updater = new Runnable() {
					@Override
					public void run() {
						final int value = holder[0];

						item.setSides(value);
						view.postInvalidate();

						boolean found = false;

						for (int index = 0; index
								< values.length; ++index
								)
							if (values[index] == value) {
								sideButtons[index].setSelected(true);
								found = true;
							} else
								sideButtons[index].setSelected(false);

						sideButtons[values.length].setSelected(!found);
					}
				};
				final OnClickListener handler = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The more button carries tag -1, and any negative tag opens the full
						// list; the preset buttons carry their own count as the tag.
						final Integer posValue = (Integer) v.getTag();

						if (posValue != null)
							if (posValue < 0) {
								final int value = holder[0];
								// Lists 15 odd counts from (0+1)*2+1 = 3 up to (14+1)*2+1 = 31. If
								// the current count is not among them, selectPos stays -1 and no
								// entry is preselected.
								final int count = 15;
								final String[] labels = new String[count];
								int selectPos = -1;

								for (int index = 0; index
										< count; ++index
										) {
									final int sideCount = (index + 1) * 2 + 1;

									labels[index] = "" + sideCount;

									if (sideCount == value)
										selectPos = index;
								}

								final MessageDialog dialog = new MessageDialog(context);

								dialog.setItems(labels, selectPos);
								dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
								dialog.setChoiceListener(new ChoiceListener() {
									@Override
									public void onChoiceSelected(MessageDialog dialog, int pos) {
										dialog.dismiss3();
										// Inverts the label formula, so choosing position 6 sets
										// (6+1)*2+1 = 15 sides.
										holder[0] = (pos + 1) * 2 + 1;
										updater.run();
									}
								});
								dialog.setButtonClickListener(new ButtonClickListener() {
									@Override
									public void onButtonClicked(MessageDialog dialog, int button) {
										dialog.dismiss3();
									}
								});
								dialog.show();
							} else {
								holder[0] = posValue;
								updater.run();
							}
					}
				};
				final LinearLayout buttonRow = new LinearLayout(context);

				buttonRow.setOrientation(LinearLayout.HORIZONTAL);
				row.addView(buttonRow, groupParams);

				final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);

				for (int index = 0; index < values.length; ++index
						) {
					final Button button = ViewUtils.newCompatFrameView(context);

					button.setText("" + values[index]);
					button.setTag(values[index]);
					button.setOnClickListener(handler);
					buttonRow.addView(button, buttonParams);
					sideButtons[index] = button;
				}

				final ImageButton button = ViewUtils.newPlainCompatViewH(context);

				button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_more));
				button.setTag(-1);
				button.setOnClickListener(handler);
				buttonRow.addView(button, buttonParams);
				sideButtons[values.length] = button;
				// Runs once while building so that the button highlight matches the shape's
				// current count; it also writes that same count back to the shape.
				updater.run();
				/*
				 * Stroke width.
				 */
				text = LocaleManager.getString2(context, 151);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(1, 200);
				slider.setProgress(item.getStrokeWidth());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "px";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						item.setStrokeWidth(progress);
						item.getShapeSize();
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				table.addView(row, rowParams);

				final CheckBox check = ViewUtils.newStartCenteredView(context);

				check.setSingleLine();
				check.setText(LocaleManager.getString2(context, 156));
				check.setChecked(item.isFilled());
				check.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						item.setFilled(check.isChecked());
						view.postInvalidate();
					}
				});
				row.addView(check, groupParams);
			} else if (element instanceof PathShape) {
				final PathShape shape = (PathShape) element;
				// Read once when the popup opens; it decides whether the two marker rows can ever
				// be enabled while this popup is shown.
				final boolean doubleRing = shape.getRepeatCount() > 0;
				final ArrayList<View> mainGroup = new ArrayList<View>();
				final ArrayList<View> markerGroup = new ArrayList<View>();

				text = LocaleManager.getString2(context, 131);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				// A step of 360 degrees disables the other controls through the enabled check
				// below; 1 is the smallest step the slider allows.
				slider.setRange(1, 360);
				slider.setProgress(shape.getStepAngle());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "\u00B0";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setStepAngle(progress);
						view.postInvalidate();

						// Reads the group lists at call time, so after buildPagedRow it toggles
						// the page buttons placed in the lists, not the sliders.
						final boolean enabled = progress < 360;

						ViewUtils.setEnabledAll(mainGroup, enabled);

						if (doubleRing)
							ViewUtils.setEnabledAll(markerGroup, enabled);
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				text = LocaleManager.getString2(context, 130);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				// The start angle stops at 359 because 360 would equal 0.
				slider.setRange(0, 359);
				slider.setProgress(shape.getStartAngle());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "\u00B0";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setStartAngle(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				// The start angle label and slider form the group that depends only on the step
				// angle.
				mainGroup.add(titleView);
				mainGroup.add(slider);
				text = LocaleManager.getString2(context, 155) + " 1";
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(0, 100);
				slider.setProgress(shape.getChannelValue(0));
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setChannelValue(0, progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				// The marker label and slider are enabled only when the shape repeats and the step
				// angle is below 360.
				markerGroup.add(titleView);
				markerGroup.add(slider);
				text = LocaleManager.getString2(context, 155) + " 2";
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(0, 100);
				slider.setProgress(shape.getChannelValue(1));
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setChannelValue(1, progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				markerGroup.add(titleView);
				markerGroup.add(slider);
				/*
				 * With page buttons, the page buttons of the rows are enabled instead.
				 */
				final LinearLayout pageRow = buildPagedRow(context, table, rowParams);

				// All four rows here carry a String tag, so the button row holds four page
				// buttons; children 1 to 3 are the buttons for the start angle and the two marker
				// rows, and they replace the sliders in the enable groups.
				if (pageRow.getChildCount() >= 4) {
					mainGroup.clear();
					mainGroup.add(pageRow.getChildAt(1));
					markerGroup.clear();
					markerGroup.add(pageRow.getChildAt(2));
					markerGroup.add(pageRow.getChildAt(3));
				}

				// Applies the initial enabled state from the shape's current values; with a step
				// of 360 both groups start disabled, and without repeats the marker group stays
				// disabled whatever the step.
				final boolean partialRing = shape.getStepAngle() < 360;

				ViewUtils.setEnabledAll(mainGroup, partialRing);
				ViewUtils.setEnabledAll(markerGroup, doubleRing && partialRing);
			} else if (element instanceof OpacityShape) {
				final OpacityShape shape = (OpacityShape) element;
				text = LocaleManager.getString2(context, 152);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				// Opacity is limited to 0..95 percent.
				slider.setRange(0, 95);
				slider.setProgress(shape.getOpacity());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setOpacity(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
			} else if (element instanceof TriangleShape) {
				final TriangleShape shape = (TriangleShape) element;
				text = LocaleManager.getString2(context, 156);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(0, 100);
				slider.setProgress(shape.getRound());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setRound(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
			} else if (element instanceof PathShape2) {
				final PathShape2 shape = (PathShape2) element;
				text = LocaleManager.getString2(context, 156);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(0, 100);
				slider.setProgress(shape.getRoundness());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setRoundness(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);

				// Four checkbox labels, each combining two localized strings; they line up by
				// position with the bit values below.
				final String[] labels = new String[] {
					LocaleManager.getString2(context, 106) + " - " + LocaleManager.getString2(context,
							103),
					LocaleManager.getString2(context, 106) + " - " + LocaleManager.getString2(context,
							105),
					LocaleManager.getString2(context, 108) + " - " + LocaleManager.getString2(context,
							103),
					LocaleManager.getString2(context, 108) + " - " + LocaleManager.getString2(context,
							105),
				};
				final int[] values = new int[] {
					1,
					2,
					4,
					8,
				};
				// Used only to set the initial checked states; the click handler reads the shape's
				// flags again so that earlier clicks in the same popup are kept.
				final int flags = shape.getFlags();
				final OnClickListener handler = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Integer value = (Integer) v.getTag();

						if (value != null) {
							final int _flags = shape.getFlags();
							// Sets or clears just the clicked bit: with flags 5 (bits 1 and 4),
							// unchecking the box tagged 4 leaves 5 & ~4 = 1, and checking the box
							// tagged 2 gives 7.
							final int newFlags = ((CheckBox) v).isChecked() ? _flags | value : _flags & ~value;

							shape.setFlags(newFlags);
							view.postInvalidate();
						}
					}
				};

				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				table.addView(row, rowParams);

				final boolean rtl = LocaleManager.isRtlLayout(context);
				final LinearLayout body = new LinearLayout(context);

				// The grid container is forced left to right so the column order of the four boxes
				// stays fixed; right-to-left is then applied to each checkbox alone, which mirrors
				// only its box and text.
				body.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
				body.setOrientation(LinearLayout.VERTICAL);
				row.addView(body, groupParams);

				final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				LinearLayout line = null;

				for (int index = 0; index < labels.length; ++index
						) {
					if (line == null) {
						line = new LinearLayout(context);
						line.setOrientation(LinearLayout.HORIZONTAL);
						body.addView(line);
					}

					final CheckBox check = ViewUtils.newStartCenteredView(context);

					if (rtl)
						check.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);

					check.setSingleLine();
					check.setText(labels[index]);
					check.setTag(values[index]);
					check.setChecked((values[index] & flags) != 0);
					check.setOnClickListener(handler);
					line.addView(check, params2);

					// Starts a new line after every second checkbox, which gives a two by two
					// grid.
					if ((index + 1) % 2 == 0)
						line = null;
				}
			} else if (element instanceof PolygonShape) {
				final PolygonShape shape = (PolygonShape) element;
				final int[] iconIds = new int[] {
					R.drawable.ic_polygon_round_in,
					R.drawable.ic_polygon_round_out,
					R.drawable.ic_polygon_round_all,
				};
				// Tags sent to setRoundMode, in the same order as the icons above.
				final int[] values = new int[] {
					1,
					2,
					0,
				};
				final ImageButton[] roundButtons = new ImageButton[values.length];
				// The mode at opening time only seeds the initial selection; later clicks update
				// the selection directly in the handler.
				final int holder = shape.getRoundMode();
				final OnClickListener handler = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Integer value = (Integer) v.getTag();

						if (value != null) {
							shape.setRoundMode(value);
							view.postInvalidate();

							for (int index = 0; index
									< values.length; ++index
									)
								roundButtons[index].setSelected(values[index] == value);
						}
					}
				};

				for (int index = 0; index < values.length; ++index
						) {
					final ImageButton button = ViewUtils.newPlainCompatViewH(context);

					button.setImageDrawable(LocaleManager.getTintedDrawable(context, iconIds[index], tintList));
					button.setTag(values[index]);
					button.setSelected(values[index] == holder);
					button.setOnClickListener(handler);
					roundButtons[index] = button;
				}

				// The mode buttons are usable only when both rounding and concave length are above
				// zero; this runs at build time and after each change to either slider.
				final Runnable updater = new Runnable() {
					@Override
					public void run() {
						final boolean roundOn = shape.getRound() > 0;
						final boolean enabled = roundOn && shape.getConcaveLength() > 0;

						for (final ImageButton button : roundButtons)
							button.setEnabled(enabled);
					}
				};

				text = LocaleManager.getString2(context, 160);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				// Side count runs from 3 to 24.
				slider.setRange(3, 24);
				slider.setProgress(shape.getNumberOfSides());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return null;
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setNumberOfSides(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				text = LocaleManager.getString2(context, 162);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(0, 95);
				slider.setProgress(shape.getConcaveLength());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setConcaveLength(progress);
						view.postInvalidate();
						updater.run();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				text = LocaleManager.getString2(context, 156);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(0, 100);
				slider.setProgress(shape.getRound());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setRound(progress);
						view.postInvalidate();
						updater.run();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				text = LocaleManager.getString2(context, 156) + "(+)";
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);

				final LinearLayout buttonRow = new LinearLayout(context);

				buttonRow.setOrientation(LinearLayout.HORIZONTAL);
				// The mode buttons sit in the slider column of a tagged row, so they share the
				// paging with the three slider rows above.
				row.addView(buttonRow, sliderParams);

				final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);

				for (final ImageButton button : roundButtons)
					buttonRow.addView(button, buttonParams);

				// A weighted Space as a fourth cell gives each of the three buttons a quarter of
				// the width.
				buttonRow.addView(new Space(context), buttonParams);
				updater.run();
				// All four rows here are tagged, which gives exactly one page of four buttons, so
				// no page-step button is added and the returned row is not needed.
				buildPagedRow(context, table, rowParams);
			} else if (element instanceof RoundShape) {
				final RoundShape shape = (RoundShape) element;

				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				table.addView(row, rowParams);

				final int[] iconIds = new int[] {
					R.drawable.ic_polygon_round_none,
					R.drawable.ic_polygon_round_in,
					R.drawable.ic_polygon_round_out,
					R.drawable.ic_polygon_round_all,
				};
				// Mode tags line up with the four icons by position.
				final int[] values = new int[] {
					0,
					3,
					4,
					2
				};
				final ImageButton[] roundButtons = new ImageButton[values.length];
				final int holder = shape.getRoundMode();
				final OnClickListener handler = new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Integer value = (Integer) v.getTag();

						if (value != null) {
							shape.setRoundMode(value);
							view.postInvalidate();

							for (int index = 0; index
									< values.length; ++index
									)
								roundButtons[index].setSelected(values[index] == value);
						}
					}
				};

				final LinearLayout buttonRow = new LinearLayout(context);

				buttonRow.setOrientation(LinearLayout.HORIZONTAL);
				row.addView(buttonRow, groupParams);

				final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);

				for (int index = 0; index < iconIds.length; ++index
						) {
					final ImageButton button = ViewUtils.newPlainCompatViewH(context);

					button.setImageDrawable(LocaleManager.getTintedDrawable(context, iconIds[index], tintList));
					button.setTag(values[index]);
					button.setSelected(values[index] == holder);
					button.setOnClickListener(handler);
					buttonRow.addView(button, buttonParams);
					roundButtons[index] = button;
				}

				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				table.addView(row, rowParams);

				final int[] values2 = new int[] {
					4,
					8,
					12,
					16,
					20,
				};
				// Preset step sizes plus one slot for the more button, which is highlighted when
				// the current step is not a preset.
				final View[] stepButtons = new View[values2.length + 1];
				final int[] holder2 = new int[] {
					shape.getStepSize()
				};
				final Runnable updater = new Runnable() {
					@Override
					public void run() {
						final int value = holder2[0];

						shape.setStepSize(value);
						view.postInvalidate();

						boolean found = false;

						for (int index = 0; index
								< values2.length; ++index
								)
							if (values2[index] == value) {
								stepButtons[index].setSelected(true);
								found = true;
							} else
								stepButtons[index].setSelected(false);

						stepButtons[values2.length].setSelected(!found);
					}
				};
				final OnClickListener handler2 = new OnClickListener() {
					@Override
					public void onClick(final View v) {
						final Integer posValue = (Integer) v.getTag();

						if (posValue != null)
							if (posValue < 0) {
								final int value = holder2[0];
								// Lists 16 multiples of four from (0+1)*4 = 4 to (15+1)*4 = 64;
								// position 4 maps back to (4+1)*4 = 20.
								final int count = 16;
								final String[] labels = new String[count];
								int selectPos = -1;

								for (int index = 0; index
										< count; ++index
										) {
									final int stepSize = (index + 1) * 4;

									labels[index] = "" + stepSize;

									if (stepSize == value)
										selectPos = index;
								}

								final MessageDialog dialog = new MessageDialog(context);

								dialog.setItems(labels, selectPos);
								dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
								dialog.setChoiceListener(new ChoiceListener() {
									@Override
									public void onChoiceSelected(MessageDialog dialog, int pos) {
										dialog.dismiss3();
										holder2[0] = (pos + 1) * 4;
										updater.run();
									}
								});
								dialog.setButtonClickListener(new ButtonClickListener() {
									@Override
									public void onButtonClicked(MessageDialog dialog, int button) {
										dialog.dismiss3();
									}
								});
								dialog.show();
							} else {
								holder2[0] = posValue;
								updater.run();
							}
					}
				};
				final LinearLayout buttonRow2 = new LinearLayout(context);

				buttonRow2.setOrientation(LinearLayout.HORIZONTAL);
				row.addView(buttonRow2, groupParams);

				final LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);

				for (int index = 0; index < values2.length; ++index
						) {
					final Button button = ViewUtils.newCompatFrameView(context);

					button.setText("" + values2[index]);
					button.setTag(values2[index]);
					button.setOnClickListener(handler2);
					buttonRow2.addView(button, buttonParams2);
					stepButtons[index] = button;
				}

				final ImageButton button = ViewUtils.newPlainCompatViewH(context);

				button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_more));
				button.setTag(-1);
				button.setOnClickListener(handler2);
				buttonRow2.addView(button, buttonParams2);
				stepButtons[values2.length] = button;
				// Runs once so the step highlight matches the shape; like the sides editor, it
				// also writes the current value back.
				updater.run();
			} else if (element instanceof AdjustShape) {
				final AdjustShape shape = (AdjustShape) element;

				text = LocaleManager.getString2(context, 103);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				// Brightness and contrast run from -100 to 100 percent, with 0 in the middle of
				// the slider.
				slider.setRange(-100, 100);
				slider.setProgress(shape.getBrightness());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setBrightness(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
				text = LocaleManager.getString2(context, 105);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(-100, 100);
				slider.setProgress(shape.getContrast());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						shape.setContrast(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
			} else if (element instanceof StarShape) {
				final StarShape item = (StarShape) element;
				text = LocaleManager.getString2(context, 156);
				row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(text);
				table.addView(row, rowParams);
				slider = new LSlider(context);
				slider.setRange(0, 100);
				slider.setProgress(item.getRoundness());
				slider.setOnSliderChangeListener(new OnSliderChangeListener() {
					@Override
					public void onStartTrackingTouch(LSlider slider) {
					}

					@Override
					public void onStopTrackingTouch(LSlider slider) {
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}

					@Override
					public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
						item.setRoundness(progress);
						view.postInvalidate();
					}
				});
				titleView = new LRangeButton(slider, context);
				titleView.setText(text);
				titleView.setMaxWidth(labelMaxWidth);
				row.addView(titleView, labelParams);
				row.addView(slider, sliderParams);
			}
		}
		dialog.setContentView(layout);
		// Every live edit above only repaints; the item's onUpdate and the change notification
		// happen once, when the popup closes.
		dialog.setDismissListener(new DismissListener() {
			@Override
			public void onDismiss(OverflowPopup dialog) {
				element.onUpdate();
				dispatchEdit(element);
			}
		});
		// The popup drops from the host view at the touch y, shifted down by 48dp for stroked
		// shapes and by 8dp for all other items.
		dialog.showDropDown(view, 2, 9, 0, (int) y + (element instanceof StrokedShape ? LocaleManager.dpToPx(context,
				48) : LocaleManager.dpToPx(context, 8)), false);
	}

	/**
	 * Applies a font choice to the preview and to the font button, which shows the face's display
	 * name in that face.
	 */
	private void applyFontSelection(TextPreview preview, Button button, FontFace face, String fontName) {
		preview.setFont(face);
		preview.setCaption(fontName);
		button.setTypeface(face.getTypeface());
		button.setText(face.getDisplayName());
	}

	/**
	 * Shows dialog to configure settings for text.
	 */
	private void showTextEditor(final TextLayer layer) {
		// Edits are staged in a TextPreview that holds its own TextLayer, so cancelling leaves the
		// real layer unchanged; the context has to be a BaseActivity because the font helpers cast
		// it.
		final Context context = getContext();
		final View view = getView();

		if (context == null || view == null)
			return;

		final MessageDialog dialog = new MessageDialog(context);
		final LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);

		final int padding = LocaleManager.dpToPx(context, 8);
		final ColorStateList tintList = LocaleManager.getIconTintColor(context);
		final TextPreview preview = new TextPreview(context);
		final int previewHeight = LocaleManager.dpToPx(context, 100);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, previewHeight);

		params.bottomMargin = padding;
		layout.addView(preview, params);

		final EditText text = ViewUtils.newPlainCompatView(context);

		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		text.setLines(5);
		text.setGravity(Gravity.TOP);

		final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				1);

		layout.addView(text, params2);
		text.setText(layer.getText());
		// Each keystroke updates the preview, which keeps at most the first two lines.
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				preview.updateText(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		final CheckBox box = ViewUtils.newStartCenteredView(context);

		box.setText(LocaleManager.getString2(context, 164));
		layout.addView(box, params2);

		final LinearLayout chooserRow = new LinearLayout(context);

		chooserRow.setOrientation(LinearLayout.HORIZONTAL);
		chooserRow.setPadding(0, padding, 0, 0);
		layout.addView(chooserRow, params2);

		final Button chooser2 = ViewUtils.newCompatFrameView(context);

		chooserRow.addView(chooser2, params2);
		// This button opens the size choices and shows the label of the current size; its text is
		// set further down, once the layer's size is known.
		chooser2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showChoiceRow(context, preview, chooser2);
			}
		});

		final Button chooser1 = ViewUtils.newCompatFrameView(context);

		chooser1.setText(LocaleManager.getString2(context, 602));
		chooserRow.addView(chooser1, params2);
		// Opens the alpha slider popup anchored above this button.
		chooser1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showScalePopup(context, preview, chooser1);
			}
		});

		final LinearLayout fontRow = new LinearLayout(context);

		fontRow.setOrientation(LinearLayout.HORIZONTAL);
		fontRow.setPadding(0, padding, 0, 0);
		layout.addView(fontRow, params2);

		final Button fontLabel = ViewUtils.newCompatFrameView(context);
		// Shared by the previous, next and picker buttons, so every way of choosing a font updates
		// the preview and the label the same way.
		final FontPicker.FontSelectedListener listener = new FontPicker.FontSelectedListener() {
			@Override
			public void onFontChosen(FontFace font, String path) {
				applyFontSelection(preview, fontLabel, font, path);
			}
		};

		final ImageButton button1 = ViewUtils.newPlainCompatViewH(context);

		button1.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_minus, tintList));
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps to the previous font from the preview's current one; the plus button below
				// passes 1 for the next font.
				FontPicker.selectFont(-1, preview.getFont(), preview.getLabel(), listener);
			}
		});
		fontRow.addView(button1);
		fontLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ClassCastException is thrown here if the context is not a BaseActivity.
				FontPicker.showFontPicker((BaseActivity) context, preview.getFont(), preview.getLabel(), listener);
			}
		});
		fontRow.addView(fontLabel, params2);

		final ImageButton button2 = ViewUtils.newPlainCompatViewH(context);

		button2.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, tintList));
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FontPicker.selectFont(1, preview.getFont(), preview.getLabel(), listener);
			}
		});
		fontRow.addView(button2);
		// The preview is seeded from the layer after all the controls exist, so the later confirm
		// handler reads back the same values when nothing was changed.
		preview.updateText(layer.getText());
		box.setChecked(layer.isBold());
		preview.setSize(layer.getSize());

		final int checkItem = layer.getSize();

		// Maps the layer's size to the same labels that showChoiceRow uses: 1 and 2 get their own
		// label, and 0 or any other value gets the first label.
		if (checkItem == 1) {
			chooser2.setText(LocaleManager.getString2(context, 104));
		} else if (checkItem == 2) {
			chooser2.setText(LocaleManager.getString2(context, 105));
		} else {
			chooser2.setText(LocaleManager.getString2(context, 103));
		}

		preview.setAlpha(layer.getStyle());
		applyFontSelection(preview, fontLabel, layer.getFont(), layer.getCaption());
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dialog.setButtonClickListener(new ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int button) {
				// Button 0 confirms: it copies the text, bold flag and preview state into the
				// layer, then calls onUpdate and onAttach, repaints, and notifies the listener.
				if (button == 0) {
					layer.setText(text.getText().toString());
					layer.setBold(box.isChecked());
					layer.setSize(preview.getSize());
					layer.setAlpha(preview.getStyle());
					layer.setFont(preview.getFont());
					layer.setCaption(preview.getLabel());
					layer.onUpdate();
					layer.onAttach();
					view.postInvalidate();
					dispatchEdit(layer);
				}

				// Dismisses on every button, after the layer has been updated in the confirm case.
				dialog.dismiss3();
			}
		});
		dialog.setDismissCallback(new DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog dialog) {
			}
		});
		dialog.setCustomView(layout);
		dialog.setLandscapeSize(100, 0);
		// The dialog is shown only from the callback, once the font helper has run it, so the font
		// controls are used only after that point.
		FontPicker.ensureFontsThen((BaseActivity) context, new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	/**
	 * Draws a scaled-down text layer in the dialog. It owns its own TextLayer model, so dialog
	 * edits never touch the layer being edited until the caller copies them back.
	 */
	private static class TextPreview extends View {
		private final TextLayer model;

		/**
		 * Creates preview instance.
		 */
		public TextPreview(Context context) {
			super(context);
			setBackground(LocaleManager.createStringDrawable(context, null));
			model = new TextLayer(context);
			// The model is marked as modified and its shadow gets one gray color for both of its
			// slots, so the preview draws with the same styling each time it opens.
			model.setModified(true);

			final int strokeColor = LocaleManager.getColorCompat(context, R.color.common_gray);

			model.getShadow().setColors(strokeColor, strokeColor);
		}

		/**
		 * Updates layer text with at most the first two lines.
		 */
		public void updateText(String text) {
			String[] array = null;

			// A null text is treated as empty, and only the first two lines are kept: "a\nb\nc"
			// becomes "a\nb". String.split also drops trailing empty parts, so "a\n" becomes "a".
			if (text == null)
				text = "";

			array = text.split("\n");

			if (array != null && array.length > 0)
				if (array.length > 1)
					text = array[0] + "\n" + array[1];
				else
					text = array[0];
			else
				text = "";

			model.setText(text);
			postInvalidate();
		}

		/**
		 * Obtains selected font face.
		 */
		public FontFace getFont() {
			return model.getFont();
		}

		/**
		 * Obtains caption for the font.
		 */
		public String getLabel() {
			return model.getCaption();
		}

		/**
		 * Obtains style.
		 */
		public int getStyle() {
			return model.getStyle();
		}

		/**
		 * Each time the view is attached, ViewUtils sets it to a software layer if it would
		 * otherwise be hardware accelerated, so onDraw then renders in software.
		 */
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			ViewUtils.forceSoftwareLayerIfAccelerated(this);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			final float width = getWidth();
			final float height = getHeight();

			// The bounds are reset on every draw, so the model always fills the view's current
			// size even after a layout change.
			model.setBounds(0, 0, width, height);
			model.drawContent(canvas, true, false);
		}

		/**
		 * Sets caption for the font.
		 */
		public void setCaption(String label) {
			// Stores the caption without a redraw; applyFontSelection pairs it with setFont, which
			// does request one.
			model.setCaption(label);
		}

		/**
		 * Sets style.
		 */
		public void setAlpha(int style) {
			// Named setAlpha but forwards the value to the model's setAlpha and requests a redraw;
			// getStyle is how the dialog reads the value back.
			model.setAlpha(style);
			postInvalidate();
		}

		/**
		 * Sets font face.
		 */
		public void setFont(FontFace face) {
			model.setFont(face);
			postInvalidate();
		}

		/**
		 * Obtains size.
		 */
		public int getSize() {
			return model.getSize();
		}

		/**
		 * Sets size.
		 */
		public void setSize(int value) {
			model.setSize(value);
			postInvalidate();
		}
	}

	/**
	 * Shows three size buttons above the target button. Picking one sets the preview size, updates
	 * the target's label and closes the popup; the layer only changes on confirmation.
	 */
	private void showChoiceRow(final Context context, final TextPreview preview, final Button target) {
		final OverflowPopup dialog = new OverflowPopup(context);

		final LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.HORIZONTAL);

		final int[] values = new int[] {
			0,
			1,
			2
		};
		final String[] labels = new String[] {
			LocaleManager.getString2(context, 103),
			LocaleManager.getString2(context, 104),
			LocaleManager.getString2(context, 105),
		};

		int checkItem = -1;
		final int size = preview.getSize();

		// The search starts at index 1, so size 0 and any size that does not match fall back to
		// selecting the first button.
		for (int index = 1; index
				< values.length; ++index
				)
			if (size == values[index]) {
				checkItem = index;
				break;
			}

		if (checkItem < 0)
			checkItem = 0;

		final int itemWidth = LocaleManager.dpToPx(context, 90);

		for (int index = 0; index
				< values.length; ++index
				) {
			final Button button = ViewUtils.newCompatFrameView(context);

			button.setText(labels[index]);
			button.setMinimumWidth(itemWidth);
			button.setSelected(index == checkItem);
			final int index2 = index;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup closes before the preview is updated; the host repaint is skipped
					// if the view has been collected.
					dialog.dismissPopup();

					final int value = values[index2];

					preview.setSize(value);
					target.setText(labels[index2]);

					final View view = getView();

					if (view != null)
						view.postInvalidate();
				}
			});
			layout.addView(button);
		}

		dialog.setContentView(layout);
		dialog.showAbove(target);
	}
}
