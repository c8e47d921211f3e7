/*
 * Builds and shows a themed dialog with an optional title, message, up to two buttons, a custom
 * view or a choice list, and extra content above the buttons. The setters on MessageDialog only
 * store values. show() then builds a fresh DialogContent, pushes those values into it, sizes its
 * window and shows it. Cancel and dismiss events come back through a CancelDismissHandler to
 * onCancelled and onDismissed, which notify the caller's callbacks and remove the dialog from
 * PendingTaskManager. Choice lists are RecyclerViews backed by ChoiceAdapter, and their clicks
 * reach the ChoiceListener on a later turn of the message loop.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.LogHelper;
import app.res.LocaleManager;
import app.storage.DisplayUtil;

import com.guru.rummy.R;

import java.util.ArrayList;

public class MessageDialog implements Dismissible, CancelDismissHandler.CancelDismissCallback {

	/**
	 * One list row: its text, an optional subtitle shown beside or under it, and whether the row
	 * is enabled. The shorter constructors give a null subtitle and an enabled row.
	 */
	public static class ChoiceItem {
		public final String text;
		public final String subtitle;
		public final boolean enabled;

		public ChoiceItem(String text) {
			this.text = text;
			this.subtitle = null;
			this.enabled = true;
		}

		public ChoiceItem(String text, String subtitle) {
			this.text = text;
			this.subtitle = subtitle;
			this.enabled = true;
		}

		public ChoiceItem(String text, String subtitle, boolean enabled) {
			this.text = text;
			this.subtitle = subtitle;
			this.enabled = enabled;
		}
	}

	// List flags: single-line item text
	private static final int LISTOPT_SINGLE_LINE = 0x01;
	// single-line, ellipsized subtitle
	private static final int LISTOPT_SUBTITLE  = 0x02;
	// subtitle placed below the item text instead of beside it
	private static final int LISTOPT_VERTICAL = 0x04;
	// no item is shown as checked
	private static final int LISTOPT_NONSELECTABLE  = 0x08;
	// List layout using radio buttons; any other value uses plain text labels
	private static final int LISTLAYOUT_CHECKBOX = 0;

	/**
	 * buttonIndex is 0 or 1, passed on by defaultClickListener from the button's slot in
	 * buttonIds.
	 */
	public interface ButtonClickListener {
		void onButtonClicked(MessageDialog dialog, int buttonIndex);
	}
	public interface ChoiceListener {
		void onChoiceSelected(MessageDialog dialog, int index);
	}
	/**
	 * Returning true keeps the back press from cancelling the dialog. If the interceptor throws,
	 * the exception is logged and the press cancels as usual.
	 */
	public interface BackPressInterceptor {
		boolean interceptBackPress();
	}
	public interface CloseListener {
		void onClose();
	}
	public interface CancelCallback {
		public void onDialogCancelled(MessageDialog dialog);
	}
	public interface DismissCallback {
		public void onDialogDismissed(MessageDialog dialog);
	}
	
	public interface ActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * The actual window. It inflates widget_dialog once and keeps references to its panels, then
	 * lets MessageDialog fill in the title, message, buttons and content. It sizes itself from the
	 * values stored by setWidthRatio and setSizeLimits.
	 */
	private static class DialogContent extends androidx.appcompat.app.AppCompatDialog {

		public DialogContent(Context context, int styleId) {
			super(context, styleId);


			rootLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.widget_dialog, null);
			LocaleManager.forceViewLtr(rootLayout);

			topPanel = (LinearLayout)rootLayout.findViewById(R.id.topPanel);
			contentPanel = (CoordinatorLayout)rootLayout.findViewById(R.id.contentPanel);
			bottomPanel = (LinearLayout)rootLayout.findViewById(R.id.bottomPanel);

			titleView = (TextView)topPanel.findViewById(R.id.title);
			// START is OR-ed into the gravity from the layout, so any vertical gravity set there
			// is kept.
			ViewUtils.applyRtlGravity(titleView, titleView.getGravity() | Gravity.START);

			messageView = (TextView)contentPanel.findViewById(R.id.message);
			ViewUtils.applyRtlGravity(messageView, messageView.getGravity() | Gravity.START);

			customContainer = (FrameLayout)contentPanel.findViewById(R.id.custom);

			setContentView(rootLayout);
			
			// Below API 23 the AppCompat delegate is told not to handle native action modes, which
			// leaves them to the framework. Any failure is only logged, so construction still
			// finishes.
			if( Build.VERSION.SDK_INT < 23 ) {
				try {
					getDelegate().setHandleNativeActionModesEnabled(false);
					LogHelper.info(this, "setHandleNativeActionModesEnabled: false");
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Recomputes the window size from the current screen size and the limits last stored by
		 * setSizeLimits.
		 */
		public void reapplySize() {
			applyDialogSize(getContext());
		}

		@Override
		public void onBackPressed() {
			// The press cancels unless an interceptor returns true. An interceptor that throws
			// counts as not intercepting.
			boolean cancel = true;
			if(backPressInterceptor != null) {
				try {
					if(backPressInterceptor.interceptBackPress())
						cancel = false;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(cancel) {
				super.onBackPressed();
			}
		}

		/**
		 * A null title hides the whole top panel. Otherwise the title text is also set as the
		 * view's tooltip.
		 */
		@Override
		public void setTitle(CharSequence title) {
			if(title != null) {
				topPanel.setVisibility(View.VISIBLE);
				titleView.setText(title);
				TooltipCompat.setTooltipText(titleView, title);
			} else {
				topPanel.setVisibility(View.GONE);
			}
		}

		public void setButtonVisibility(int which, boolean visible) {
			View view;
			// Only slots 0 and 1 map to button views, and any other index is ignored.
			if(which < 0 || which > 1)
				return;
			view = bottomPanel.findViewById(buttonIds[which]);
			if(view != null)
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		/**
		 * Zero or more forces hardware acceleration on (greater than 0) or off (0). A negative
		 * value, the MessageDialog default of -1, leaves the choice to
		 * ViewUtils.applyDialogHardwareFlag. Fullscreen handling runs in every case.
		 */
		public void applyWindowFlags(Context context, int windowFlags) {
			if( windowFlags >= 0 )
				getWindow().setFlags(windowFlags > 0 ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			else	ViewUtils.applyDialogHardwareFlag(context, this);

			ViewUtils.setFullscreen(context, this);
		}

		/**
		 * Mode 0 removes the custom container's left, right and top margins, mode 2 uses the large
		 * dialog padding, and any other value uses the normal padding. The bottom margin is never
		 * changed.
		 */
		public void setPaddingMode(int paddingMode) {
			LinearLayout.LayoutParams layoutParams;
			int padding;
			layoutParams = (LinearLayout.LayoutParams)customContainer.getLayoutParams();
			if( paddingMode == 0 ) {
				padding = 0;
				layoutParams.leftMargin = padding;
				layoutParams.rightMargin = padding;
				layoutParams.topMargin = padding;
			} else if( paddingMode == 2 ) {
				padding = LocaleManager.getDimensionSize(getContext(), R.dimen.widget_dialog_padding_large);
				layoutParams.leftMargin = padding;
				layoutParams.rightMargin = padding;
				layoutParams.topMargin = padding;
			} else {
				padding = LocaleManager.getDimensionSize(getContext(), R.dimen.widget_dialog_padding);
				layoutParams.leftMargin = padding;
				layoutParams.rightMargin = padding;
				layoutParams.topMargin = padding;
			}
			customContainer.setLayoutParams(layoutParams);
		}

		/**
		 * Sizes are worked out in dp and converted to pixels at the end. In mode 0 the size is
		 * min(max, screen × ratio) when a max is set, and WRAP_CONTENT otherwise; e.g. max 420,
		 * ratio 0.8 and a 400 dp screen give min(420, 320) = 320 dp. A negative mode gives -1
		 * (MATCH_PARENT). A positive mode is a percentage, capped at 100, of the normalised screen
		 * size times the ratio.
		 */
		private void applyDialogSize(Context context) {
			int width = 0;
			int height = 0;
			int screenWidth = DisplayUtil.getScreenWidthDp(context);
			int screenHeight = DisplayUtil.getScreenHeightDp(context);
			
			if( widthMode == 0 ) {
				if( maxWidth > 0 )
					width = Math.min(maxWidth, (int)(screenWidth * widthRatio));
			} else if( widthMode < 0 ) {
				width = -1;
			} else {
				// The screen size is snapped down to 720 or 600 when it is at least that large.
				// For example, an 800 dp screen with widthMode 50 and ratio 0.96 gives 720 × 0.96
				// × 50 / 100 = 345.6, which truncates to 345 dp.
				int screenWidthNorm = (screenWidth >= 720) ? 720 : (screenWidth >= 600) ? 600 : screenWidth;
				width = (int)(screenWidthNorm * widthRatio * Math.min(widthMode, 100) / 100.0f);
			}

			if( heightMode == 0 ) {
				if( maxHeight > 0 )
					height = Math.min(maxHeight, (int)(screenHeight * heightRatio));
			} else if( heightMode < 0 ) {
				height = -1;
			} else {
				int screenHeightNorm = (screenHeight >= 720) ? 720 : (screenHeight >= 600) ? 600 : screenHeight;
				height = (int)(screenHeightNorm * heightRatio * Math.min(heightMode, 100) / 100.0f);
			}

			LogHelper.info(MessageDialog.class, "screenSize="+screenWidth+"x"+screenHeight+", dialogSize="+width+"x"+height);

			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// -1 is the value of MATCH_PARENT, and a computed 0 falls back to WRAP_CONTENT.
			if( width < 0 ) {
				params.width = -1;
			} else if( width > 0 ) {
				params.width = LocaleManager.dpToPx(context, width);
			} else {
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			if( height < 0 ) {
				params.height = -1;
			} else if( height > 0 ) {
				params.height = LocaleManager.dpToPx(context, height);
			} else {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			window.setAttributes(params);
		}

		/**
		 * Asks the window to resize when the soft keyboard opens. Failures are only
		 * logged.
		 */
		public void setSoftInputAdjust()
		{
			try {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}

		public void setWidthRatio(float ratio)
		{
			widthRatio = ratio;
		}

		/**
		 * landscapeWidth and landscapeHeight become widthMode and heightMode for applyDialogSize.
		 * The size is applied at once, so setWidthRatio has to be called first for its ratio to
		 * count.
		 */
		public void setSizeLimits(int width, int height, int landscapeWidth, int landscapeHeight)
		{
			this.maxWidth = width;
			this.maxHeight = height;
			this.widthMode = landscapeWidth;
			this.heightMode = landscapeHeight;
			applyDialogSize(getContext());
		}

		/**
		 * linkify only enables link clicking and leaves the text as given, so links must already
		 * be spans in the message. A null message hides the view.
		 */
		public void setMessage(CharSequence message, boolean linkify) {
			if(message != null) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(message);
				if(linkify)
					messageView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				messageView.setVisibility(View.GONE);
			}
		}

		/**
		 * Slots 0 and 1 of the button arrays map to these two views.
		 */
		private static int[] buttonIds = {R.id.button1, R.id.button2};

		/**
		 * Each button with a non-null label gets that text, its visibility and enabled state from
		 * the parallel arrays, and a click handler that passes its slot to listener. A null label
		 * hides its button. If no label is set, the whole bottom panel is hidden; e.g. labels
		 * {"&OK", null} show one button "OK" and hide the second.
		 */
		public void setButtons(String[] labels, boolean[] visible, boolean[] enabled, DialogInterface.OnClickListener listener) {
			Button button;
			int which;
			int count = 0;

			for(which = 0 ; which <= 1 ; which++) {
				button = (Button)bottomPanel.findViewById(buttonIds[which]);
				if(button == null)
					continue;
				button.setMaxLines(2);
				if(labels[which] != null) {
					// The regex "&" has no special meaning, so every ampersand in the label is
					// removed.
					String label = labels[which].replaceAll("&", "");
					button.setText(label);
					button.setVisibility(visible[which] ? View.VISIBLE : View.GONE);
					button.setEnabled(enabled[which]);
					final int _which = which;
					final DialogInterface.OnClickListener _listener = listener;
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_listener.onClick(DialogContent.this, _which);
						}
					});
					count++;
				} else {
					button.setText("");
					button.setVisibility(View.GONE);
				}
			}
			
			bottomPanel.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
		}

		public void setButtonEnabled(int which, boolean enabled) {
			View view;
			if(which < 0 || which > 1)
				return;
			view = bottomPanel.findViewById(buttonIds[which]);
			if(view != null)
				view.setEnabled(enabled);
		}

		/**
		 * The view is added to the container rather than replacing its content. The container is
		 * new with each DialogContent, because show() builds a new one every time.
		 */
		public void setCustomView(View view) {
			if(view != null) {
				customContainer.setVisibility(View.VISIBLE);
				customContainer.addView(view);
			} else {
				customContainer.setVisibility(View.GONE);
			}
		}

		/**
		 * Wraps the view in a vertical LinearLayout padded like the bottom panel, with an optional
		 * 1 dp separator above it. The wrapper is inserted just before the root's last child, and
		 * the bottom panel's top padding is then set to 0.
		 */
		public void addContentView(View contentView, boolean showSeparator)
		{
			Context context = getContext();
			int spacing = LocaleManager.dpToPx(context, 4);
			LinearLayout.LayoutParams lp;
			LinearLayout linear = new LinearLayout(context);
			linear.setOrientation(LinearLayout.VERTICAL);
			linear.setPadding(bottomPanel.getPaddingLeft(), spacing, bottomPanel.getPaddingRight(), 0);
			if(showSeparator) {
				ImageView imageView = ViewUtils.newPlainCompatViewI(context);
				imageView.setBackgroundColor( LocaleManager.getColorCompat(context, R.color.common_mask_medium));
				lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 1));
				lp.bottomMargin = spacing;
				linear.addView(imageView, lp);
			}
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linear.addView(contentView, lp);
			// Math.max keeps the insert index at 0 instead of -1 when the root has no children.
			rootLayout.addView(linear, Math.max(0, rootLayout.getChildCount()-1), lp);
			bottomPanel.setPaddingRelative(bottomPanel.getPaddingStart(), 0, bottomPanel.getPaddingEnd(), bottomPanel.getPaddingBottom());
		}

		public void setBackPressInterceptor(BackPressInterceptor event) {
			this.backPressInterceptor = event;
		}

		/**
		 * Posted to the content panel's message queue, so the work runs on the UI thread. The
		 * ToastView is attached on first use and reused for later messages.
		 */
		public void setMessageLinkified(String message, boolean enabled)
		{
			contentPanel.post(new Runnable() {
				@Override
				public void run() {
					if( linkifier == null ) {
						linkifier = ToastView.attach(contentPanel, 0);
					}
					linkifier.show(message, enabled);
				}
			});
		}

		private BackPressInterceptor backPressInterceptor;
		private LinearLayout rootLayout;
		private LinearLayout topPanel;
		private CoordinatorLayout contentPanel;
		private LinearLayout bottomPanel;
		private TextView titleView;
		private TextView messageView;
		private FrameLayout customContainer;
		/**
		 * Zero limits and modes mean wrap content, and the ratios are fractions of the screen size
		 * in dp.
		 */
		private int maxWidth = 0;
		private int maxHeight = 0;
		private int widthMode = 0;
		private int heightMode = 0;
		private float widthRatio = 0.96f;
		private float heightRatio = 0.96f;

		private ToastView linkifier;
	}

	/**
	 * Buttons start with no labels and so are hidden, while their visible and enabled flags start
	 * true; setting a label alone is enough to show a button. The theme comes from LocaleManager
	 * unless the two-argument constructor replaces it.
	 */
	public MessageDialog(Context context) {

		this.context = context;
		linkifyMessage = false;

		buttonLabels = new String[3];
		buttonVisible = new boolean[3];
		buttonEnabled = new boolean[3];
		for(int i=0 ; i < 3 ; i++) {
			buttonLabels[i] = null;
			buttonVisible[i] = true;
			buttonEnabled[i] = true;
		}

		themeResId = LocaleManager.getDialogStyle(this.context);
	}

	/**
	 * Stored for show(). When a choice list is shown, maxWidth is ignored in favour of a fixed 420
	 * dp, while maxHeight still applies.
	 */
	public void setSizeLimits(int maxWidth, int maxHeight)
	{
		this.widthLimit = maxWidth;
		this.heightLimit = maxHeight;
	}

	/**
	 * Replaces the default -1 with 1 or 0, which forces hardware acceleration on or off at the
	 * next show().
	 */
	public void setWindowFlags(boolean hardwareAccelColorMode)
	{
		this.windowFlags = (hardwareAccelColorMode ? 1 : 0);
	}


	@Override
	public void onCancelled() {
		if(cancelCallback != null)
			cancelCallback.onDialogCancelled(this);
	}

	/**
	 * The handler is cleared and dropped first, so no later event reaches this object. The dismiss
	 * callback then runs with its exceptions only logged, so the task is still removed from
	 * PendingTaskManager.
	 */
	@Override
	public void onDismissed() {
		if(dismissHandler != null) {
			dismissHandler.clear();
			dismissHandler = null;
		}
		if(dismissCallback != null)
			try {
				dismissCallback.onDialogDismissed(this);
			} catch(Exception e) {
				e.printStackTrace();
			}
		PendingTaskManager.removeTask(context, this);
	}

	/**
	 * Dismissing the window fires onDismissed through the handler. The reference is dropped even
	 * if dismiss throws, so a second call does nothing.
	 */
	public void dismiss3() {
		if(dialog != null) {
			try {
				dialog.dismiss();
			} catch(Exception e) {
				e.printStackTrace();
			}
			dialog = null;
		}
	}
	
	/**
	 * Returns a new wrapper on each call, carrying the same theme the dialog window uses.
	 */
	public Context getThemedContext() {
		return new ContextThemeWrapper(context, themeResId);
	}
	
	public void setAdjustResize()
	{
		this.adjustResize = true;
	}

	/**
	 * Every call builds a new DialogContent from the stored settings. The previous handler is
	 * cleared first, so events from an earlier window no longer reach this object.
	 */
	public void show() {

		if(dismissHandler != null)
			dismissHandler.clear();
		dismissHandler = new CancelDismissHandler(this);

		DialogContent builder = new DialogContent(context, themeResId);


		builder.applyWindowFlags(context, windowFlags);

		builder.setTitle(title);
		builder.setMessage(message, linkifyMessage);

		// Button clicks go to buttonClickListener, unless the list case below replaces this
		// listener.
		DialogInterface.OnClickListener listener = defaultClickListener;
		// A list without buttons gets a default "Cancel" button that closes the dialog (text 47,
		// the label every other cancel button uses)
		if(items != null && buttonLabels[0] == null && buttonLabels[1] == null) {
			buttonLabels[1] = LocaleManager.getString2(context, 47);
			buttonVisible[1] = true;
			buttonEnabled[1] = true;
			listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MessageDialog.this.dismiss3();
					}
				};
		}
		builder.setButtons(buttonLabels, buttonVisible, buttonEnabled, listener);
		builder.setBackPressInterceptor(backPressInterceptor);

		builder.setCancelable(cancelable);
		builder.setOnCancelListener(dismissHandler);
		builder.setOnDismissListener(dismissHandler);

		// A list takes the custom view's place, with width ratio 0.8, a 420 dp maximum width and
		// the caller's height limit. setWidthRatio comes before setSizeLimits because
		// setSizeLimits applies the size immediately.
		if(items != null) {
			listView = createListView(context, listLayout, listFlags, items, checkedIndex, itemListener);
			builder.setCustomView(listView);
			builder.setWidthRatio(0.8f);
			builder.setSizeLimits(420, heightLimit, landscapeWidth, landscapeHeight);
		} else {
			builder.setCustomView(customView);
			builder.setSizeLimits(widthLimit, heightLimit, landscapeWidth, landscapeHeight);
		}
		if( contentView != null )
			builder.addContentView(contentView, showSeparator);

		builder.setPaddingMode(paddingMode);
		if( adjustResize )
			builder.setSoftInputAdjust();

		// If showing throws, this.dialog is not replaced and no task is registered.
		try {
			builder.show();
		} catch(Throwable e){
			e.printStackTrace();
			return;
		}
		this.dialog = builder;
		PendingTaskManager.addTask(context, this, false);
	}

	public void setLandscapeSize(int width, int height)
	{
		this.landscapeWidth = width;
		this.landscapeHeight = height;
	}

	public void setTitleAndMessage(CharSequence title, CharSequence message)
	{
		this.title = title;
		this.message = message;
	}

	/**
	 * hide() keeps the window without dismissing it, so no dismiss callback fires. Showing it
	 * again registers the task again.
	 */
	public void setVisible(boolean visible) {
		if(dialog != null) {
			if(visible) {
				dialog.show();
				PendingTaskManager.addTask(context, this, false);
			} else {
				dialog.hide();
			}
		}
	}

	/**
	 * Stored for the next show(), and also applied to the live window if there is one.
	 */
	public void setButtonVisible(int which, boolean visible) {
		if(which < 0 || which > 1)
			return;
		buttonVisible[which] = visible;
		if(dialog != null)
			dialog.setButtonVisibility(which, visible);
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * Only stored, so it takes effect at the next show(). Ampersands in the label are removed when
	 * the button is built.
	 */
	public void setButtonLabel(int which, String label) {
		if(which >= 0 && which <= 1) {
			buttonLabels[which] = label;
		}
	}

	public void setButtonEnabled(int which, boolean enabled) {
		if(which < 0 || which > 1)
			return;
		buttonEnabled[which] = enabled;
		if(dialog != null)
			dialog.setButtonEnabled(which, enabled);
	}

	/**
	 * Reapplies the window size, then notifies the close listener with any error only logged. It
	 * reports the back press as handled in every case.
	 */
	@Override
	public boolean handleBack() {
		if(dialog != null)
			dialog.reapplySize();
		if(closeListener != null) {
			try {
				closeListener.onClose();
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Returns false when no window is showing, in the same way as showMessage.
	 */
	public final boolean showMessageByRes(int id, boolean linkify) {
		String message = LocaleManager.getString2(context, id);
		return showMessage(message, linkify);
	}

	/**
	 * Resets the layout to radio buttons and the flags to an ellipsized subtitle. Each string
	 * becomes an enabled row with no subtitle. A null array clears the list and sets checkedIndex
	 * to -1, so show() falls back to the custom view.
	 */
	public void setItems(String[] items, int checkedIndex) {
		this.listLayout = LISTLAYOUT_CHECKBOX;
		this.listFlags = LISTOPT_SUBTITLE;

		if(items != null) {
			this.items = new ArrayList<>();
			for(String item : items)
				this.items.add(new ChoiceItem(item));
			this.checkedIndex = checkedIndex;
		} else {
			this.items = null;
			this.checkedIndex = -1;
		}
	}
	
	/**
	 * The list is copied, so later changes by the caller do not reach the dialog.
	 */
	public void setItemList(java.util.List<ChoiceItem> items, int checkedIndex) {
		this.listLayout = LISTLAYOUT_CHECKBOX;
		this.listFlags = LISTOPT_SUBTITLE;
		this.items = new ArrayList<>();
		this.items.addAll(items);
		this.checkedIndex = checkedIndex;
	}
	
	/**
	 * listFlags combines the LISTOPT_ bits. Any listLayout other than LISTLAYOUT_CHECKBOX gives
	 * plain text rows.
	 */
	public void setListOptions(int listLayout, long listFlags, ArrayList<ChoiceItem> items, int checkedIndex) {
		this.listLayout = listLayout;
		this.listFlags = listFlags;
		this.items = new ArrayList<>();
		this.items.addAll(items);
		this.checkedIndex = checkedIndex;
	}

	public MessageDialog(Context context, int styleResId) {
		this(context);
		this.themeResId = styleResId;
	}

	public void setButtonClickListener(ButtonClickListener listener) {
		this.buttonClickListener = listener;
	}

	public void setBackPressInterceptor(BackPressInterceptor interceptor) {
		this.backPressInterceptor = interceptor;
	}

	public void setCancelCallback(CancelCallback callback) {
		this.cancelCallback = callback;
	}

	public void setDismissCallback(DismissCallback callback) {
		this.dismissCallback = callback;
	}

	public void setChoiceListener(ChoiceListener listener) {
		this.choiceListener = listener;
	}

	public void setCloseListener(CloseListener listener) {
		this.closeListener = listener;
	}

	public void setActivityResultListener(ActivityResultListener listener) {
		this.activityResultListener = listener;
	}

	public void setCustomView(View customView) {
		this.customView = customView;
	}
	
	public void setContentView(View view, boolean showSeparator)
	{
		contentView = view;
		this.showSeparator = showSeparator;
	}

	public void setPaddingMode(int paddingMode) {
		this.paddingMode = paddingMode;
	}

	/**
	 * Passes the text to the live window's setMessageLinkified. Nothing is stored, so a later
	 * show() does not repeat it.
	 */
	public final boolean showMessage(String message, boolean linkify) {
		if(dialog != null) {
			dialog.setMessageLinkified(message, linkify);
			return true;
		} else
			return false;
	}

	/**
	 * Forwards the result to the listener, and any error it throws is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(activityResultListener != null)
			try {
				activityResultListener.onActivityResult(requestCode, resultCode, data);
			} catch(Throwable e) {
				e.printStackTrace();
			}
	}

	@Override
	public void dismiss() {
		dismiss3();
	}

	/**
	 * Builds a vertical RecyclerView with a ChoiceAdapter over the items. It scrolls to centre the
	 * checked row only when the index is above 0: row 0 is already at the top, and -1 means
	 * nothing is checked.
	 */
	private static RecyclerView createListView(Context context, int listLayout, long listFlags, ArrayList<ChoiceItem> items, int checkedIndex, ChoiceAdapter.ItemSelectedListener listener) {


		RecyclerView listView = ViewUtils.newVerticalRecyclerView(context);
		RecyclerView.LayoutManager mgr = new LinearLayoutManager(context);
		listView.setLayoutManager(mgr);
		ChoiceAdapter adapter = new ChoiceAdapter(context, listLayout, listFlags, items, checkedIndex);
		adapter.setItemListener(listener);
		listView.setAdapter(adapter);
		if(checkedIndex > 0) {
			ViewUtils.scrollToPositionCentered(listView, checkedIndex, true);
		}
		return listView;
	}

	/**
	 * Keeps its own copy of the items and the checked position. A click moves the check, rebinds
	 * the old and new rows, then reports the index to the listener.
	 */
	public static class ChoiceAdapter extends TouchAwareAdapter<ChoiceAdapter.ChoiceViewHolder> {
		public static class ChoiceViewHolder extends TouchAwareAdapter.ItemViewHolder {
			public final RadioButton radioButton;
			public final TextView titleView;
			public final TextView subtitleView;

			public ChoiceViewHolder(View itemView, RadioButton radioButton, TextView titleView, TextView subtitleView) {
				super(itemView);
				this.radioButton = radioButton;
				this.titleView = titleView;
				this.subtitleView = subtitleView;
			}
		}
		public interface ItemSelectedListener {
			void onItemSelected(int index);
		}

		private final int layoutType;
		private final long flags;
		private final ArrayList<ChoiceItem> items = new ArrayList<>();
		private final ColorStateList checkedColor;
		private final ColorStateList subtitleColor;
		private int checkedPosition;
		private ItemSelectedListener itemListener;

		public ChoiceAdapter(Context context, int listLayout, long listFlags, ArrayList<ChoiceItem> items, int checkedIndex) {
			this.checkedColor = LocaleManager.getTintColorFromAttr(context, R.attr.myListTextColor);
			// Subtitles use the list text colour at alpha 128 of 255, about half opacity.
			this.subtitleColor = checkedColor.withAlpha(128);
			this.layoutType = listLayout;
			this.flags = listFlags;
			this.items.addAll(items);
			// With LISTOPT_NONSELECTABLE no row is ever checked, whatever checkedIndex was passed.
			this.checkedPosition = (this.flags & LISTOPT_NONSELECTABLE) != 0 ? -1 : checkedIndex;
		}

		public void setItemListener(ItemSelectedListener listener) {
			this.itemListener = listener;
		}
		
		@Override
		public void onBindViewHolder(ChoiceViewHolder holder, final int position) {
			
			final ChoiceItem item = items.get(position);
			// Radio-button rows show the check on the button, and text-only rows show it as
			// selected, bold text.
			if(holder.radioButton != null) {
				holder.radioButton.setText(item.text);
				if(position == checkedPosition)
					holder.radioButton.setChecked(true);
				else
					holder.radioButton.setChecked(false);
				holder.radioButton.setEnabled(item.enabled);
			} else {
				holder.titleView.setText(item.text);
				if(position == checkedPosition) {
 					holder.titleView.setSelected(true);
 					holder.titleView.setTypeface(null, Typeface.BOLD);
				} else {
 					holder.titleView.setSelected(false);
					holder.titleView.setTypeface(null, Typeface.NORMAL);
 				}
				holder.titleView.setEnabled(item.enabled);
 			}
			// A null or empty subtitle hides the view, so the title gets the row to itself.
			holder.subtitleView.setText(item.subtitle != null ? item.subtitle : "");
			holder.subtitleView.setVisibility(item.subtitle == null || item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
			holder.subtitleView.setEnabled(item.enabled);
			holder.itemView.setEnabled(item.enabled);
		}

		@Override
		public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			Context context = parent.getContext();
			// Without LISTOPT_VERTICAL the subtitle sits beside the title and fills the remaining
			// width with weight 1. With it, the subtitle goes below, indented 32 dp and padded at
			// the bottom.
			boolean horizontal = (flags & LISTOPT_VERTICAL) == 0;

			LinearLayout itemView = new LinearLayout(context);
			itemView.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			itemView.setBackgroundResource(R.drawable.widget_item_bg);
			int itemPaddingH = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
			itemView.setPadding(itemPaddingH, 0, itemPaddingH, 0);
			itemView.setMinimumHeight(LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height));
			RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			itemView.setLayoutParams(lp);

			final RadioButton radioButton;
			final TextView titleView;
			if( layoutType == LISTLAYOUT_CHECKBOX ) {
				radioButton = ViewUtils.newStartCenteredCompatView(context);
				radioButton.setSingleLine((flags & LISTOPT_SINGLE_LINE) != 0);
				// Not focusable or clickable, so taps reach the row view instead of the child.
				radioButton.setFocusable(false);
				radioButton.setClickable(false);
				radioButton.setBackgroundColor(0);
				itemView.addView(radioButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				titleView = null;
			} else {
				titleView = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
				titleView.setSingleLine((flags & LISTOPT_SINGLE_LINE) != 0);
				titleView.setFocusable(false);
				titleView.setClickable(false);
				titleView.setTextColor(checkedColor);
				itemView.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				radioButton = null;
			}
			TextView subtitleView = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
			if( (flags & LISTOPT_SUBTITLE) != 0 ) {
				subtitleView.setSingleLine(true);
				subtitleView.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				subtitleView.setSingleLine(false);
			}
			subtitleView.setFocusable(false);
			subtitleView.setClickable(false);
			subtitleView.setTextColor(subtitleColor);
			subtitleView.setPaddingRelative(LocaleManager.dpToPx(context, 8), 0, 0, 0);
			ViewUtils.setTextSizeRes(subtitleView, R.dimen.base_text_small_size);
			if( horizontal ) {
				itemView.addView(subtitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			} else {
				subtitleView.setPaddingRelative(LocaleManager.dpToPx(context, 32), 0, 0, itemPaddingH);
				itemView.addView(subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			ChoiceViewHolder viewHolder = new ChoiceViewHolder(itemView, radioButton, titleView, subtitleView);
			bindListeners(viewHolder, true, false, null);
			return viewHolder;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onItemClick(final int position, ChoiceViewHolder holder) {

			if( (flags & LISTOPT_NONSELECTABLE) == 0 ) {
				if( position != checkedPosition ) {
					int lastPos = checkedPosition;
					checkedPosition = position;
					if( lastPos >= 0 )
						this.notifyItemChanged(lastPos);
					this.notifyItemChanged(checkedPosition);
				}
			}

			if( itemListener != null ) {
				try {
					itemListener.onItemSelected(position);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}


		}

	}
	protected Context context;
	protected ArrayList<ChoiceItem> items;
	protected View customView;
	protected View contentView;
	protected boolean showSeparator;
	protected String[] buttonLabels;
	protected boolean[] buttonVisible;
	protected boolean[] buttonEnabled;
	/**
	 * The live window. It is null until show() succeeds and again after dismiss3().
	 */
	private DialogContent dialog;
	private CancelDismissHandler dismissHandler;
	protected boolean linkifyMessage;

	protected CharSequence title;
	protected CharSequence message;

	protected ButtonClickListener buttonClickListener;
	protected BackPressInterceptor backPressInterceptor;
	protected CancelCallback cancelCallback;
	protected DismissCallback dismissCallback;
	protected ChoiceListener choiceListener;
	protected CloseListener closeListener;
	protected ActivityResultListener activityResultListener;

	/**
	 * -1 leaves hardware acceleration to ViewUtils; see DialogContent.applyWindowFlags.
	 */
	protected int windowFlags = -1;
	/**
	 * 0 means no padding around the custom view, 2 means large padding, and any other value means
	 * normal padding.
	 */
	protected int paddingMode = 1;
	protected boolean adjustResize = false;
	protected int themeResId;

	protected int widthLimit = 0;
	protected int heightLimit = 0;
	protected int landscapeWidth = 0;
	protected int landscapeHeight = 0;
	protected boolean cancelable = true;
	protected int listLayout = LISTLAYOUT_CHECKBOX;
	protected long listFlags = LISTOPT_SUBTITLE;
	protected int checkedIndex = -1;
	protected RecyclerView listView = null;
	
	/**
	 * Passes the button slot, 0 or 1, on to the listener. With no listener a click does nothing,
	 * and in either case the dialog stays open.
	 */
	private DialogInterface.OnClickListener defaultClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(buttonClickListener != null)
				buttonClickListener.onButtonClicked(MessageDialog.this, which);
		}
	};
	/**
	 * The choice is posted through a Handler on the current thread's looper, so the ChoiceListener
	 * runs after onItemClick and its row refresh have returned.
	 */
	private ChoiceAdapter.ItemSelectedListener itemListener = new ChoiceAdapter.ItemSelectedListener() {
			@Override
			public void onItemSelected(final int position) {
				(new Handler()).post(new Runnable() {
					@Override
					public void run() {
						if(choiceListener != null)
							choiceListener.onChoiceSelected(MessageDialog.this, position);
					}
				});
			}
		};
}
