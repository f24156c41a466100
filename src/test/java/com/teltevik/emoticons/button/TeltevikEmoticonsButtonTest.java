/*
 * Builds a plain activity that holds a vertical layout with a button and an edit text, turns the
 * button into an emoticons keyboard button, and drives the keyboard popup through its nested
 * pagers: categories, then families, then icon tables. Pages are located by matching a child's
 * left edge to the pager's scroll offset. Each UI step is followed by advancing the main looper's
 * clock, so posted layout and animation work runs. The tests cover counts and insertion, closing,
 * reopening state, the recents list, vertical paging and freeing images on low-memory devices;
 * tearDown dismisses popups and restores the heap setting that one test changes.
 */
package com.teltevik.emoticons.button;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltevik.ITeltevikImageSpan;
import com.teltevik.IconData;
import com.teltevik.KeywordsLoaded;
import com.teltevik.R;
import com.teltevik.Teltevik;
import com.teltevik.TeltevikEditText;
import com.teltevik.data.JsonParser;
import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 11 and 12: the emoticons keyboard of a button, with the example app's keywords.
 */
@RunWith(RobolectricTestRunner.class)
public class TeltevikEmoticonsButtonTest {
	/**
	 * The keywords parser loaded in setUp; the expected names and counts come from it rather than
	 * being written into the tests.
	 */
	private JsonParser mParser;
	private Button mButton;
	private LinearLayout mRoot;
	private TeltevikEditText mEditText;
	/**
	 * Saved in setUp and put back in tearDown, because the config is a shared instance and the
	 * low-memory test overwrites this value.
	 */
	private int mLowMemoryDeviceMaxHeapMb;
	/**
	 * The listener's show and hide calls in order, compared as a string such as [show, hide].
	 */
	private final List<String> mEvents = new ArrayList<String>();
	private final Teltevik.OnTeltevikEmoticonsKeyboardListener mListener = new Teltevik.OnTeltevikEmoticonsKeyboardListener() {
		public void onShow() {
			mEvents.add("show");
		}

		public void onHide() {
			mEvents.add("hide");
		}
	};

	@Before
	public void setUp() throws Exception {
		mParser = KeywordsLoaded.afterInit(RuntimeEnvironment.getApplication());
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = false;
		mLowMemoryDeviceMaxHeapMb = TeltevikPrivateConfig.getInstance().lowMemoryDeviceMaxHeapMb;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mRoot = new LinearLayout(activity);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mButton = new Button(activity);
		mEditText = new TeltevikEditText(activity);
		mRoot.addView(mButton);
		mRoot.addView(mEditText);
		activity.setContentView(mRoot);
		// Runs posted layout work before any test clicks the button.
		idle(100);
	}

	@After
	public void tearDown() {
		TeltevikEmoticonsButtonMaker.dismissAllOpenedButtonPopups();
		TeltevikPrivateConfig.getInstance().lowMemoryDeviceMaxHeapMb = mLowMemoryDeviceMaxHeapMb;
	}

