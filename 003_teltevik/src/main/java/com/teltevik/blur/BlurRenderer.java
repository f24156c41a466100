package com.teltevik.blur;

import android.content.Context;
import android.renderscript.RenderScript;

/**
 * Holds the RenderScript context that blurring renders with.
 */
public class BlurRenderer {

	private static RenderScript sRenderScript;

	public static void initRenderScript(Context context) {
		sRenderScript = RenderScript.create(context);
	}
}
