/*
 * Shows text as an Editable in a TextView and routes touch, key, context-menu, text-watcher and
 * layout events through a shared TeltevikEditTextAndTextViewCommonPart. That common part reaches
 * TextView's own behaviour back through the callSuper methods. Every setText stores the text as
 * EDITABLE and passes the new and old Editable to the common part, and getText first makes sure
 * the library is initialized. A tap is resolved to a text offset and handed to the icon-info span
 * there. In the layout editor (isInEditMode) no common part is built and setText goes straight to
 * TextView.
 */
package com.teltevik;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStatics;

public class TeltevikTextView extends TextView implements ITeltevikGestureResponder, ITeltevikTextEditor, IIconInfoDisplayer  {
	private static final String TAG = "TeltevikTextView";
	/**
	 * Null in edit mode and while TextView's constructor runs, since TextView calls setText before
	 * this field is assigned. setText, onDetachedFromWindow and onLayout check for that.
	 */
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;
	private TeltevikIconInfoDisplayer mIconInfoDisplayer;
	/**
	 * Defaults to false; set from the TeltevikSmallIcons attribute in init or by setUseSmallIcons.
	 */
	public boolean mUseSmallIcons = false;

	/**
	 * Hash of the text given to the last setText call; -1 until the first one.
	 */
	private int mOldTextHashCode = -1;
	/**
	 * Static, so the count and the timing report on every 30th call span all instances: calls 0,
	 * 30, 60 and so on are reported, counting only while analytics is initialized.
	 */
	private static int sSetTextTimingCounter = 0;
	
	public TeltevikTextView(Context context) {
        this(context, null);
    }

