/*
 * Builds and places a popup that lists action items, each with an optional icon, an optional title
 * and a lock badge, above or below an anchor view, with an arrow aimed at a given point.
 * addActionItem records each item in a list and appends a cell to the track. show then measures
 * the root, picks horizontal and vertical placement, chooses an animation and displays the window.
 * Clicks go through the locked-icon helper, whose listener forwards to callItemClickListener; that
 * notifies the item listener and, for non-sticky items, dismisses the popup. A static set tracks
 * shown popups so dismissAllOpenedQuickActions can close them together.
 */
package com.teltevik.quick.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Popup window that shows a list of action items as icon and text, with an
 * arrow pointing at the anchor view.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    private ImageView mArrowUp;
    private ImageView mArrowDown;
    private Animation mTrackAnim;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    private List<ActionItem> mActionItemList = new ArrayList<>();
    /**
     * True once a non-sticky item has been chosen since the last show; onDismiss then skips the
     * dismiss listener, so that listener fires only for dismissals without an action.
     */
    private boolean mDidAction;
    private ViewGroup mTrack;
    private LayoutInflater inflater;
    private boolean mAnimateTrack;
    /**
     * Number of items added so far; it serves both as the insertion index in the track and as the
     * item's index in mActionItemList.
     */
    private int mChildPos;
    private int mAnimStyle;
    private Button mCreditsBalance;

    public final static int ANIM_GROW_FROM_LEFT = 1;
    public final static int ANIM_GROW_FROM_RIGHT = 2;
    public final static int ANIM_GROW_FROM_CENTER = 3;
    public final static int ANIM_AUTO = 4;
    private static final String TAG = "Quick Action";
    private TeltevikLockedIconHelper mLockedIconHelper;
    private TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener;
    private View mAnchor;
    /**
     * Shared across instances and created lazily by show; each shown popup is added here and
     * removed again in onDismiss.
     */
    private static HashSet<QuickAction> sOpenedQuickActions = null;


    /**
     * Constructor.
     */
    public QuickAction(Context context, View anchor, JsonParser parser, boolean showCreditsIfStoreIsEnabled) {
        super(context);
        mAnchor = anchor;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.teltevik_rail);
        mTrackAnim.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                final float inner = (t * 1.55f) - 1.1f;
                // Worked values: t = 0 gives 1.2 - 1.21 = -0.01; the peak of 1.2 comes near t =
                // 0.71, where inner is 0; t = 1 gives 1.2 - 0.2025 = 0.9975. The track overshoots
                // by a fifth and settles almost exactly at its end.
                return 1.2f - inner * inner;
            }
        });
        // Needs inflater, which is assigned just above. It must run before the helper is built
        // because it assigns mCreditsBalance, which the helper receives by value; reversing the
        // order would hand the helper null.
        setRootViewId(R.layout.teltevik_contextual_suggestions_popup);
        mOnItemContainingLockedIconClickListener = new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {

            @Override
            public void onItemClick(Object iconClickContext) {
                // The cast holds because addActionItem passes a QuickActionIconClickContext to the
                // helper on every click.
                QuickActionIconClickContext context = (QuickActionIconClickContext) iconClickContext;
                callItemClickListener(context);
            }
        };
        mLockedIconHelper = new TeltevikLockedIconHelper(parser, mOnItemContainingLockedIconClickListener, null, mCreditsBalance, mWindow, mAnchor, showCreditsIfStoreIsEnabled, mContext, "SP");
        mAnimStyle = ANIM_AUTO;
        mAnimateTrack = true;
        mChildPos = 0;
        setOnDismissListener(this);
    }

    public ActionItem getActionItem(int index) {
        return mActionItemList.get(index);
    }

    /**
     * Set root view.
     *
     * @param id Layout resource id
     */
    public void setRootViewId(int id) {
        mRootView = (ViewGroup) inflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.teltevik_quickaction_tracks);
        mArrowDown = (ImageView) mRootView.findViewById(R.id.teltevik_quickaction_arrow_down);
        mArrowUp = (ImageView) mRootView.findViewById(R.id.teltevik_quickaction_arrow_up);
        mCreditsBalance = (Button) mRootView.findViewById(R.id.teltevik_quickaction_credits_balance);

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mRootView);
    }

    /**
     * Set if track will be animated.
     *
     * @param animateTrack boolean
     */
    public void setAnimateTrack(boolean animateTrack) {
        this.mAnimateTrack = animateTrack;
    }

    /**
     * Set animation style.
     *
     * @param animStyle style
     */
    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    /**
     * Add action item
     *
     * @param action {@link ActionItem}
     */
    public void addActionItem(final ActionItem action) {
        mActionItemList.add(action);

        String title = action.getTitle();
        Drawable icon = action.getIcon();

        View container = inflater.inflate(R.layout.teltevik_contextual_suggestions_popup_emoticon_item, null);
        final ImageView lock = (ImageView) container.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
        final ImageView img = (ImageView) container.findViewById(R.id.teltevik_action_item_icon);
        final TextView text = (TextView) container.findViewById(R.id.teltevik_action_item_title);

        // Captured before the increment at the end, so the first item reports position 0. Items
        // are only appended, so this equals the item's index in mActionItemList, which
        // callItemClickListener relies on to check stickiness.
        final int position = mChildPos;

        final ViewGroup.LayoutParams lp = img.getLayoutParams();
        // Icon size comes from the shared config; CENTER_INSIDE scales a larger drawable down to
        // fit without cropping.
        lp.width = TeltevikPrivateConfig.getInstance().getIconInSuggestionPopupWidth();
        lp.height = TeltevikPrivateConfig.getInstance().getIconInSuggestionPopupHeight();
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setLayoutParams(lp);

        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        mLockedIconHelper.setIconAndLockVisibility(img, lock, action.getIconData());
        container.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View clickedOnActionItem) {
                try {
                    // The click goes to the helper rather than straight to the listener. The
                    // context built here is what the constructor's listener later receives and
                    // casts.
                    mLockedIconHelper.onIconClicked(img, lock, action.getIconData(), new QuickActionIconClickContext(clickedOnActionItem, position, action.getActionId()));
                } catch (Exception ex) {
                    Log.e(true, TAG, "Caught Exception in onClick on action item", ex);
                }
            }
        });

        container.setFocusable(true);
        container.setClickable(true);

        // Inserting at mChildPos keeps the track's child order the same as the list order.
        mTrack.addView(container, mChildPos);

        mChildPos++;
    }

    /**
     * Set listener for action item clicked.
     *
     * @param listener Listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     */
    public void show(Point offsetOfArrowFromAnchorTopLeft, Point offsetOfArrowFromAnchorBottomLeft) {
        // The set is created on the first show and holds this popup until onDismiss removes it;
        // repeated shows of the same instance add no duplicate.
        if (sOpenedQuickActions == null) {
            sOpenedQuickActions = new HashSet<QuickAction>();
        }
        sOpenedQuickActions.add(this);

        preShow();
        int xPos;
        int xPosOffsetFromAnchor;
        int xPosArrowCenter;
        boolean onTop;

        int rootHeight;
        int rootWidth;
        int[] location = new int[2];
        // Reset on each show so that a later dismissal is reported even if an action ended the
        // previous showing.
        mDidAction = false;
        mAnchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidthWithMode = mRootView.getMeasuredWidth();
        int rootHeightWithMode = mRootView.getMeasuredHeight();

        rootWidth = View.MeasureSpec.getSize(rootWidthWithMode);
        rootHeight = View.MeasureSpec.getSize(rootHeightWithMode);

        // Get the screen size.
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;

        // The arrow center is the screen x coordinate of the centre of the arrow (triangle).
        xPosArrowCenter = anchorRect.left + offsetOfArrowFromAnchorTopLeft.x;
        // Horizontal placement for a 1080-pixel screen and a 600-pixel popup: an arrow center of
        // 200 is below half the width (300), so the popup sits at the left edge. A center of 900
        // would overflow (900 + 300 > 1080), so xPos = 480 aligns it to the right edge. A center
        // of 540 centers it at xPos = 240.
        if (rootWidth > screenWidth) {
            // The popup is wider than the screen, so it starts at the left edge.
            xPos = 0;
        } else if (rootWidth / 2 > xPosArrowCenter) {
            xPos = 0;
        } else if (xPosArrowCenter + rootWidth / 2 > screenWidth) {
            xPos = screenWidth - rootWidth;
        } else {
            // Center the popup on the arrow.
            xPos = xPosArrowCenter - rootWidth / 2;
        }

        // showAsDropDown takes offsets from the anchor, so the screen x is turned into an
        // anchor-relative one.
        xPosOffsetFromAnchor = xPos - anchorRect.left;

        // The popup goes above only if it fits between the screen top and the arrow point: anchor
        // top 150, height 200 and offset y 20 give -30, so it opens below instead.
        if ((anchorRect.top - rootHeight + offsetOfArrowFromAnchorTopLeft.y) < 0) {
            onTop = false;
        } else {
            onTop = true;
        }

        // Position of the arrow center relative to the left edge of the popup.
        int arrowCenterInRootWindow = xPosArrowCenter - xPos;

        // Set before showing, since a showing popup only takes a new animation on its next show.
        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
        // showAsDropDown places the popup under the anchor's bottom edge, so subtracting the popup
        // and anchor heights lifts it above the anchor. With anchor height 80, popup height 200
        // and offset y 20, the y offset is -260, which leaves the popup's bottom 20 pixels below
        // the anchor top. The down arrow is used above the anchor and the up arrow below it.
        if (onTop) {
            showArrow(R.id.teltevik_quickaction_arrow_down, arrowCenterInRootWindow);
            mWindow.showAsDropDown(mAnchor, xPosOffsetFromAnchor, -rootHeight - anchorRect.height() + offsetOfArrowFromAnchorTopLeft.y);
        } else {
            showArrow(R.id.teltevik_quickaction_arrow_up, arrowCenterInRootWindow);
            mWindow.showAsDropDown(mAnchor, xPosOffsetFromAnchor, -offsetOfArrowFromAnchorBottomLeft.y);
        }

        if (mAnimateTrack) {
            // Started after showing so the overshooting track animation plays on the visible
            // popup.
            mTrack.startAnimation(mTrackAnim);
        }
    }

    /**
     * Set animation style
     *
     * @param screenWidth   screen width
     * @param requestedX    distance from left edge
     * @param onTop         flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor and vice versa
     */
    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // Uses the anchor's center rather than the arrow point, and depends on the up arrow having
        // been measured in show.
        int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

        switch (mAnimStyle) {
            case ANIM_GROW_FROM_LEFT:
                mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Left : R.style.TeltevikAnimations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Right : R.style.TeltevikAnimations_PopDownMenu_Right);
                break;

            case ANIM_GROW_FROM_CENTER:
                mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Center : R.style.TeltevikAnimations_PopDownMenu_Center);
                break;

            case ANIM_AUTO:
                // On a 1080-pixel screen the quarter marks are 270 and 810: an arrowPos up to 270
                // grows from the left, one below 810 grows from the center, and any other grows
                // from the right. An mAnimStyle outside the four constants sets no style.
                if (arrowPos <= screenWidth / 4) {
                    mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Left : R.style.TeltevikAnimations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                    mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Center : R.style.TeltevikAnimations_PopDownMenu_Center);
                } else {
                    mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Right : R.style.TeltevikAnimations_PopDownMenu_Right);
                }

                break;
        }
    }

    /**
     * Show arrow
     *
     * @param whichArrow    arrow type resource id. It can be R.id.teltevik_quickaction_arrow_up or R.id.teltevik_quickaction_arrow_down
     * @param requestedX    distance from left window
     */
    private void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.teltevik_quickaction_arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.teltevik_quickaction_arrow_up) ? mArrowDown : mArrowUp;

        final int arrowWidth = showArrow.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        // Subtracting half the arrow width puts the arrow's center, not its left edge, on
        // requestedX: requestedX 420 with a 40-pixel arrow gives a margin of 400.
        param.leftMargin = requestedX - arrowWidth / 2;

        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Set listener for window dismissed. This listener will only be fired if the quicakction dialog is dismissed by clicking outside the dialog or clicking on sticky item.
     */
    public void setOnDismissListener(QuickAction.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss() {
        if (sOpenedQuickActions != null) {
            Log.d(TAG, "removing quick action from hashset of opened quick actions");
            sOpenedQuickActions.remove(this);
        }
        if (!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    /**
     * Listener for item click
     */
    public interface OnActionItemClickListener {
        public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Listener for window dismiss
     */
    public interface OnDismissListener {
        public abstract void onDismiss();
    }

    private void callItemClickListener(final QuickActionIconClickContext context) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(this, context.pos, context.actionId);
        }

        // pos must index mActionItemList, which addActionItem ensures. Sticky items leave the
        // popup open and mDidAction false.
        if (!getActionItem(context.pos).isSticky()) {
            mDidAction = true;

            // Posting to the clicked view's queue delays the dismissal until the current click
            // handling has finished, so the window is not torn down from inside its own click
            // callback.
            context.clickedOnActionItem.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught Exception in run after calling onItemClick", ex);
                    }
                }
            });
        }
    }

    private class QuickActionIconClickContext {
        public int pos;
        public int actionId;
        public View clickedOnActionItem;

        public QuickActionIconClickContext(View clickedOnActionItem, int pos, int actionId) {
            this.actionId = actionId;
            this.pos = pos;
            this.clickedOnActionItem = clickedOnActionItem;
        }
    }

    public static boolean dismissAllOpenedQuickActions() {
        boolean closedSomething = false;

        try {
            Log.d(TAG, "dismissing all quick actions");

            if (sOpenedQuickActions != null) {
                Log.d(TAG, "Closing opened quickactions");

                // Dismissing can reach onDismiss, which removes entries from the shared set, so
                // the loop walks a copy to avoid changing the set it is iterating.
                final HashSet<QuickAction> openedQuickActions = new HashSet<QuickAction>(sOpenedQuickActions);
                for (QuickAction qa : openedQuickActions) {
                    // Popups that are registered but no longer showing are left alone and do not
                    // count toward the returned flag.
                    if (qa.isShowing()) {
                        qa.dismiss();
                        closedSomething = true;
                    } else {
                        Log.d(TAG, "An opened quickaction is not showing");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(true, TAG, "caught Exception while dismissing all opened quick actions", e);
        }

        return closedSomething;
    }
}