	private static void idle(long millis) {
		// Advances the looper's clock by millis and runs whatever falls due, so delayed posts such
		// as page animations complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Clicks the button and returns the popup's content. */
	private View clickButton() {
		mButton.performClick();
		idle(100);
		// The keyboard is taken to be the latest popup window, so a popup opened after it would be
		// returned instead.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The pager's current page: the one the pager has scrolled to. */
	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The current page is the child whose left edge equals scrollX; the throw covers a
			// pager that is not laid out or is stopped between pages.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page at " + pager.getScrollX());
	}

	private static TeltevikDirectionalViewPager showPage(TeltevikDirectionalViewPager pager, int page, int childPagerId) {
		// Passing false skips the smooth scroll, and the idle lets the pager lay out and attach
		// the new page before it is searched.
		pager.setCurrentItem(page, false);
		idle(100);
		return (TeltevikDirectionalViewPager) currentPage(pager).findViewById(childPagerId);
	}

	/** The cells of the table page that have an icon (a click listener). */
	private static List<View> iconCells(TeltevikDirectionalViewPager tables) {
		List<View> cells = new ArrayList<View>();
		TableLayout table = (TableLayout) currentPage(tables);
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				// Only cells with a click listener hold an icon; the others are left out of the
				// count.
				if (row.getChildAt(c).hasOnClickListeners()) {
					cells.add(row.getChildAt(c));
				}
			}
		}
		return cells;
	}

	private static int tableSize(View tablesPage) {
		TableLayout table = (TableLayout) tablesPage;
		// Rows times the cells of the first row; for example, 3 rows of 7 give 21 icons per table,
		// assuming every row is as wide as the first.
		return table.getChildCount() * ((TableRow) table.getChildAt(0)).getChildCount();
	}

	// Job 11
	@Test
	public void keyboardShowsCategoriesFamiliesAndTablesAndInsertsTheTappedIcon() {
		assertTrue(Teltevik.makeButtonTeltevikEmoticonsButton(mButton, mRoot, mEditText, mListener, false));
		mEditText.setText("ab");
		// Puts the cursor between a and b, so the insert position can be checked against index 1.
		mEditText.setSelection(1);

		View popup = clickButton();
		assertEquals("[show]", mEvents.toString());
		assertTrue(TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing());
		TeltevikDirectionalViewPager categories = (TeltevikDirectionalViewPager) popup.findViewById(R.id.teltevik_ebp_categories_pager);
		String[] names = mParser.getIconSuperCategoriesInOrder();
		assertEquals(names.length, categories.getAdapter().getCount());
		assertEquals(names.length, ((ViewGroup) popup.findViewById(R.id.teltevik_ebp_tabs)).getChildCount());

		// The recents tab, first, is checked below, once an icon was used.
		for (int c = 1; c < names.length; c++) {
			assertEquals(names[c], ((EmoticonCategoriesPagerAdapter) categories.getAdapter()).getCategoryName(c));
			TeltevikDirectionalViewPager families = showPage(categories, c, R.id.teltevik_ebp_icon_families_pager);
			List<String> familyNames = mParser.getFamiliesInOrderForSuperCategory(names[c]);
			assertEquals(familyNames.size(), families.getAdapter().getCount());
			for (int f = 0; f < familyNames.size(); f++) {
				TeltevikDirectionalViewPager tables = showPage(families, f, R.id.teltevik_ebp_icons_pager);
				int icons = mParser.getIconsByFamilyInSuperCategory(names[c]).get(familyNames.get(f)).length;
				// Ceiling division: for example, 23 icons on 21-cell tables need (23 + 20) / 21 =
				// 2 pages.
				assertEquals((icons + tableSize(currentPage(tables)) - 1) / tableSize(currentPage(tables)), tables.getAdapter().getCount());
				// Only the current table is counted, so this assert holds only while each family
				// fits on one table.
				assertEquals(icons, iconCells(tables).size());
			}
		}

		// The first icon of the first family of the first category after the recents goes in at the cursor.
		TeltevikDirectionalViewPager families = showPage(categories, 1, R.id.teltevik_ebp_icon_families_pager);
		TeltevikDirectionalViewPager tables = showPage(families, 0, R.id.teltevik_ebp_icons_pager);
		IconData icon = mParser.getIconsByFamilyInSuperCategory(names[1]).get(mParser.getFamiliesInOrderForSuperCategory(names[1]).get(0))[0];
		iconCells(tables).get(0).performClick();
		idle(100);

		Editable text = mEditText.getText();
		ITeltevikImageSpan[] spans = text.getSpans(0, text.length(), ITeltevikImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(icon.id, spans[0].getIcon().id);
		// The span starts where the cursor was and ends after the icon's text, which sits between
		// a and b.
		assertEquals(1, text.getSpanStart(spans[0]));
		assertEquals("a" + text.subSequence(1, text.getSpanEnd(spans[0])) + "b", text.toString());
		assertEquals(text.getSpanEnd(spans[0]), mEditText.getSelectionStart());
		// Using an icon records it first among the recents, as a string id.
		assertEquals(String.valueOf(icon.id), TeltevikRecentIconsManager.getRecentIcons()[0]);

		// A second click on the button closes the keyboard and fires hide.
		mButton.performClick();
		idle(100);
		assertEquals("[show, hide]", mEvents.toString());
		assertFalse(TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing());

		// Next time the recents tab, first of all, holds the icon.
		categories = (TeltevikDirectionalViewPager) clickButton().findViewById(R.id.teltevik_ebp_categories_pager);
		assertEquals("Recent", ((EmoticonCategoriesPagerAdapter) categories.getAdapter()).getCategoryName(0));
		// Opens the recents category, page 0, then its first family and first table.
		tables = showPage(showPage(categories, 0, R.id.teltevik_ebp_icon_families_pager), 0, R.id.teltevik_ebp_icons_pager);
		iconCells(tables).get(0).performClick();
		idle(100);
		spans = mEditText.getText().getSpans(0, mEditText.length(), ITeltevikImageSpan.class);
		assertEquals(2, spans.length);
		// The test expects the newer span at index 1, with the id it was picked by from recents.
		assertEquals(icon.id, spans[1].getIcon().id);
	}

	// Job 12
	@Test
	public void closeAllOpenedPopupsClosesTheKeyboard() {
		// In this setup the root's bottom padding must grow while the keyboard is open and return
		// to its old value once the keyboard closes.
		Teltevik.makeButtonTeltevikEmoticonsButton(mButton, mRoot, mEditText, mListener, true);
		int padding = mRoot.getPaddingBottom();
		clickButton();
		assertTrue(mRoot.getPaddingBottom() > padding);

		assertTrue(Teltevik.closeAllOpenedPopups());
		assertEquals("[show, hide]", mEvents.toString());
		assertFalse(TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing());
		assertEquals(padding, mRoot.getPaddingBottom());
		// A second call finds no popup open and reports false.
		assertFalse(Teltevik.closeAllOpenedPopups());
	}

	// The popup opens again on the category and family shown last; another category starts at its
	// first family.
	@Test
	public void keyboardReopensWhereTheUserLeftIt() {
		Teltevik.makeButtonTeltevikEmoticonsButton(mButton, mRoot, mEditText, mListener, false);
		View popup = clickButton();
		TeltevikDirectionalViewPager categories = (TeltevikDirectionalViewPager) popup.findViewById(R.id.teltevik_ebp_categories_pager);
		TeltevikDirectionalViewPager families = showPage(categories, 1, R.id.teltevik_ebp_icon_families_pager);
		showPage(families, 1, R.id.teltevik_ebp_icons_pager);
		// Closing the keyboard here must keep category 1 and family 1 for the next opening.
		mButton.performClick();

		categories = (TeltevikDirectionalViewPager) clickButton().findViewById(R.id.teltevik_ebp_categories_pager);
		assertEquals(1, categories.getCurrentItem());
		families = (TeltevikDirectionalViewPager) currentPage(categories).findViewById(R.id.teltevik_ebp_icon_families_pager);
		assertEquals(1, families.getCurrentItem());

		// Moving to category 0 checks that a category whose family pager was never moved does not
		// inherit family 1.
		showPage(categories, 0, R.id.teltevik_ebp_icon_families_pager);
		mButton.performClick();
		categories = (TeltevikDirectionalViewPager) clickButton().findViewById(R.id.teltevik_ebp_categories_pager);
		families = (TeltevikDirectionalViewPager) currentPage(categories).findViewById(R.id.teltevik_ebp_icon_families_pager);
		assertEquals(0, categories.getCurrentItem());
		assertEquals(0, families.getCurrentItem());
	}

	// Recents: newest first, an icon used again moves to the front, the oldest go past the limit.
	@Test
	public void recentIconsKeepTheNewestFirstUpToTheLimit() {
		// The second forceInit below must give back the same array, so the recents must survive
		// reinitialization.
		TeltevikRecentIconsManager.forceInit(RuntimeEnvironment.getApplication());
		int max = TeltevikPrivateConfig.getInstance().getMaxIconsInRecentsTab();
		// Adding max + 1 ids pushes id 1 out, and re-adding 2 then moves it to the front; for a
		// limit of 10 the list becomes 2, 11, 10, ..., 3.
		for (int id = 1; id <= max + 1; id++) {
			TeltevikRecentIconsManager.addRecentIcon(String.valueOf(id));
		}
		TeltevikRecentIconsManager.addRecentIcon("2");
		String[] recents = TeltevikRecentIconsManager.getRecentIcons();
		assertEquals(max, recents.length);
		assertEquals("2", recents[0]);
		assertEquals(String.valueOf(max + 1), recents[1]);
		assertEquals(String.valueOf(3), recents[max - 1]);

		TeltevikRecentIconsManager.forceInit(RuntimeEnvironment.getApplication());
		assertArrayEquals(recents, TeltevikRecentIconsManager.getRecentIcons());
	}

	// The families pager pages vertically: a page is shown a page height below the one before, and
	// an upward drag moves to the next family.
	@Test
	public void verticalPagerLaysPagesOutAndPagesByVerticalDrags() {
		Teltevik.makeButtonTeltevikEmoticonsButton(mButton, mRoot, mEditText, mListener, false);
		TeltevikDirectionalViewPager categories = (TeltevikDirectionalViewPager) clickButton().findViewById(R.id.teltevik_ebp_categories_pager);
		TeltevikDirectionalViewPager families = showPage(categories, 1, R.id.teltevik_ebp_icon_families_pager);
		View first = currentPage(families);
		// The first page sits at the scroll position, counting its horizontal translation, and is
		// not moved vertically.
		assertEquals(0f, first.getTranslationX() + first.getLeft() - families.getScrollX(), 0.01f);
		assertEquals(0f, first.getTranslationY(), 0.01f);
		for (int i = 0; i < families.getChildCount(); i++) {
			View page = families.getChildAt(i);
			if (page != first) {
				// Every other child must be translated down by exactly the pager's height.
				assertEquals(families.getHeight(), page.getTranslationY(), 0.01f);
			}
		}

		float x = families.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		// Eight moves from 90% to 10% of the height, 10 ms apart, make an upward drag of 80% of a
		// page; idle(1000) lets the settle animation end.
		families.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, families.getHeight() * 0.9f, 0));
		for (int step = 1; step <= 8; step++) {
			families.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, families.getHeight() * (0.9f - step * 0.1f), 0));
		}
		families.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, families.getHeight() * 0.1f, 0));
		idle(1000);
		assertEquals(1, families.getCurrentItem());
	}

	// On a low memory device an icon table that goes off screen frees its images, and is filled again
	// when it comes back.
	@Test
	public void offScreenTablesFreeTheirImagesOnLowMemoryDevices() {
		// Raising the limit to Integer.MAX_VALUE puts this device under it, so the low-memory path
		// is taken.
		TeltevikPrivateConfig.getInstance().lowMemoryDeviceMaxHeapMb = Integer.MAX_VALUE;
		Teltevik.makeButtonTeltevikEmoticonsButton(mButton, mRoot, mEditText, mListener, false);
		TeltevikDirectionalViewPager categories = (TeltevikDirectionalViewPager) clickButton().findViewById(R.id.teltevik_ebp_categories_pager);
		TeltevikDirectionalViewPager tables = showPage(showPage(categories, 1, R.id.teltevik_ebp_icon_families_pager), 0, R.id.teltevik_ebp_icons_pager);
		// The image view is kept, so its drawable can be checked after its table leaves the screen
		// and returns.
		ImageView image = (ImageView) iconCells(tables).get(0).findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);
		assertNotNull(image.getDrawable());

		showPage(categories, 2, R.id.teltevik_ebp_icon_families_pager);
		// Moving to category 2 takes the table off screen, which must clear the drawable;
		// returning to category 1 must set it again.
		assertNull(image.getDrawable());
		showPage(categories, 1, R.id.teltevik_ebp_icon_families_pager);
		assertNotNull(image.getDrawable());
	}
}
