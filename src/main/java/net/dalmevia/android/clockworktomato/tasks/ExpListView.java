package net.dalmevia.android.clockworktomato.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.anim.FadeAnimation;
import net.dalmevia.android.clockworktomato.anim.SlideAnimation;
import net.dalmevia.android.clockworktomato.tasks.model.TaskChildItem;
import net.dalmevia.android.clockworktomato.tasks.model.TaskDataStore;
import net.dalmevia.android.clockworktomato.tasks.model.TaskGroupItem;
import net.dalmevia.android.lib.ui.DisplayUnits;
import net.dalmevia.utils.ViewUtils;

/**
 * Expandable list that lets the user long-press a group or child row and drag it to a new place. A
 * floating image follows the finger, the list auto-scrolls near its edges, and taps on registered
 * subviews go to their listeners.
 */
public class ExpListView extends ExpandableListView {
	private int longPressTimeout = 700;
	private final int scrollZoneDp = 70;
	private final int scrollStepDp = 20;
	private final int indentDp = 24;
	/**
	 * Marks unset touch coordinates, and "no neighbour" in aboveItemId/belowItemId.
	 */
	private final int unsetValue = -1;
	
	// touch data
	int pointerId = unsetValue;

	int activePointerId = unsetValue;
	
	// point to long-click on
	long pressedPosition; 
	private View pressedView;

	TaskListAdapter adapter;
	
	private ImageView dragImage;
	private Rect itemRect;
	private Rect dragRect;
	int scrollCount = 0;
	
	private boolean dragFlag;
	boolean dragIsChild = false;
	private Object dragItem;
	private long dragPosition;
	private int dragHeight;
	
	/**
	 * Static, so every instance shares it, and setClickableViewsList replaces it for all of them.
	 * Keys are view ids; values are cast to View.OnClickListener when a click fires.
	 */
	private static SparseArray clickableViews = new SparseArray();
	private View clickTargetView;
	private ChildItemClickListener childClickListener;
	
	ViewTreeObserver.OnPreDrawListener preDrawListener = new DragPreDrawListener(this);
	public ViewTreeObserver viewTreeObserver;
	boolean preDrawActive = false;

	boolean dragging = false;
	boolean needsScroll = false;
	long pendingReleaseId;

	int touchX = unsetValue;
	int touchY = unsetValue;
	int downX = unsetValue;
	int downY = unsetValue;
	
	private int scrollZonePx = 0;
	private int scrollStepPx = 0;
	private long aboveItemId = unsetValue;
	private long belowItemId = unsetValue;

	int offsetX;
	int offsetY;
	private final int highlightColor = 0xffd0d0d0;
	/**
	 * Compared against the squared distance from down to up, so the tap radius is about 22 px
	 * (22.36 squared = 500).
	 */
	private final float clickSlopSq = 500f;

	private int indentPx;
	
	View lastAnimatedView;

	public ExpListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExpListView(Context context) {
		super(context);
		init(context);
	}

	private android.graphics.Bitmap createDragBitmap(View v) {
        int w = v.getWidth();
        // The extra divider height plus one makes itemRect cover the row and the divider below it.
        // For a 100 px row and 2 px divider, h = 103 and itemRect.height() = 102, which becomes
        // dragHeight. The bitmap itself is only the row height.
        int h = v.getHeight() + getDividerHeight() + 1;
        int top = v.getTop();
        int left = v.getLeft();
        itemRect = new Rect(left, top, left + w - 1, top + h - 1);
        dragRect = new Rect(itemRect);
        Bitmap bitmap = Bitmap.createBitmap(w, v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); // set up for redraw of item
        v.draw(canvas);
        return bitmap;
	}

