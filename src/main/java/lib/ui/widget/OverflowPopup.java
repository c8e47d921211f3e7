/*
 * Builds a popup window next to an anchor view and positions it within the visible screen area.
 * Content comes from setContentView, or from showItemMenu, which turns MenuItem2 arrays into a
 * grid or a vertical list of clickable rows inside a ScrollView. Each show method stores its mode,
 * a weak anchor, direction, flags and offsets so that reshow can replay the call. It then calls
 * setupPopup, which closes any earlier window, wraps contentView in a new PopupWindow and
 * registers with PendingTaskManager; the dismiss handler clears the window and unregisters.
 * Content must be set before any show call, because each one measures contentView.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import app.storage.DisplayUtil;

import app.res.LocaleManager;

import com.guru.rummy.R;

import java.lang.ref.WeakReference;

/**
 * Popup window shown next to an anchor view, used for overflow menus
 * and custom content views.
 *
 * Direction values: 1 = start, 2 = center, 3 = end; these are resolved to
 * 4 (left animation) and 5 (right animation).
 * Flag bits: 0x01 and 0x04 are resolved to 0x40 (start) and 0x80 (end),
 * 0x02 centers horizontally, 0x08 and 0x10 move the popup over the anchor.
 */
public class OverflowPopup implements Dismissible
{
  /**
   * One menu entry: an id and title with an optional icon, or a custom view. An id below zero
   * becomes a separator in list mode and is skipped in grid mode. The no-argument constructor
   * leaves id -1 and the item disabled.
   */
  static public class MenuItem2 {
    private int id = -1;
    private String title = "";
    private Drawable icon = null;
    private boolean enabled = false;
    private boolean selected = false;
    
    private View customView = null;
    
    public MenuItem2(){
      
    }
    
    public MenuItem2(int id, String title) {
      this.id = id;
      this.title = title;
      this.icon = null;
      enabled = true;
      selected = false;
      customView = null;
    }
    
    public MenuItem2(int id, String title, Drawable icon) {
      this.id = id;
      this.title = title;
      this.icon = icon;
      enabled = true;
      selected = false;
      customView = null;
    }
    
    /**
     * The id stays -1 here. In list mode the customView check runs before the separator check, so
     * the view is shown; in grid mode the item is skipped like a separator.
     */
    public MenuItem2(View view) {
      this.customView = view;
      enabled = true;
    }
    
    public void setSelected(boolean select) {
      selected = select;
    }
    
    public void setEnabled(boolean enable) {
      this.enabled = enable;
    }
    
    /**
     * The icon needs bounds because showItemMenu passes it to setCompoundDrawablesRelative, which
     * draws a drawable with the bounds it already has.
     */
    public void setIconBounds(int left, int top, int right, int bottom) {
      if(icon != null) {
        icon.setBounds(left, top, right, bottom);
      }
    }
  }
  
  static public interface ItemClickListener {
    public void onItemClick(OverflowPopup dlg, int item);
  }
  
  static public interface ShowListener {
    public void onShow(OverflowPopup dlg);
  }
  
  static public interface DismissListener {
    public void onDismiss(OverflowPopup dlg);
  }
  
  /**
   * Linear search by id that changes only the first match and does nothing if none matches. Titles
   * are copied into views when showItemMenu runs, so a change shows only in menus built
   * afterwards.
   */
  static public void setItemText(MenuItem2[] menu, int item, String text) {
    for(int i=0; i<menu.length; i++)
      if(menu[i].id == item) {
        menu[i].title = text;
        break;
      }
  }
  
  static public void setItemEnabled(MenuItem2[] menu, int item, boolean tf) {
    for(int i=0; i<menu.length; i++)
      if(menu[i].id == item) {
        menu[i].setEnabled(tf);
        break;
      }
  }
  
  static public void setItemSelected(MenuItem2[] menu, int item, boolean tf) {
    for(int i=0; i<menu.length; i++)
      if(menu[i].id == item) {
        menu[i].setSelected(tf);
        break;
      }
  }
  
