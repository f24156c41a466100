/*
 * Exercises the paid-icon flow through the example activity and the credits store activity. The
 * first test types a keyword with credits one short of the icon price and expects a click on the
 * locked suggestion to open the store for that icon. With exactly the price, it expects the click
 * to unlock the icon and insert it, leaving zero credits. The other two tests buy packs from a
 * directly opened store, once through a registered payment callback and once through the in-app
 * billing helper, and check that only a granted purchase adds credits. Credits are set as totals
 * by adding a delta on the shared store manager.
 */
package com.teltevik.billing;

import static com.teltevik.analytics.AnalyticsTestSupport.takeEnqueued;
import static com.teltevik.analytics.AnalyticsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevik.ITeltevikImageSpan;
import com.teltevik.R;
import com.teltevik.Teltevik;
import com.teltevik.TeltevikEditText;
import com.teltevik.billing.utils.IabHelper;
import com.teltevik.billing.utils.Purchase;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import teltevik.com.google.analytics.tracking.android.GoogleAnalytics;
import teltevik.com.google.analytics.tracking.android.Tracker;

/** Locked icons, credits and the credits store (jobs 13 and 14), on the example app's keywords: "beer" has icons 5 and 6, 6 locked. */
@RunWith(RobolectricTestRunner.class)
public class LockedIconsAndStoreTest {

	/**
	 * The six pack buttons in ascending size; the tests index them, so index 1 is the 250 pack, 2
	 * the 500 pack and 5 the 3000 pack.
	 */
	private static final int[] PACKS = { R.id.teltevik_credits_store_100_coins_button, R.id.teltevik_credits_store_250_coins_button,
			R.id.teltevik_credits_store_500_coins_button, R.id.teltevik_credits_store_1000_coins_button,
			R.id.teltevik_credits_store_2000_coins_button, R.id.teltevik_credits_store_3000_coins_button };

	@Test
	public void lockedIconOpensTheStoreWhenCreditsLackAndUnlocksForItsPrice() throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		// Suggestions must pop up on their own as text is typed, and the tutorial must stay off,
		// so that suggestionItem finds the suggestion popup.
		config.suggestionMode = TeltevikPrivateConfig.SuggestionMode.AutoDisplaySuggestions;
		config.useEditTextTutorial = false;
		TeltevikEditText editText = (TeltevikEditText) activity.findViewById(com.teltevik.example.R.id.example_edit_text);
		int price = config.iconPriceInCredits;
		setCredits(price - 1);

		editText.getText().append("beer");
		idle();
		// Item 1 is the second suggestion for the keyword, the locked icon; item 0 is the unlocked
		// one.
		View lockedItem = suggestionItem(1);
		assertEquals(View.GONE, lockOf(suggestionItem(0)).getVisibility());
		assertEquals(View.VISIBLE, lockOf(lockedItem).getVisibility());