	// pick subview using XY location, smallest matching view
	private View pickViewAt(View aview, int fingerX, int fingerY) {
		if (aview == null)
			return null;
		ArrayList<View> candidateViews = new ArrayList<View>();
		collectVisibleLeaves(aview, candidateViews);	
		
		int[] loc = new int[2];
		View match = aview;
		// Starts from the whole view's area, so any visible leaf with positive area no larger than
		// that replaces it. Zero-area leaves are skipped, and aview itself is returned when no
		// leaf contains the point.
		int minsize = aview.getWidth() * aview.getHeight();								
		for(View v: candidateViews) {
			v.getLocationOnScreen(loc);
			if (fingerX > loc[0] && fingerX < loc[0] + v.getWidth()) {
				if (fingerY > loc[1] && fingerY <= loc[1] + v.getHeight()) {
					int size =  v.getWidth() * v.getHeight();
					if (size > 0 && size <= minsize) {
						match = v;
						minsize = size;
					}
				}
			}
		}
		return match;
	}

	/**
	 * direction -1 moves the slot up one step. Any other value keeps dragPosition (the caller has
	 * set it to the item below) and places the slot after it. The resulting dragFlag is true for
	 * "after anchor" and false for "before anchor".
	 */
	private void moveDragPosition(int direction) {
		// assumption is every move is only one step, would be trouble if not
		int dragGroup = getPackedPositionGroup(dragPosition);
		int dragChild = getPackedPositionChild(dragPosition);    				
		boolean dragFlagLocal = false; // default to move before
		if (direction == -1) {
			// move up
			if (dragIsChild) {
				// dragging child
				if (dragChild >= 0) {
					// at child level, simply decrement child
					dragChild--;
					// From child 0 this gives -1, which becomes the group-level position, i.e.
					// just after the group header.
					dragFlagLocal = true; // position after given child
				} else if (dragGroup > 0) {
					// at group level, but dragging child, 
					// so we are walking up through window from group above, using child
					dragGroup--;
					dragFlagLocal = true;
					// If the group above is collapsed, dragChild stays negative, so the slot
					// becomes "after that group's header".
					if (isGroupExpanded(dragGroup)) {
						// expanded, so position after its last child
						dragChild = adapter.getChildrenCount(dragGroup) - 1;
					}
				} else {
					// at top stop here, we are at top of group and top of list
					dragGroup = 0;
					dragFlagLocal = true;
				}
			} else {
				// dragging a group
				if (dragGroup == 0) {
					// stay at this group, and move up to above this group
					dragFlagLocal = false; // position before given group
				} else {
					// move up one group										
					dragGroup--;
					dragFlagLocal = true; // position after given child
				}
			}
		} else {
			dragGroup = getPackedPositionGroup(dragPosition);
			dragChild = getPackedPositionChild(dragPosition);
			dragFlagLocal = true; // position after given child
		}
		// apply modified drag position
		if (dragChild < 0) {
			// moving to group level
			dragPosition = getPackedPositionForGroup(dragGroup);
		} else {
			// moving to an existing or new child
			dragPosition = getPackedPositionForChild(dragGroup, dragChild);
		}
		// inform adapter, refresh
		dragFlag = dragFlagLocal;
		adapter.setDragPosition(dragPosition, dragFlagLocal);
		adapter.notifyDataSetChanged();
	}

	// update drag image with new X/Y value
	private void updateDragImage(int x, int y) {
		if (dragImage != null) {
            // Only y is applied; the image moves vertically and x is ignored.
            ViewUtils.setViewY(dragImage, y);
		}
	}

	private void init(Context context) {	
		this.context = context;
		scrollZonePx = (int)DisplayUnits.dpToPx(context, scrollZoneDp);
		scrollStepPx = (int)DisplayUnits.dpToPx(context, scrollStepDp);
		indentPx = (int)DisplayUnits.dpToPx(context, indentDp);
        this.setOnItemLongClickListener(longClickListener);
   
        this.setOnScrollListener(scrollListener);
        // Replaces the 700 ms default; it is also the duration of the row highlight fade on
        // touch-down.
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
	} 
	
