package lib.ui.widget;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter base that wires item click, long-click and
 * drag-handle touch listeners, and drag support through an item touch helper.
 */
public abstract class TouchAwareAdapter<V extends TouchAwareAdapter.ItemViewHolder> extends RecyclerView.Adapter<V> implements TouchHelpers.TouchAdapter
{
  /**
   * The constructor tags itemView with the holder. The shared listeners and getPosition depend on
   * that tag to find the item.
   */
  static public class ItemViewHolder extends RecyclerView.ViewHolder implements TouchHelpers.TouchViewHolder {
    public ItemViewHolder(View itemView)
    {
      super(itemView);
    itemView.setTag(this);
    }

    @Override
    public void onItemClear()
    {
    }

    @Override
    public void onItemSelected()
    {
    }
    
  }

  private View.OnClickListener clickListener;
  private View.OnLongClickListener longClickListener;
  private View.OnTouchListener touchListener;
  
  private ItemTouchHelper itemTouchHelper;
  private boolean dragEnabled;
  private boolean dragging;
  
  /**
   * The helper is created once and reused, so attaching to another RecyclerView moves the same
   * helper there.
   */
  public void attachToRecyclerView(RecyclerView recycler) {
    if(itemTouchHelper == null) { // initialize
      itemTouchHelper = new ItemTouchHelper(new TouchHelpers.TouchCallback(this));
    }
    
    itemTouchHelper.attachToRecyclerView(recycler);  
  }
  
  public boolean isDragEnabled() {
    return dragEnabled;
  }

  /**
   * True while an item is picked up by a drag.
   */
  public boolean isDragging() {
    return dragging;
  }

  void setDragging(boolean dragging) {
    this.dragging = dragging;
  }
  
  public void setDragEnabled(boolean tf) {
    dragEnabled = tf;
  }
  
  @Override
  public void onAttachedToRecyclerView(RecyclerView recycler) {
    RecyclerView.LayoutManager lm = recycler.getLayoutManager();
    if(lm instanceof LinearLayoutManager) {
      ((LinearLayoutManager)lm).setRecycleChildrenOnDetach(true);
    }
  }

  @Override
  public void onItemDismiss(int position)
  {
    
  }

  @Override
  public void onItemDrop(int position)
  {
    
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition)
  {
    return false;
  }
  
  /**
   * Sets the click, long-click and drag-start touch listeners for an item.
   * @param holder
   * @param itemClickable - True if the item is clickable
   * @param itemLongClickable - True if the item is long-clickable
   * @param dragTarget - View on which touching starts a drag, or null
   * @return the given holder
   */
  protected V bindListeners(V holder, boolean itemClickable, boolean itemLongClickable, View dragTarget) {
    // One listener instance is shared by all holders. It finds the item through the view's tag
    // instead of capturing a holder.
    if(itemClickable) { // item clickable/tappable
      if(clickListener == null) {
        clickListener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Object tag = view.getTag();
            if(tag instanceof ItemViewHolder) {
              ItemViewHolder holder = (ItemViewHolder)tag;
              int position = holder.getAdapterPosition();
              // Positions outside 0..getItemCount()-1 are ignored.
              if(position < 0 || position >= getItemCount()) return; // sanity
              try {
                onItemClick(position, (V)holder);
              } catch(Exception ex) {
                ex.printStackTrace();
              }
            }
          }
        };
      }
      
      holder.itemView.setOnClickListener(clickListener);
    }
    
    if(itemLongClickable) { // item long-clickable
      if(longClickListener == null) {
        longClickListener = new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
            Object tag = view.getTag();
            if(tag instanceof ItemViewHolder) {
              ItemViewHolder holder = (ItemViewHolder)tag;
              int position = holder.getAdapterPosition();
              if(position < 0 || position >= getItemCount()) return false; // sanity
              try {
                // If the handler throws, this returns false, so the long-click is not consumed.
                return onItemLongClick(position, (V)holder);
              } catch(Exception ex) {
                ex.printStackTrace();
              }
            }
            return false;
          }
        };
      }
      
      holder.itemView.setOnLongClickListener(longClickListener);
    }
    
    if(dragTarget != null) {
      if(touchListener == null) // create it
      touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // A drag starts only on ACTION_DOWN, and only when drag is enabled and
          // attachToRecyclerView has created the helper.
          if(dragEnabled && (itemTouchHelper != null) && (event.getActionMasked() == MotionEvent.ACTION_DOWN)) {
            Object tag = v.getTag();
            if(tag instanceof RecyclerView.ViewHolder) {
              RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)tag;
              onItemTouched(holder.getAdapterPosition());
              itemTouchHelper.startDrag(holder);
            }
          }
          
          // Returning false lets the touch continue to the view's normal handling.
          return false;
        }
      };
      
      dragTarget.setOnTouchListener(touchListener);
      
      // itemView already has the holder as its tag from the ItemViewHolder constructor.
      if(dragTarget != holder.itemView) {
        // needed to retrieve the item from the touched view
        dragTarget.setTag(holder);
      }
    }
    
    return holder;
  }
  
  public void onItemTouched(int position) {
    
  }
  
  public void onItemClick(int position, V holder) {
    
  }
  
  public boolean onItemLongClick(int position, V holder) {
    return false;
  }
  
  /**
   * Retrieves the position of the view's item in the list.
   * @param view
   * @return the position, or -1 if not found
   */
  public int getPosition(View view)
  {
    Object tag = view.getTag();
    if(tag instanceof RecyclerView.ViewHolder) {
      RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder)tag;
      int position = vh.getAdapterPosition();
      if(position >= 0 && position < getItemCount()) return position;
    }

    return -1;
  }
}