		lockedItem.performClick();
		idle();
		Intent storeIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TeltevikCreditsStoreActivity.class.getName(), storeIntent.getComponent().getClassName());
		assertEquals("6", storeIntent.getStringExtra(TeltevikCreditsStoreActivity.KEY_ICON_TRYING_TO_UNLOCK));
		// Opening the store must not spend anything: the balance stays at the price minus one.
		assertEquals(price - 1, TeltevikStoreManager.getUserCreditsLeft());
		TeltevikCreditsStoreActivity store = Robolectric.buildActivity(TeltevikCreditsStoreActivity.class, storeIntent).setup().get();
		assertEquals(Integer.toString(price - 1), ((TextView) store.findViewById(R.id.teltevik_credits_store_credits_balance)).getText().toString());
		for (int pack : PACKS) {
			assertEquals(View.VISIBLE, store.findViewById(pack).getVisibility());
		}
		List<Intent> sent = new ArrayList<Intent>();
		// The store reports its opening as an Enqueue intent; polling gathers the started-service
		// intents into sent until one payload names the store.
		waitFor(() -> takeEnqueued(RuntimeEnvironment.getApplication(), sent).stream().anyMatch(event -> event.contains("Credits Store")));

		setCredits(price);
		// A second keyword brings a fresh popup, so the item is looked up again rather than
		// reused.
		editText.getText().append(" beer");
		idle();
		lockedItem = suggestionItem(1);
		lockedItem.performClick();
		idle();
		assertEquals(0, TeltevikStoreManager.getUserCreditsLeft());
		assertEquals(View.GONE, lockOf(lockedItem).getVisibility());
		// The balance is read from the popup's own credits label, found through the item's root
		// view.
		assertEquals("0", ((TextView) lockedItem.getRootView().findViewById(R.id.teltevik_quickaction_credits_balance)).getText().toString());
		ITeltevikImageSpan[] icons = editText.getText().getSpans(0, editText.length(), ITeltevikImageSpan.class);
		// Only one span is expected, because the first click, made without enough credits,
		// inserted nothing.
		assertEquals(1, icons.length);
		assertEquals(6, icons[0].getIcon().id);
	}

	@Test
	public void paymentCallbackPricesThePacksAndOnlyAnOkPaymentAddsCredits() {
		Application app = RuntimeEnvironment.getApplication();
		Teltevik.init(app);
		// A one-element array, so the anonymous callback reads the status the test changes between
		// clicks.
		final PaymentStatus[] answer = { PaymentStatus.OK };
		Teltevik.registerPaymentCallback(new ITeltevikPaymentCallback() {
			public TeltevikCreditsStoreActivity.Price getPriceForSKU(String sku) {
				return new TeltevikCreditsStoreActivity.Price("price of " + sku, "1990000", "USD", sku);
			}

			public String GetPaymentMethodName() {
				return "Test wallet";
			}

			public PaymentStatus pay(String sku) {
				return answer[0];
			}
		});
		try {
			TeltevikCreditsStoreActivity store = openStore();
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			assertEquals("price of " + config.creditsSku250, ((Button) store.findViewById(PACKS[1])).getText().toString());
			assertEquals("price of " + config.creditsSku3000, ((Button) store.findViewById(PACKS[5])).getText().toString());
			int before = TeltevikStoreManager.getUserCreditsLeft();

			store.findViewById(PACKS[1]).performClick();
			assertEquals(before + 250, TeltevikStoreManager.getUserCreditsLeft());
			Tracker tracker = GoogleAnalytics.getInstance(app).getTracker(config.googleAnalyticsId);
			// findEvent returns the newest matching hit, so an older purchase event cannot satisfy
			// this assert.
			assertEquals("Start Purchase Credits-Test wallet", tracker.hits.get(findEvent(tracker, "Start Purchase Credits-")).values.get(1));

			answer[0] = PaymentStatus.Rejected;
			store.findViewById(PACKS[0]).performClick();
			answer[0] = PaymentStatus.Error;
			store.findViewById(PACKS[0]).performClick();
			// A Rejected payment and an Error payment both leave the balance where the OK purchase
			// put it.
			assertEquals(before + 250, TeltevikStoreManager.getUserCreditsLeft());
		} finally {
			Teltevik.registerPaymentCallback(null);
		}
	}

	@Test
	public void googlePlayStandInGrantsOnlyAPurchaseThatATestSet() {
		Teltevik.init(RuntimeEnvironment.getApplication());
		TeltevikCreditsStoreActivity store = openStore();
		int before = TeltevikStoreManager.getUserCreditsLeft();

		store.findViewById(PACKS[1]).performClick();
		// With no purchase set through setPurchaseForTest, a click grants nothing.
		assertEquals(before, TeltevikStoreManager.getUserCreditsLeft());

		IabHelper.setPurchaseForTest(new Purchase(TeltevikPrivateConfig.getInstance().creditsSku500));
		store.findViewById(PACKS[2]).performClick();
		// Two clicks with one purchase set must add 500 once, not twice.
		store.findViewById(PACKS[2]).performClick();
		assertEquals(before + 500, TeltevikStoreManager.getUserCreditsLeft());
	}

	/** The store as an app opens it itself: an intent with no extras. */
	private static TeltevikCreditsStoreActivity openStore() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeltevikCreditsStoreActivity.class);
		return Robolectric.buildActivity(TeltevikCreditsStoreActivity.class, intent).setup().get();
	}

	/**
	 * Scans from the end, so the latest event whose action (value 1) starts with the prefix wins;
	 * the test fails if no event matches.
	 */
	private static int findEvent(Tracker tracker, String actionPrefix) {
		for (int i = tracker.hits.size() - 1; i >= 0; i--) {
			if (tracker.hits.get(i).type.equals("event") && String.valueOf(tracker.hits.get(i).values.get(1)).startsWith(actionPrefix)) {
				return i;
			}
		}
		throw new AssertionError("No event " + actionPrefix);
	}

	private static void setCredits(int credits) {
		// Adds the difference, which may be negative, so the balance ends at exactly credits.
		TeltevikStoreManager.addUserCreditsAvailable(credits - TeltevikStoreManager.getUserCreditsLeft());
	}

	private static View suggestionItem(int index) {
		// The suggestions live in the most recent popup window the app has shown.
		View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return ((ViewGroup) root.findViewById(R.id.teltevik_quickaction_tracks)).getChildAt(index);
	}

	private static View lockOf(View item) {
		return item.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
