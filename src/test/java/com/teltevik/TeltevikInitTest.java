package com.teltevik;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.teltevik.data.TeltevikCustomExceptionHandler;
import com.teltevik.data.TeltevikStatics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: starting the SDK. Kept alone in its class, since the SDK is started once a process. */
@RunWith(RobolectricTestRunner.class)
public class TeltevikInitTest {

	@Test
	public void initStartsTheSdkOnceAndGuardsTheApi() {
		try {
			Teltevik.closeAllOpenedPopups();
			fail("a call before init must throw");
		} catch (TeltevikNotInitializedException expected) {
		}
		try {
			Teltevik.init(null);
			fail("a null context must throw");
		} catch (IllegalArgumentException expected) {
		}

		Application app = RuntimeEnvironment.getApplication();
		Teltevik.init(app);
		assertTrue(Teltevik.isInit());
		assertTrue(TeltevikStatics.isInit(false));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TeltevikCustomExceptionHandler);

		// A second call does nothing: the handler it would install again stays away.
		Thread.setDefaultUncaughtExceptionHandler(null);
		Teltevik.init(app);
		assertNull(Thread.getDefaultUncaughtExceptionHandler());
		Teltevik.closeAllOpenedPopups();
	}
}
