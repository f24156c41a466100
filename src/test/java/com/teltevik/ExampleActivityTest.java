/*
 * Runs the example activity end to end under Robolectric with native graphics. It types a phrase,
 * replaces its suggestion with an icon, sends the message, and checks that the edit text is
 * cleared and the message shows one image span. It then lays the window out at a fixed size,
 * writes a PNG screenshot and prints a short summary. The main looper is idled after each step so
 * work posted by the views runs before the next check.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.example.ExampleActivity;
import com.teltevik.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the example app, sends a message with an icon, and writes a screenshot of its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleActivityTest {

	@Test
	public void sentMessageShowsWithItsIcons() throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		TeltevikEditText editText = (TeltevikEditText) activity.findViewById(R.id.example_edit_text);
		TeltevikTextView messages = (TeltevikTextView) activity.findViewById(R.id.example_messages);

		editText.setText(PHRASE_MESSAGE);
		// Idling runs any work posted by the text change, so the suggestion spans are in place
		// before they are read.
		ShadowLooper.idleMainLooper();
		// The typed phrase is marked; picking its suggestion puts the icon in its place.
		TeltevikSuggestionSpan[] suggestions = editText.getText().getSpans(0, editText.length(), TeltevikSuggestionSpan.class);
		assertTrue(suggestions.length > 0);
		// The first marked suggestion is replaced by its icon in the edit text.
		editText.replaceSuggestionWithIcon(suggestions[0], TeltevikPhraseReplacementData.getDataParser());
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.example_send_button).performClick();
		ShadowLooper.idleMainLooper();

		// Sending clears the edit text, which proves the click reached send() with non-empty text.
		assertEquals("", editText.getText().toString());
		// The icon of "pizza" ships with the app, so the image itself shows, with no download.
		assertEquals(1, messages.getText().getSpans(0, messages.getText().length(), TeltevikImageSpan.class).length);

		View root = activity.getWindow().getDecorView();
		// An exact 720x1280 measure and layout make the view tree match the bitmap it is drawn
		// into, pixel for pixel.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and mkdirs creates the folder
		// if it is absent.
		File file = new File("target/example-screenshot.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Example screen written to " + file.getAbsolutePath());
		System.out.println("Buttons: " + ((TextView) activity.findViewById(R.id.example_emoticons_button)).getText()
				+ ", " + ((TextView) activity.findViewById(R.id.example_send_button)).getText());
		System.out.println("Edit text hint: " + editText.getHint());
		System.out.println("Messages: " + messages.getText() + " (icons: "
				+ messages.getText().getSpans(0, messages.getText().length(), ITeltevikImageSpan.class).length + ")");
	}

	private static final String PHRASE_MESSAGE = "i want pizza";
}