    public TeltevikTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
            mIconInfoDisplayer = new TeltevikIconInfoDisplayer();
            init(attrs);
        }
    }

    public TeltevikTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
            mIconInfoDisplayer = new TeltevikIconInfoDisplayer();
            init(attrs);
        }
    }

    private void init(AttributeSet attrs) {
        try {
            // With no attributes, or on any error (which is logged), mUseSmallIcons keeps its
            // default.
            if (attrs == null) {
                return;
            }

            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TeltevikSmallIcons);
            for (int i = 0; i < typedArray.getIndexCount(); i++) {
                int attr = typedArray.getIndex(i);

                switch(attr)
                {
                    // first attribute of the TeltevikSmallIcons styleable
                    case 0:
                        mUseSmallIcons = typedArray.getBoolean(attr, false);
                        break;
                }
            }
            // TypedArray instances are pooled and must be recycled after use.
            typedArray.recycle();
        }
        catch(Throwable e)
        {
            Log.e(true, TAG, "Caught Exception in Ctor", e);
        }
    }

    public boolean onTextContextMenuItem(int id) {
		// Like dispatchKeyEventPreIme and onTouchEvent below, this hands the call to the common
		// part. If anything is thrown it logs it and returns true, reporting the event as handled.
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onTextContextMenuItem. Id is: " + id, ex);
            return true;
        }
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in dispatchKeyEventPreIme. Event is: " + event, ex);
            return true;
        }
	}

	public boolean onTouchEvent(MotionEvent event) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event, ex);
            return true;
        }
	}

	@Override
	public void displayIconInfo(TeltevikInternalIconInfoSpan infoSpan, ITeltevikTextContainer textContainer) {

		mIconInfoDisplayer.displayIconInfo(infoSpan, textContainer);
	}

	@Override
	public void onSingleTap(MotionEvent event) {
		try {

			Log.d(TAG, "Single tap detected on an TeltevikTextView icon");
			int pos;

	        // -1 means the touch did not map to a text offset.
	        pos = mTeltevikEditTextAndTextViewerCommonPart.getPositionOfTouchEventInText(event);
	        
	        if (pos == -1)
	        {
	        	Log.d(TAG , "single tap detected on an TeltevikTextView icon, but position is -1!!!");
	        	return;
	        }
	        
	        // Only the first icon-info span at that offset gets the click. The event time passed
	        // on is the real one for ACTION_DOWN and -1 for any other action.
	        ITeltevikIconInfoSpan[] spans = getText().getSpans(pos, pos, ITeltevikIconInfoSpan.class);
	        
	        if (spans.length != 0) 
	        {
	        	long eventTime = -1;
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        		eventTime = event.getEventTime();
	        	}
	        	
	        	spans[0].onClick(mTeltevikEditTextAndTextViewerCommonPart, eventTime);
	        }
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + event, ex);
        }
		
	}
	
	/**
	 * The three callSuper methods below go straight to TextView, so the common part, which the
	 * overrides above delegate to, can reach the base behaviour without looping back into them.
	 */
	@Override
	public boolean callSuperOnTextContextMenuItem(int id) {
		
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean callSuperOnTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {		
		return super.dispatchKeyEventPreIme(event);
	}


	public Editable getText() {
		if (!isInEditMode()) 
		{
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
		}
		
		CharSequence text = super.getText();
		
		// Text stored as EDITABLE comes back as is. Otherwise a non-empty value is logged and a
		// new Editable copy is returned, so edits to it do not reach the view.
		if (text instanceof Editable) {			
			return (Editable)text;		
		}
		
		if (!TextUtils.isEmpty(text)) {
			Log.e(true, TAG, "The text was not ediable: " + text);
		}
		
		return Editable.Factory.getInstance().newEditable(text);
	}
	
	@Override
	public void setText(CharSequence text, boolean justCallSuper) {
		// true skips this class's setText override, so the common part's onSetText is not run.
		if (justCallSuper)
		{
			super.setText(text, BufferType.EDITABLE);
		}
		else
		{
			setText(text, BufferType.EDITABLE);
		}
	}
	
	public void setText(CharSequence text, BufferType type) {
        // In edit mode the requested buffer type is used as is; otherwise the text is always
        // stored as EDITABLE and null becomes an empty string.
        if(isInEditMode()){
		super.setText(text, type);
		return;
	}
		
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		    	
		try {
			Log.d(TAG, "Setting text: " + text);
			if (text == null)
			{
				text = "";
			}
			Editable oldText = null;
			boolean oldTextWasNull = false;
			// The old Editable is captured before the text is replaced so onSetText gets both. If
			// reading it throws a ClassCastException, an empty Editable is used instead.
			try 
			{
				oldText = getText();
			} 
			catch (ClassCastException ex)
			{
				oldTextWasNull = true;
				oldText = Editable.Factory.getInstance().newEditable("");
				Log.v(TAG, "set text cast exception caught");
			}
			
			int newHash = text.hashCode();
			if (!oldTextWasNull && (oldText != null) && newHash == mOldTextHashCode && mOldTextHashCode != -1)
			{
				Log.v(TAG, "Trying to set the same text, so doing nothing..");
			}
			
			// Recorded on every call, for the comparison on the next one.
			mOldTextHashCode = newHash;
			// Taken before super.setText, so the reported timing covers both the base setText and
			// onSetText.
			long startTime = System.currentTimeMillis();
			super.setText(text, BufferType.EDITABLE);
	
			if (mTeltevikEditTextAndTextViewerCommonPart != null) {		
				mTeltevikEditTextAndTextViewerCommonPart.onSetText(getText(), oldText);
			}
			
			// report analytics
			if(AnalyticsReporter.isInitialized())
            {
				if (sSetTextTimingCounter % 30 == 0) 
				{
	                AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", "Set Text To Label", String.valueOf(text.length()), TAG, "num chars");
				}
				++sSetTextTimingCounter;
            }
			
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setText. Text is: " + text, ex);
        }
	}

	/**
	 * TextView has no public setSelection, selectAll or extendSelection, so these methods apply
	 * the selection to getText() through Selection and log any failure. The callSuper selection
	 * methods below route here.
	 */
	public void setSelection(int start, int stop) {
		try {
			Selection.setSelection(getText(), start, stop);
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setSelection. start is: " + start + ". Stop is: " + stop, ex);
        }	
	}
	
	/**
	 * Listeners go through the common part. callSuperAddTextChangedListener and
	 * callSuperRemoveTextChangedListener are the paths to TextView's own listener list.
	 */
	public void removeTextChangedListener(TextWatcher watcher) {
		
		mTeltevikEditTextAndTextViewerCommonPart.removeTextChangedListener(watcher);
	}
	
	public void addTextChangedListener(TextWatcher watcher) {
		
		mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);
	}

	public void setSelection(int index) {
		try {
			Selection.setSelection(getText(), index);
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in setSelection. Index is: " + index, ex);
        }
		
	}

	public void selectAll() {
		try {
			Selection.selectAll(getText());
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in selectAll", ex);
        }	
	}

	public void extendSelection(int index) {
		try {
			Selection.extendSelection(getText(), index);
		} catch (Throwable ex) {
            Log.e(true, TAG, "Caught excedption in extendSelection. Index is: " + index, ex);
        }
		
	}

	@Override
	public void callSuperSetSelection(int start, int stop) {
		setSelection(start, stop);		
	}

	@Override
	public void callSuperSetSelection(int index) {
		setSelection(index);		
	}

	@Override
	public void callSuperExtendSelection(int index) {
		extendSelection(index);
	}

	@Override
	public void callSuperSelectAll() {
		selectAll();
	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);	
	}

	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}

	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}
	
	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
			return mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
	}

	protected void onDetachedFromWindow() {		
		// The common part is detached before the view itself leaves the window. In edit mode
		// there is none.
		if (mTeltevikEditTextAndTextViewerCommonPart != null) {
			mTeltevikEditTextAndTextViewerCommonPart.onDetachFromWindow();
		}
		
		super.onDetachedFromWindow();
    }
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after super.onLayout, so the common part sees the finished layout. In edit mode
		// there is none.
		if (mTeltevikEditTextAndTextViewerCommonPart != null) {
			mTeltevikEditTextAndTextViewerCommonPart.onLayoutCalled();
		}
	}

	public void setDoNotShowIcons(boolean doNotShowIcons) {
		mTeltevikEditTextAndTextViewerCommonPart.mDoNotShowIcons = doNotShowIcons;
		
	}

    public void setUseSmallIcons(boolean useSmallIcons) {
        mUseSmallIcons = useSmallIcons;
    }

}