  protected Context context;
  protected ShowListener showListener;
  protected DismissListener dismissListener;
  protected View contentView;
  
  private PopupWindow popupWindow;
  
  private int displayMode; // 0 - none, 1 - dropDown, 2 - dropUp, 3 - showAtLocation
  /**
   * A weak reference, so the popup does not keep the anchor alive; reshow does nothing once the
   * anchor has been collected.
   */
  private WeakReference<View> anchorRef;
  /**
   * Direction, flags and offsets are stored as the caller passed them, before RTL resolution and
   * alignment, so that reshow can repeat the same computation.
   */
  private int direction;
  private int anchorFlags;
  private int gravity;
  private int xOffset, yOffset;
  private boolean preferAbove;
  
  public OverflowPopup(Context context) {
    this.context = context;
  }

  public void setShowListener(ShowListener listener) {
    this.showListener = listener;
  }
  
  public void setDismissListener(DismissListener listener) {
    this.dismissListener = listener;
  }
  
  public void setContentView(View view) {
    this.contentView = view;
  }
  
  /**
   * Builds a single-column, single-line list as the content; a show method must still be called to
   * display it.
   */
  public void showList(MenuItem2[] items, final ItemClickListener listener) {
    showItemMenu(items, 1, 1, listener);
  }

  /**
   * Builds the content only and replaces any earlier content view. numCols above 1 selects a grid;
   * otherwise a list is built. textLines 1 forces a single line, a larger value caps the lines,
   * and 0 or less sets no limit.
   */
  public void showItemMenu(MenuItem2[] items, int numCols, int textLines, final ItemClickListener listener) {
    ColorStateList textColor = LocaleManager.getTintColorFromAttr(context, R.attr.myListTextColor);
    
    int height = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height);
    int padding = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal);
    int paddingSmall = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
    int iconPadding = LocaleManager.dpToPx(context, 8);
    int minWidth = LocaleManager.dpToPx(context, 196);
    
    // Shared by every row. It closes the popup first, then reports the row's id tag; exceptions
    // from the listener are printed, so a failing listener still leaves the popup closed.
    View.OnClickListener itemClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissPopup();
        
        Object tag = v.getTag();
        if(tag instanceof Integer) {
          try {
            listener.onItemClick(OverflowPopup.this, (Integer)tag);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    };
    
    ViewGroup content = null;
    
    if(numCols > 1) { // grid style
      androidx.appcompat.widget.AppCompatTextView text;
      GridLayout.LayoutParams lp;
      
      // Sized for all items, but only the first count slots are filled, because items with an id
      // below zero get no view.
      TextView[] views = new TextView[items.length];
      GridLayout.LayoutParams[] lps = new GridLayout.LayoutParams[items.length];
      int count = 0;
      
      int row = 0, col = 0;
      
      for(MenuItem2 item : items) {
        if(item.id >= 0) {
          text = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
          text.setTextColor(textColor);
          if(textLines == 1) text.setSingleLine(true);
          else if(textLines > 1) text.setMaxLines(textLines);
          text.setText(item.title);
          if(item.icon != null) {
            text.setCompoundDrawablesRelative(item.icon, null, null, null);
            text.setCompoundDrawablePadding(iconPadding);
          }
          text.setEnabled(item.enabled);
          text.setSelected(item.selected);
          
          text.setMinimumHeight(height);
          text.setBackgroundResource(R.drawable.widget_item_bg);
          text.setPadding(paddingSmall, 0, paddingSmall, 0);
          
          text.setTag(item.id);
          text.setOnClickListener(itemClickListener);
          
          views[count] = text;
          lps[count] = new GridLayout.LayoutParams(GridLayout.spec(row, GridLayout.FILL), GridLayout.spec(col));
          
          count += 1;
        }
        
        // The cell position advances for every item, skipped ones included, so a separator leaves
        // an empty cell. With numCols 2 and ids 1, -1, 2, item 1 goes to (0,0), (0,1) stays empty
        // and item 2 goes to (1,0).
        col += 1; 
        if(col >= numCols) {
          col = 0;
          row += 1;
        }
      }
      
      // narrower cells on screens below 480dp
      int minWidth4 = DisplayUtil.getScreenWidthDp(context) >= 480 ? 
          (LocaleManager.dpToPx(context, 320) / numCols): (LocaleManager.dpToPx(context, 290) / numCols);
      
      // arrange in grid layout
      GridLayout grid = new GridLayout(context);
      // Every cell gets the same fixed width. On a screen 480dp or wider with numCols 2, each cell
      // is 320dp / 2 = 160dp, converted to pixels.
      content = grid;
      
      for(int i=0; i<count; i++) {
        lp = lps[i];
        lp.width = minWidth4;
        grid.addView(views[i], lp);
      }
    } else { // linear style
      LinearLayout menu = new LinearLayout(context);
      menu.setOrientation(LinearLayout.VERTICAL);
      menu.setMinimumWidth(minWidth);
      content = menu;
      
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 
          LinearLayout.LayoutParams.WRAP_CONTENT);
      
      androidx.appcompat.widget.AppCompatTextView text;
      
      for(MenuItem2 item : items) {
        // A custom view gets horizontal margins of padding and vertical margins of half of it, and
        // is added as it is, with no click handling.
        if(item.customView != null) {
          LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          cl.leftMargin = cl.rightMargin = padding;
          cl.topMargin = cl.bottomMargin = padding / 2;
          
          menu.addView(item.customView, cl);
        } else if(item.id < 0) { // separator
          ImageView sep = ViewUtils.newPlainCompatViewI(context);
          sep.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_mask_medium));
          
          LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 1));
          sepLp.leftMargin = sepLp.rightMargin = padding / 2;
          menu.addView(sep, sepLp);
        } else {
          text = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
          text.setTextColor(textColor);
          if(textLines == 1) text.setSingleLine(true);
          else if(textLines > 1) text.setMaxLines(textLines);
          text.setText(item.title);
          if(item.icon != null) {
            text.setCompoundDrawablesRelative(item.icon, null, null, null);
            text.setCompoundDrawablePadding(iconPadding);
          }
          text.setEnabled(item.enabled);
          text.setSelected(item.selected);
          
          text.setMinimumHeight(height);
          text.setBackgroundResource(R.drawable.widget_item_bg);
          text.setPadding(padding, 0, padding, 0);
          
          text.setTag(item.id);
          text.setOnClickListener(itemClickListener);
          
          menu.addView(text, lp);
        }
      }
    }
    
    // The ScrollView lets menus taller than the screen scroll, and its scrollbar stays visible
    // instead of fading out.
    ScrollView scroller = new ScrollView(context);
    scroller.setScrollbarFadingEnabled(false);
    scroller.addView(content);
    setContentView(scroller);
  }
  
  /**
   * Calls showDropDown with center animation, flags 33 (0x21), whose 0x01 bit means start-aligned,
   * and preferTop true, so the popup flips above the anchor when there is more room there.
   */
  public void showAboveAt(View anchor, int xOffset, int yOffset) {
    showDropDown(anchor, 2, 33, xOffset, yOffset, true);
  }
  
  public void showAbove(View anchor) {
    showDropDown(anchor, 2, 33, 0, 0, true);
  }
  
  /**
   * Calls showDropUp with flags 9 (0x08 | 0x01): start-aligned, with 0x08 moving the reference
   * line to the anchor's top, so the popup's bottom edge meets the anchor's top edge.
   */
  public void showBelow(View anchor) {
    showDropUp(anchor, 2, 9, 0, 0);
  }
  
  public void showAt(View anchor, int direction, int flags) {
    showDropUp(anchor, direction, flags, 0, 0);
  }
  
  /**
   * Does nothing while a window is showing. Otherwise it repeats the last show call with the
   * stored arguments; it also does nothing if no show call was made or the anchor has been
   * collected.
   */
  public void reshow() {
    if(popupWindow != null) return;
    
    View anchor;
    if(displayMode == 1) {
      anchor = anchorRef != null ? anchorRef.get() : null;
      if(anchor != null) showDropDown(anchor, direction, anchorFlags, xOffset, yOffset, preferAbove);
    } else if(displayMode == 2) {
      anchor = anchorRef != null ? anchorRef.get() : null;
      if(anchor != null) showDropUp(anchor, direction, anchorFlags, xOffset, yOffset);
    } else if(displayMode == 3) {
      anchor = anchorRef != null ? anchorRef.get() : null;
      if(anchor != null) showAtLocation(anchor, direction, gravity, xOffset, yOffset);
    }
  }
  
  /**
   * Places the popup by window gravity and offsets rather than relative to the anchor, and
   * corrects only a bottom overflow.
   */
  public void showAtLocation(View anchor, int direction, int gravity, int xOffset, int yOffset) {
    displayMode = 3;
    anchorRef = new WeakReference<View>(anchor);
    this.direction = direction;
    this.anchorFlags = 0x60;
    this.gravity = gravity;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.preferAbove = false;
    
    setupPopup();
    
    // Start (1) and end (3) map to the left (4) or right (5) animation according to layout
    // direction. Value 2 stays centered, and any other value sets no animation style.
    if(LocaleManager.isRtlLayout(context)) {
      if(direction == 1) {
        direction = 5;
      } else if(direction == 3) {
        direction = 4;
      }
    } else {
      if(direction == 1) {
        direction = 4;
      } else if(direction == 3) {
        direction = 5;
      }
    }
    
    Rect popupPadding = new Rect();
    Drawable bg = popupWindow.getBackground();
    if(bg != null) bg.getPadding(popupPadding);
    
    // A measure spec of 0 means UNSPECIFIED with size 0, so the content reports its natural size.
    contentView.measure(0, 0);
    int popupHeight = popupPadding.top + contentView.getMeasuredHeight() + popupPadding.bottom;
    
    Rect visibleFrame = new Rect();
    anchor.getWindowVisibleDisplayFrame(visibleFrame);
    
    // Example: with a frame bottom of 1000, popupHeight 300 and yOffset 800, the popup would end
    // at 1100, so yOffset becomes 700. Only the bottom is corrected; a popup taller than the frame
    // ends up with a negative y.
    if((yOffset +popupHeight) > visibleFrame.bottom) {
      // shift up, if required (popup-window doesn't do this itself)
      yOffset = visibleFrame.bottom - popupHeight;
    }
    
    if(direction == 4) {
      popupWindow.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Left);
    } else if(direction == 2) {
      popupWindow.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Center);
    } else if(direction == 5) {
      popupWindow.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Right);
    }

    // Failures while showing are printed and the show listener is skipped. setupPopup has already
    // registered the popup with PendingTaskManager by then.
    try {
      popupWindow.showAtLocation(anchor, gravity, xOffset, yOffset);
      
      if(showListener != null) {
        showListener.onShow(this);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Places the popup above a reference line: the anchor's bottom by default, or its center or top
   * through flags 0x10 and 0x08. If there is not enough room above, the popup moves down until its
   * top meets the visible frame.
   */
  public void showDropUp(View anchor, int direction, int flags, int xOffset, int yOffset) {
    displayMode = 2;
    anchorRef = new WeakReference<View>(anchor);
    this.direction = direction;
    this.anchorFlags = flags;
    this.gravity = Gravity.NO_GRAVITY;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.preferAbove = false;
    
    setupPopup();
    
    Rect popupPadding = new Rect();
    Drawable bg = popupWindow.getBackground();
    if(bg != null) bg.getPadding(popupPadding);
    
    contentView.measure(0, 0);
    int popupWidth = popupPadding.left + contentView.getMeasuredWidth() + popupPadding.right;
    int popupHeight = popupPadding.top + contentView.getMeasuredHeight() + popupPadding.bottom;
    
    Rect visibleFrame = new Rect();
    anchor.getWindowVisibleDisplayFrame(visibleFrame);
    
    int extraBottom = ViewUtils.getNavigationBarInset(context);
    visibleFrame.bottom -= extraBottom;
    
    int[] location = new int[2];
    anchor.getLocationOnScreen(location);
    int anchorWidth = anchor.getWidth();
    int anchorHeight = anchor.getHeight();
    
    // In RTL, start (0x01) resolves to right-aligned (0x80) and end (0x04) to left-aligned (0x40).
    // xOffset is negated so a positive offset still points away from the start edge. If none of
    // 0x02, 0x40 or 0x80 is set, left alignment is the default.
    if(LocaleManager.isRtlLayout(context)) {
      if((flags & 0x01) != 0) {
        flags = flags &(~0x01) | 0x80;
        xOffset = -xOffset;
      } else if((flags & 0x04) != 0) {
        flags = flags &(~0x04) | 0x40;
        xOffset = -xOffset;
      } else if((flags & 0xc2) == 0) {
        flags = flags | 0x40; // default gravity
      }
      
      if(direction == 1) {
        direction = 5;
      } else if(direction == 3) {
        direction = 4;
      }
    } else {
      if((flags & 0x01) != 0) {
        flags = flags &(~0x01) | 0x40;
      } else if((flags & 0x04) != 0) {
        flags = flags &(~0x04) | 0x80;
      } else if((flags & 0xc2) == 0) {
        flags = flags | 0x40; // default gravity
      }
      
      if(direction == 1) {
        direction = 4;
      } else if(direction == 3) {
        direction = 5;
      }
    }
    
    // Centering (0x02) takes precedence over right alignment. Example: anchorWidth 100 and
    // popupWidth 300 give w = -100, so the popup extends 100px past each side. Left alignment adds
    // nothing, because showAsDropDown already lines up the left edges.
    if((flags & 0x02) != 0) {
      int w = (anchorWidth - popupWidth) / 2;
      xOffset += w; // center aligned
    } else if((flags & 0x80) != 0) {
      int w = (anchorWidth - popupWidth);
      xOffset += w; // right aligned
    }
    
    // Centering on the anchor (0x10) takes precedence over its top edge (0x08); both move the
    // reference line up.
    if((flags & 0x10) != 0) {
      int h = (anchorHeight / 2);
      yOffset -= h; // center of anchor
    } else if((flags & 0x08) != 0) {
      int h = (anchorHeight);
      yOffset -= h; // top of anchor
    }
    
    // Space between the top of the frame and the reference line. Example: anchor top 200, height
    // 50, yOffset 0, frame top 24 gives 226. A 300px popup is shifted by 74, so the final yOffset
    // is 74 - 300 = -226, and its top lands at 250 - 226 = 24, the frame top.
    int heightUp = location[1] + anchorHeight + yOffset - visibleFrame.top;
    
    if(popupHeight > heightUp) {
      // shift down, if required (popup-window doesn't do this itself)
      int shift = (popupHeight - heightUp);
      yOffset += shift;
    }
    
    // showAsDropDown positions the popup's top, so the height is subtracted to make the popup end
    // at the reference line.
    yOffset -= popupHeight;
    
    if(direction == 4) {
      popupWindow.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Left);
    } else if(direction == 2) {
      popupWindow.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Center);
    } else if(direction == 5) {
      popupWindow.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Right);
    }

    try {
      // Absolute LEFT gravity measures xOffset from the anchor's left edge in either layout
      // direction, which is why the RTL handling above mirrors the flags and offset itself.
      popupWindow.showAsDropDown(anchor, xOffset, yOffset, Gravity.TOP | Gravity.LEFT);
      
      if(showListener != null) {
        showListener.onShow(this);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Places the popup below the anchor by default. If it does not fit, and preferTop is set with
   * more room above, it flips above the anchor; otherwise it moves up to fit, without going above
   * the frame top.
   */
  public void showDropDown(View anchor, int direction, int flags, int xOffset, int yOffset, boolean preferTop) {
    displayMode = 1;
    anchorRef = new WeakReference<View>(anchor);
    this.direction = direction;
    this.anchorFlags = flags;
    this.gravity = Gravity.NO_GRAVITY;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.preferAbove = preferTop;
    
    setupPopup();
    
    Rect popupPadding = new Rect();
    Drawable bg = popupWindow.getBackground();
    if(bg != null) bg.getPadding(popupPadding);
    
    contentView.measure(0, 0);
    int popupWidth = popupPadding.left + contentView.getMeasuredWidth() + popupPadding.right;
    int popupHeight = popupPadding.top + contentView.getMeasuredHeight() + popupPadding.bottom;
    
    Rect visibleFrame = new Rect();
    anchor.getWindowVisibleDisplayFrame(visibleFrame);
    
    int extraBottom = ViewUtils.getNavigationBarInset(context);
    visibleFrame.bottom -= extraBottom;
    
    int[] location = new int[2];
    anchor.getLocationOnScreen(location);
    int anchorWidth = anchor.getWidth();
    int anchorHeight = anchor.getHeight();
    
    if(LocaleManager.isRtlLayout(context)) {
      if((flags & 0x01) != 0) {
        flags = flags &(~0x01) | 0x80;
        xOffset = -xOffset;
      } else if((flags & 0x04) != 0) {
        flags = flags &(~0x04) | 0x40;
        xOffset = -xOffset;
      } else if((flags & 0xc2) == 0) {
        flags = flags | 0x40; // default gravity
      }
      
      if(direction == 1) {
        direction = 5;
      } else if(direction == 3) {
        direction = 4;
      }
    } else {
      if((flags & 0x01) != 0) {
        flags = flags &(~0x01) | 0x40;
      } else if((flags & 0x04) != 0) {
        flags = flags &(~0x04) | 0x80;
      } else if((flags & 0xc2) == 0) {
        flags = flags | 0x40; // default gravity
      }
      
      if(direction == 1) {
        direction = 4;
      } else if(direction == 3) {
        direction = 5;
      }
    }
    
    if((flags & 0x02) != 0) {
      int w = ((anchorWidth - popupWidth) / 2);
      xOffset += w; // center aligned
    } else if((flags & 0x80) != 0) {
      int w = (anchorWidth - popupWidth);
      xOffset += w; // right aligned
    }
    
    if((flags & 0x10) != 0) {
      int h = (anchorHeight / 2);
      yOffset -= h; // center of anchor
    } else if((flags & 0x08) != 0) {
      int h = (anchorHeight);
      yOffset -= h; // top of anchor
    }
    
    boolean up = false;
    
    // The space above is measured from the anchor's top and ignores yOffset; the space below
    // starts at the anchor's bottom plus yOffset.
    int heightUp = location[1] - visibleFrame.top;
    int heightDown = visibleFrame.bottom - (location[1] + anchorHeight + yOffset);
    
    // Example with a frame of 24..1000 after the navigation inset, anchor top 700, height 50 and
    // popup 400: heightDown is 250 and heightUp 676. With preferTop, yOffset becomes -450, so the
    // popup spans 300..700. Without preferTop, it shifts up by 150 and overlaps the anchor from
    // 600.
    if(popupHeight > heightDown) {
      if(preferTop && (heightUp > heightDown)) { // prefer top
        up = true;
        
        // Flipping discards the caller's yOffset and the 0x08/0x10 adjustments; the horizontal
        // offset is kept.
        yOffset = -(anchorHeight +popupHeight);
        if(popupHeight > heightUp) {
          // shift down, if required (popup-window doesn't do this itself)
          int shift = (popupHeight - heightUp);
          yOffset += shift;
        }
      } else { // prefer bottom
        // shift up, if required (popup-window doesn't do this itself)
        int shift = (popupHeight - heightDown);
        yOffset -= shift;
        
        // For a popup taller than the whole frame, this pins its top to the frame top and lets the
        // bottom overflow.
        if((location[1] + anchorHeight + yOffset) < visibleFrame.top) {
          yOffset = visibleFrame.top - location[1] - anchorHeight;
        }
      }
    }
    
    // The animation follows the final side as well as the direction: drop-up styles are used when
    // the popup was flipped above.
    if(direction == 4) {
      if(up) popupWindow.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Left);
      else popupWindow.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Left);
    } else if(direction == 2) {
      if(up) popupWindow.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Center);
      else popupWindow.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Center);
    } else if(direction == 5) {
      if(up) popupWindow.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Right);
      else popupWindow.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Right);
    }
    
    try {
      popupWindow.showAsDropDown(anchor, xOffset, yOffset, Gravity.TOP | Gravity.LEFT);
      
      if(showListener != null) {
        showListener.onShow(this);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Any current window is dismissed first, which runs dismissHandler and so calls the dismiss
   * listener before the new window appears. The content is then detached from the old window's
   * container, because a view can have only one parent.
   */
  private void setupPopup() {
    dismissPopup();
    ViewUtils.detachFromParent(contentView);
    
    PopupWindow popupWindow = new PopupWindow(context);
    popupWindow.setBackgroundDrawable(LocaleManager.getThemedDrawable(context, R.attr.myPopupBackground));
    popupWindow.setTouchable(true);
    // Focusable plus outside-touchable lets a tap outside the popup or the back key close it,
    // which goes through dismissHandler.
    popupWindow.setFocusable(true);
    popupWindow.setOutsideTouchable(true);
    popupWindow.setOnDismissListener(dismissHandler);
    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // setAttachedInDecor exists only from API 22, hence the version check and the guard against a
    // missing method.
    if (Build.VERSION.SDK_INT >= 22)
    { try{ popupWindow.setAttachedInDecor(false); } catch (NoSuchMethodError ex) { ex.printStackTrace(); } }
    popupWindow.setContentView(contentView);
    this.popupWindow = popupWindow;

    // Registration repeats on every show; dismissHandler removes it again.
    PendingTaskManager.addTask(context, this, false);
  }

  /**
   * Runs for every dismissal, whether by outside touch, back key or dismissPopup. Clearing the
   * field lets reshow work again; listener exceptions are swallowed so that removeTask still runs.
   */
  private PopupWindow.OnDismissListener dismissHandler = new PopupWindow.OnDismissListener()
  {
    @Override
    public void onDismiss()
    {
      OverflowPopup.this.popupWindow = null;
      
      if(OverflowPopup.this.dismissListener != null) {
        try {
          OverflowPopup.this.dismissListener.onDismiss(OverflowPopup.this);
        } catch (Exception ex) {
        }
      }
      
      PendingTaskManager.removeTask(context, OverflowPopup.this);
    }
  };
  
  /**
   * The field is cleared here even if dismiss throws, so later calls do nothing and setupPopup can
   * build a fresh window.
   */
  public void dismissPopup() {
    if(popupWindow != null) {
      try {
        popupWindow.dismiss();
      } catch(Throwable t) {
        t.printStackTrace();
      }
      popupWindow = null;
    }
  }
  
  @Override
  public void dismiss()
  {
    dismissPopup();
  }

  /**
   * Nothing to handle: the popup starts no activities.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  }
  
  /**
   * Returns false so the back key is not consumed here; the focusable PopupWindow closes itself on
   * back while it has focus.
   */
  @Override
  public boolean handleBack()
  {
    return false;
  }
}
