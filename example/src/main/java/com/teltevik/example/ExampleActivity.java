package com.teltevik.example;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;

import com.teltevik.Teltevik;
import com.teltevik.TeltevikEditText;
import com.teltevik.TeltevikTextView;

/**
 * The host app's part and no more: starts the SDK, offers the edit text with its emoticons button
 * and a send button, and shows each sent message, encoded and then decoded by the text view.
 */
public class ExampleActivity extends Activity {

	private TeltevikEditText mEditText;
	private TeltevikTextView mMessages;
	private final StringBuilder mSentMessages = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Teltevik.init(this);
		setContentView(R.layout.example_activity);
		mEditText = (TeltevikEditText) findViewById(R.id.example_edit_text);
		mMessages = (TeltevikTextView) findViewById(R.id.example_messages);
		Teltevik.makeButtonTeltevikEmoticonsButton(findViewById(R.id.example_emoticons_button),
				(ViewGroup) findViewById(R.id.example_root), mEditText, null, false);
		findViewById(R.id.example_send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	void send() {
		Editable text = mEditText.getText();
		if (text.length() == 0) {
			return;
		}
		String encoded = Teltevik.encodeMessage(text);
		if (mSentMessages.length() > 0) {
			mSentMessages.append('\n');
		}
		mSentMessages.append(encoded);
		mMessages.setText(mSentMessages.toString());
		mEditText.setText("");
	}
}
