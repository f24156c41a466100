/*
 * Wraps a bitmap as an ImageSpan sized to fit a maximum box, and carries the phrase, icon and
 * source flags that go with it. The constructor builds a BitmapDrawable for the context's
 * resources, sets its bounds from getIconWidth and getIconHeight, and hands it to ImageSpan. The
 * remaining methods only return the stored values.
 */
package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.teltevik.data.Phrase;

public class TeltevikImageSpan extends ImageSpan implements ITeltevikImageSpan {

    /**
     * A maximum equal to this zero makes the longer intrinsic side the maximum, which keeps the
     * bitmap at its intrinsic size.
     */
    private static final double USE_INTRINSIC_SIZE = 0;
    private static final String TAG = "TeltevikImageSpan";
    private Phrase phrase;
    private IconData icon;
    private boolean isFromEmoticonsButton;
    private boolean isFromAppButton;

    public TeltevikImageSpan(Bitmap image, Phrase phrase, IconData icon, boolean isFromEmoticonsButton, boolean isFromAppButton,
                            Context context, int maxIconWidth, int maxIconHeight) {
        super(getDrawable(image, context, maxIconWidth, maxIconHeight));
        this.icon = icon;
        this.phrase = phrase;
        this.isFromEmoticonsButton = isFromEmoticonsButton;
        this.isFromAppButton = isFromAppButton;

    }


    private static Drawable getDrawable(Bitmap image, Context ctx, int maxIconWidth, int maxIconHeight) {
        if (ctx == null)
            Log.e(true, TAG, "context is null");
        if (image == null)
            Log.e(true, TAG, "image is null");
        Drawable drawable = new BitmapDrawable(ctx.getResources(), image);

        int width = 0;
        int height = 0;
        // Width and height are each computed against their own maximum from the same intrinsic
        // sizes, and the bounds start at the origin.
        height = getIconHeight(drawable, maxIconHeight);
        width = getIconWidth(drawable, maxIconWidth);
        int left = 0;
        int top = 0;
        drawable.setBounds(left, top, width, height);
        return drawable;
    }

    private static int getIconHeight(Drawable drawable, int maxIconHeight) {
        return getIconHeight(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), maxIconHeight);
    }

    /**
     * The longer side, or either side of a square, takes the whole maximum, and the shorter side
     * is scaled by the aspect ratio. Example: intrinsic 200x100 with maxIconHeight 48 gives
     * round(48 * 100 / 200) = 24; with maxIconHeight 0 the maximum becomes 200 and the result is
     * 100. Division happens only when width exceeds height, so width is never zero there.
     */
    private static int getIconHeight(int width, int height, int maxIconHeight) {
        if (maxIconHeight == USE_INTRINSIC_SIZE)
            maxIconHeight = Math.max(width, height);

        if (height >= width)
            return maxIconHeight;
        else {
            // The height is less than the width
            float ratio = (float) height / width;
            return Math.round(maxIconHeight * ratio);

        }
    }


    private static int getIconWidth(Drawable drawable, int maxIconWidth) {
        return getIconWidth(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), maxIconWidth);
    }

    /**
     * Mirror of the height rule: intrinsic 100x200 with maxIconWidth 48 gives round(48 * 0.5) =
     * 24, while 200x100 gives the full 48.
     */
    private static int getIconWidth(int width, int height, int maxIconWidth) {
        if (maxIconWidth == USE_INTRINSIC_SIZE)
            maxIconWidth = Math.max(width, height);

        if (width >= height)
            return maxIconWidth;
        else {
            // The width is less than the height
            float ratio = (float) width / height;
            return Math.round(maxIconWidth * ratio);

        }
    }

    @Override
    public boolean isLoadingImageSpan() {
        // Lets holders of ITeltevikImageSpan tell this final image apart from a
        // TeltevikLoadingImageSpan, which returns true.
        return false;
    }

    @Override
    public Phrase getPhrase() {
        return phrase;
    }

    @Override
    public IconData getIcon() {
        return icon;
    }

    @Override
    public boolean isFromEmoticonsButton() {
        return isFromEmoticonsButton;
    }

    @Override
    public boolean isFromAppButton() {
        return isFromAppButton;
    }
}