    FrameLayout activityContent;
    Context context;

	private final AbsListView.OnScrollListener scrollListener = new DragScrollListener(this);

	public void setActivity(Activity activity) {
		activityContent = (FrameLayout) activity.getWindow().findViewById(android.R.id.content);
	}

	// recursively add all visible leaf views to result list
	private void collectVisibleLeaves(View v, ArrayList result) {
		if (v == null) return;
		int vis = v.getVisibility();
		// 0 is View.VISIBLE, so INVISIBLE and GONE subtrees are skipped entirely.
		if (vis != 0) return;
		if (v instanceof ViewGroup) {
			// expand this container, call recursively
			ViewGroup aview = (ViewGroup)v;
			int count = aview.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = aview.getChildAt(i);
				collectVisibleLeaves(child, result);
			}
		} else {
			// found leaf view, add
			result.add(v);
		}
	}

	// return view which contains item_child_layout within the view at x, y 
	private View findChildLayoutAt(int x, int y) {
		for(int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			// Both bounds are inclusive, so a y on the boundary between two rows matches both.
			// This method returns the first such row that holds item_child_layout.
			if ((v.getTop() <= y) && (v.getTop() + v.getHeight() >= y)) {
				// y-position of location matches this child
				// check if this contains primary layout of item
				View aview = findChildLayoutParent(v);
				if (aview.getId() == R.id.item_child_layout) {
					return aview;
				}
			}
		}
		return null;
	}
	
	// walk upwards until find parent with id = item_child_layout, else return given view
	private View findChildLayoutParent(View v) {
		// A ViewGroup starts the walk with itself so it can match; a leaf starts from its parent.
		ViewParent p = v instanceof ViewParent ? (ViewParent)v : v.getParent();
		while (p != null) {
			if (p instanceof View && ((View) p).getId() == R.id.item_child_layout) {
				return (View) p;
			}
			p = p.getParent();
		}
		return v;
	}

	// walk upwards in view until find parent with id = item_child_layout or item_group_layout
	private View findDragTarget(View v) {
		ViewParent p = v instanceof ViewParent ? (ViewParent)v : v.getParent();
		while (p != null) {
			if (p instanceof View) {
				View aview = (View) p;
				int id = aview.getId();
				if (id == R.id.item_child_layout || id == R.id.item_group_layout) {
					return aview; // child or group item
				}
			}
			p = p.getParent();
		}
		return null;
	}

	// create image for drag, and start animation
	private void startDragAnimation(View view) {		
		dragImage = new ImageView(context);
		dragImage.setImageBitmap(createDragBitmap(view));
        ViewUtils.setViewSize(dragImage, view.getWidth(), view.getHeight());
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
        ViewUtils.setViewPosition(dragImage, loc[0], loc[1]);
		SlideAnimation anim = new SlideAnimation(dragImage, loc[0], -1001, loc[0]+ indentPx, -1001, 0xff, 150, 250, null);
		dragImage.startAnimation(anim);
	}

	// find view at provided x, y coordinates
	private View findViewAtPoint(int x, int y) {
		// walk through all views, and find view enclosing given x, y
		View target = null;
		// scan visible items for y touch
		for(int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			// The loop does not stop at a match, so on a row boundary the lower row wins.
			if ((v.getTop() <= y) && (v.getTop() + v.getHeight() >= y)) {
				// y-position of location matches this child
				// check if this contains primary layout of item
				target = findDragTarget(v);
			}
		}
		// pickViewAt compares against screen locations, so the list-local point is shifted by
		// offsetX/offsetY.
		target = pickViewAt(target, x + offsetX, y + offsetY);
		return target;
	}

	// drag finish, drop/animate user didn't click view
	private void finishDrag(long position) {
		// Kept so the drop can still be completed with this position after the drop-back animation
		// or its fallback.
		pendingReleaseId = position;
		if (dragging) {
			// animate item back to ontop drop position
			animateDropBack();
		} else {
			// completed drag/drop, model has been setup and 
			// user didn't click- we have the position where to
			// drop the item...
			this.completeDrop(position);
		}
	}

	// finish drag/drop, update model for actual drop
	private void completeDrop(long position) {
		removeDragImage();
		if (dragging) {
			int dragGroup = getPackedPositionGroup(position);
			int dragChild = getPackedPositionChild(position);    			
			if (dragItem != null) {
				// handle actual drop, child or group?
				if (dragIsChild) {
					// move to new position
					TaskDataStore.moveChild(dragChild + 1, dragGroup, (TaskChildItem)dragItem);
				} else {
					// moving group
					if (dragFlag) {
						// dragFlag true means after group dragGroup (index + 1); false means
						// before it.
						TaskDataStore.groupMover.moveGroup(dragGroup + 1, (TaskGroupItem) dragItem);
					} else {
						TaskDataStore.groupMover.moveGroup(dragGroup, (TaskGroupItem) dragItem);
					}
				}
			}
			// Cleared so a second completeDrop cannot move the item again.
			dragItem = null;
		}			
		// flag drag completed
		dragging = false;
		adapter.clearDrag();
		// clear drag position and relayout
		adapter.notifyDataSetChanged();
	}
	
	// delete drag image
	private void removeDragImage() {
		// remove on-screen actual-size item
		if (dragImage != null) {
            ViewUtils.removeView(dragImage);
			dragImage = null;
		}
	}

	// prepare for drag, detach item dragged, setup in adapter, get ready for relayout
	private void startDrag() {        		
		// get group/child of pressed position
		int group = getPackedPositionGroup(pressedPosition);
		int child = getPackedPositionChild(pressedPosition);
		boolean dragFlagLocal = false;
		if (dragIsChild) {
			// dragging a child, move to position above
			child--;
			// detach dragged child from current position to new position
			dragItem = TaskDataStore.getChild(pressedPosition);
			TaskDataStore.detachChild(pressedPosition);
			dragFlagLocal = true;
		} else {
			// Group 0 has nothing above, so its slot is "before group 0". Any other group anchors
			// after the group above it.
			if (group == 0) {
				// move to top of group 0
				group = 0;
				dragFlagLocal = false;
			} else {
				// move to bottom of above group
				dragFlagLocal = true;
				group--;
			}    		
			// detach dragged item from current position and add to new position
			dragItem = TaskDataStore.getGroup(pressedPosition);
			TaskDataStore.groupMover.pickUpGroup((TaskGroupItem) dragItem);
		}
		// set to item height
		dragHeight = itemRect.height();
		// set drag position
		if (child == -1) {
			// dragging group
			dragPosition = getPackedPositionForGroup(group);
		} else {
			// dragging child
			dragPosition = getPackedPositionForChild(group, child);
		}
		dragFlag = dragFlagLocal;
		// mark "dragged" flag and height, redraw list
		adapter.startDrag(dragPosition, dragFlagLocal, dragHeight, dragIsChild);
		adapter.notifyDataSetChanged();
	}
	
	// animate moving item from drop point to drop location
	private void animateDropBack() {
		// scan for view of "drop_target_id"
		View target = findViewById(TaskListAdapter.DROP_TARGET_ID);
		if (target != null) {
			int[] loc = new int[2];
			target.getLocationOnScreen(loc);
			if (aboveItemId != unsetValue) {
				// drop below item, below divider so add one divider
				loc[1] += getDividerHeight();
			}
			// Places the image at its current dragged spot, then slides it to the placeholder's
			// screen location.
			ViewUtils.setViewPosition(dragImage, dragRect.left + indentPx + offsetX, dragRect.top + offsetY);
			DropAnimationEnd end = new DropAnimationEnd(this);
			SlideAnimation anim = new SlideAnimation(dragImage, dragRect.left + indentPx + offsetX,dragRect.top + offsetY, loc[0], loc[1], 150, 255, 250, end);
			dragImage.startAnimation(anim);
		} else {
			// With no placeholder row on screen, the drop is completed at once without animation.
			completeDrop(pendingReleaseId);
		}
	}

	// long press detected, start dragging
	final void beginDrag() {
		// Order matters: the image sets itemRect/dragRect, startDrag needs them and sets
		// dragPosition, and updateNeighbors needs dragPosition.
		View view = this.getViewForId(pressedPosition);
		startDragAnimation(view);
		dragging = true;
		startDrag();
		updateNeighbors();
	}

	// called to end drag operation
	private void endDrag() {
		if (dragging) {
			finishDrag(dragPosition);
			needsScroll = false;
		}
	}
	
	// called to handle drag outside of list
	final void cancelDrag() {
		if (dragging) {
			// Uses the originally pressed position rather than the current drag position.
			finishDrag(pressedPosition);
			needsScroll = false;
		}
	}

	// called to update dragTarget among adjacent views
	final void updateDragTarget() {
		// Does nothing while a pre-draw pass is pending or no drag is running.
		if (preDrawActive) return;
		if (!dragging) return;
		updateNeighbors();
		View aboveView = getViewForId(aboveItemId);
		View belowView = getViewForId(belowItemId);
		boolean targetUp = false;
		boolean targetDown = false;
		if (aboveView != null) {
			// Moves up once the dragged rect's top passes above the neighbour's top, and down once
			// its bottom passes below the neighbour's bottom. Only one step happens per call, and
			// up takes precedence.
			if (dragRect.top < aboveView.getTop()) {
				targetUp = true;
			}
		}
		if (belowView != null) {
			if (dragRect.bottom > belowView.getTop() + belowView.getHeight()) {
				targetDown = true;
			}
		}
		if (targetUp == true) {
			dragPosition = aboveItemId;
			moveDragPosition(-1);
		} else if (targetDown == true) {
			dragPosition = belowItemId;
			moveDragPosition(1);
		}
	}
	
	// called to update needsScroll flag
	final void updateScrollNeeded() {
		boolean scromed = scrollIntoView(dragRect);
		needsScroll = scromed;
	}

	// return view which contains provided id value
	public View getViewForId(long itemId) {
		// find view encloser with id == itemId
		View result = null;
		int index = getChildIndexForId(itemId);
		if (index == -1) {
			return null;
		} else {
			result = getChildAt(index);
		}
		return result;
	}
	
	// post an update to the UI thread
	public void postLayoutUpdate() {
		post(new LayoutUpdateRunnable(this));
	}
	
	// scroll to make given rectangle visible, return true if scrolled
	public boolean scrollIntoView(Rect r) {
		// get extent
		int firstVisible = computeVerticalScrollOffset();
		int numVisible = computeVerticalScrollExtent();
		int totalCount = computeVerticalScrollRange();
		int height = this.getHeight();
		// is rect r at or near top?
		int top = r.top;
		int bottom = r.bottom;
		int verticalOffset = 0;
		// Scroll speed grows with depth into the edge zone. At density 2, the zone is 140 px and
		// the step is 40 px; a top of 35 gives topDiff 105 and an offset of -(40*105/140) = -30.
		// There is no upward scroll when already at the top.
		int topDiff = scrollZonePx - top;
		if (topDiff > 0 && firstVisible > 0) {
			// scroll back
			verticalOffset = -(scrollStepPx * topDiff / scrollZonePx);
			this.smoothScrollBy(verticalOffset, 0);
			return true;
		}
		int bottomDiff = bottom - (height - scrollZonePx);
		// Scrolls forward only while the list is not already at its end (offset + extent < range).
		if (bottomDiff > 0 && firstVisible + numVisible < totalCount) {
			// scroll forward
			verticalOffset = scrollStepPx * bottomDiff / scrollZonePx;
			this.smoothScrollBy(verticalOffset, 0);
			return true;
		}
		return false;
	}
	
	// return child index of the visible item with given id, or -1
	public int getChildIndexForId(long itemId) {
		// find any view for id 'itemId'
		if (itemId == -1) return -1;
		int first = this.getFirstVisiblePosition();
		int loc = -1;
		for (int i = 0; i < getChildCount(); i++) {
			// Compares adapter ids of the visible rows only; the result is an index among visible
			// children.
			if (getItemIdAtPosition(i + first) == itemId) {
				loc = i;
				break;
			}
		}
		return loc;
	}

	// update aboveItemId and belowItemId for given dragPosition
	public void updateNeighbors() {
		// update item above drag position/id
		int firstVisible = getFirstVisiblePosition();
		long position = dragPosition;
		int group = getPackedPositionGroup(position);
		int child = getPackedPositionChild(position);
		//-- determine above id, start with assumption it is gone
		int aboveItem = -1;
		int belowItem = -1;
		// catch if first has been removed
		if (dragIsChild == true && group == 0 && child < 0 ) {
			aboveItem = -1; 
		} else if (dragFlag) {
			// With dragFlag false the slot is before its anchor, so no above row is recorded.
			aboveItem = this.getChildIndexForId(position);
		}
		// confirm group of position stays same
		if (aboveItem != -1) {
			// Any failure while reading a neighbour's id counts as having no neighbour.
			try {
				long aboveId = getItemIdAtPosition(aboveItem + firstVisible);
				int ag = getPackedPositionGroup(aboveId);
				if (ag < 0 || ag >= adapter.getGroupCount()) {
					// anchor above drag group has disappeared
					aboveItem = -1;
				}
			} catch (Exception e) {
				aboveItem = -1;
			}
		}
		//-- below id
		if (dragIsChild == true && group == 0 && child < 0 ) {
			// anchor for child 0 is old 0 now hidden.
			belowItem = getChildIndexForId(position) + 1; 
		} else {
			// below is above plus one
			belowItem = aboveItem + 1; 
		}
		if (belowItem != -1) {
			// if at end of list, is null
			try {
				View atEnd = getChildAt(belowItem);
				if (atEnd == null) {
					belowItem = -1; // after end of list, ok
				} else {
					long belowId = getItemIdAtPosition(belowItem + firstVisible);
					int bg = getPackedPositionGroup(belowId);
					if (bg < 0 || bg >= adapter.getGroupCount()) {
						// anchor below drag group has disappeared
						belowItem = -1;
					}
				}				
			} catch (Exception e) {
				belowItem = -1;
			}
		}
		// Stored as item ids, not child indices, because indices shift as the list scrolls;
		// getViewForId resolves them again on each use.
		aboveItemId = aboveItem == -1 ? -1 : getItemIdAtPosition(aboveItem + firstVisible);
		belowItemId = belowItem == -1 ? -1 : getItemIdAtPosition(belowItem + firstVisible);
	}

	public void scrollToBottom() {
		// The full scroll range is used as the distance so the list reaches its end from any
		// position.
		smoothScrollBy(computeVerticalScrollRange(), 100);
	}

	// attach pre-draw listener, refreshing the observer if it is no longer alive
	public void attachPreDraw() {
		// A ViewTreeObserver can become dead, so a fresh one is fetched before adding the
		// listener.
		if (viewTreeObserver == null || viewTreeObserver.isAlive() == false) {
			viewTreeObserver = this.getViewTreeObserver();
		}
		preDrawActive = true;
		viewTreeObserver.addOnPreDrawListener(preDrawListener); 
	}

	public void getVisibleViewsInfos() {
	}

	int touchDownY = -1;
	private int moveY = -1;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		touchX = (int) ev.getX();
		touchY = (int) ev.getY();
		pointerId = ev.getPointerId(0);
		boolean consume = false;
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// if we are dragging a child, catch all touches, otherwise let through to children
		if (dragging == true && dragIsChild == true) {
			consume = this.onTouchEvent(ev);
		}
		if (consume == false) {
			// the drag did not consume the event
			View highlightView = findChildLayoutAt(touchX, touchY);
			View clickView = findViewAtPoint(touchX, touchY);
			if (clickView != null) {
				int clickId = clickView.getId();
				// Only views whose id is registered count as clickable; otherwise the row
				// highlight and child-click path applies.
				if (clickableViews.indexOfKey(clickId) < 0) {
					clickView = null;
				}
			}
			float dx, dy;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = touchX;
				downY = touchY;
				if (clickView != null) {
					clickTargetView = clickView;
				}
				pressedView = highlightView; 
				// The fade is not restarted for the row that was animated last, and it runs for
				// the long-press timeout.
				if (pressedView != null && clickView == null) {
					if (lastAnimatedView != pressedView) {
						lastAnimatedView = pressedView;
						TouchAnimationEnd endLongpress = new TouchAnimationEnd(this);
						FadeAnimation anim = new FadeAnimation(pressedView, highlightColor, 0x00d0d0d0, longPressTimeout, endLongpress);
						pressedView.startAnimation(anim);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				dx = ev.getX() - downX;
				dy = ev.getY() - downY;
				if (dx * dx + dy * dy < clickSlopSq) {
					if (clickTargetView != null && clickTargetView == clickView) {
						// handle click
						if (adapter.lastClickedView != clickTargetView) {
							// click not handled on long-press but on down-up, which may be immediately
							// after long press...
							View.OnClickListener listener = (OnClickListener) clickableViews.get(clickTargetView.getId());
							listener.onClick(clickTargetView);
						} else {
							// click was just fired on long-press view, ignore
						}
						adapter.lastClickedView = null;
						consume = true;
					} else if (pressedView != null && pressedView == highlightView) {
						if (childClickListener != null) {
							childClickListener.onChildClick(pressedView);
							consume = true;
						}
					}
				}
				pressedView = null;
				clickTargetView = null;
				break;
			}
		}
		return consume != false ? consume : super.onInterceptTouchEvent(ev);
	}

	private final int unsetPoint = -1;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Remember where we started for dragging classification
			touchDownY = (int) event.getY();
			activePointerId = event.getPointerId(0);
        	break;

		case MotionEvent.ACTION_MOVE: {
            moveY = (int) event.getY();
            int dy = moveY - touchDownY;
            if (dragging) {
            	needsScroll = false;
            	// The rect follows the finger vertically only, offset from the original itemRect
            	// by the distance moved since down.
            	dragRect.offsetTo(itemRect.left, itemRect.top + dy);
            	updateDragImage(dragRect.left + indentPx + offsetX, dragRect.top + offsetY);
            	updateDragTarget();
            	updateScrollNeeded();
            	return true;
            }
        	break;
        }
    		
		case MotionEvent.ACTION_CANCEL:
			cancelDrag();
        	break;
    		
		case MotionEvent.ACTION_POINTER_UP: {
			// Only lifting the pointer that started the gesture ends the drag.
			final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = event.getPointerId(pointerIndex);
			if (pointerId == activePointerId) {
				endDrag();
			}
			break;
		}
    	
		// When not dragging, the event falls through to the default handling.
		case MotionEvent.ACTION_UP:
			if (dragging) {
        		endDrag();
				return true;
			}
			// fall through to super call
		}
		return super.onTouchEvent(event);
	}

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any adapter that is not a TaskListAdapter throws here, after super.setAdapter has
        // already run.
        this.adapter = (TaskListAdapter) adapter;
    }
    
	private final AdapterView.OnItemLongClickListener longClickListener = new ItemLongClickHandler(this);

	public void setClickableViewsList(SparseArray views) {
		clickableViews = views;
	}

	public void setOnChildItemClickListener(ChildItemClickListener listener) {
		this.childClickListener = listener;
	}

}
