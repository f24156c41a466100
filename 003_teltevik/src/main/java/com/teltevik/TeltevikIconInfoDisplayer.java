package com.teltevik;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.quick.action.ActionItem;
import com.teltevik.quick.action.QuickAction;

/**
 * Shows the info popup of a tapped icon: the icon with its phrase, over the icon (or under it when
 * there is no room above). The popup is a QuickAction, so Back and Teltevik.closeAllOpenedPopups
 * close it like any other.
 */
public class TeltevikIconInfoDisplayer implements IIconInfoDisplayer {
	private static final String TAG = "TeltevikIconInfoDisplayer";
	private QuickAction mQuickAction;

	/**
	 * The icon is the image span that starts where the info span does. One popup at a time: a
	 * showing one is replaced.
	 */
	@Override
	public void displayIconInfo(final TeltevikInternalIconInfoSpan infoSpan, ITeltevikTextContainer textContainer) {
		Spannable text = textContainer.getText();
		int start = text.getSpanStart(infoSpan);
		int end = text.getSpanEnd(infoSpan);
		ITeltevikImageSpan imageSpan = null;
		for (ITeltevikImageSpan span : text.getSpans(start, end, ITeltevikImageSpan.class)) {
			if (text.getSpanStart(span) == start) {
				imageSpan = span;
				break;
			}
		}
		if (imageSpan == null) {
			Log.w(true, TAG, "No icon under the tapped info span");
			return;
		}

		if (mQuickAction != null && mQuickAction.isShowing()) {
			mQuickAction.dismiss();
		}
		View view = textContainer.getView();
		final QuickAction quickAction = mQuickAction = new QuickAction(view.getContext(), view, TeltevikPhraseReplacementData.getDataParser(), false);
		// The tap that closed the popup from outside must not open it again at once.
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				infoSpan.setDismissEventTime(quickAction.getDismissEventTime());
			}
		});
		Drawable icon = (imageSpan instanceof ImageSpan) ? ((ImageSpan) imageSpan).getDrawable() : null;
		mQuickAction.addActionItem(new ActionItem(0, imageSpan.getPhrase().getName(), icon, imageSpan.getIcon()));

		// The arrow points at the middle of the icon: at its line's top when above, at its
		// bottom when below.
		Point startTop = textContainer.getPointOfPositionInText(start, true);
		Point endTop = textContainer.getPointOfPositionInText(end, true);
		Point endBottom = textContainer.getPointOfPositionInText(end, false);
		int x = (startTop.x + endTop.x) / 2;
		mQuickAction.show(new Point(x, startTop.y), new Point(x, endBottom.y));
	}
}
