package com.teltevik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: the app's choices are stored and laid over the backend config. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikConfigurationTest {

	@Test
	public void enablingASuggestionKindIsStoredAndLaidOverTheConfig() {
		Application app = RuntimeEnvironment.getApplication();
		Teltevik.init(app);
		Teltevik.Configuration configuration = Teltevik.getConfiguration(app);
		assertTrue(configuration.isContextualIconSuggestionsEnabled());

		configuration.enableContextualIconSuggestions(false);
		SharedPreferences prefs = app.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		assertFalse(prefs.getBoolean("com.teltevik.CONTEXTUAL_ICON_SUGGESTIONS", true));

		// The parse is posted; once it runs, the stored choice wins over the backend's value.
		ShadowLooper.idleMainLooper();
		assertFalse(configuration.isContextualIconSuggestionsEnabled());
		assertFalse(TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled);

		// Setting the value it already has changes nothing, and a later change still reaches the config.
		configuration.enableContextualIconSuggestions(false);
		configuration.enableContextualIconSuggestions(true);
		ShadowLooper.idleMainLooper();
		assertTrue(TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled);
	}
}
