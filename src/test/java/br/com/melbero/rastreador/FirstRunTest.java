/*
 * Robolectric tests of the first-run flow: the consent dialog, then the terms notice, then the
 * main screen. Each step answers the dialog on screen and runs the main looper so the click's work
 * finishes. It then checks the stored preference flags, whether the screen finishes and which
 * activity it launched. Refusing either dialog must close that screen without starting anything,
 * and for consent without storing an answer.
 */
package br.com.melbero.rastreador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/** Answers the dialog on screen and returns the activity that it starts, or null. */
	static Intent answer(Activity activity, int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idling the main looper runs whatever the click posted before the started activity is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> screen) {
		// setup() drives the activity through create, start and resume, so its dialog is already
		// showing when this returns.
		return Robolectric.buildActivity(screen).setup().get();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The start: both first-run gates agreed to, on to the main screen with its tabs. */
	@Test
	public void startsThroughTheFirstRunToTheMainScreen() {
		MainActivity main = start(MainActivity.class);
		Intent notice = answer(main, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean(MainActivity.COLLECT_AGREE, false));
		assertTrue(main.isFinishing());

		NoticeActivity terms = Robolectric.buildActivity(NoticeActivity.class, notice).setup().get();
		Intent next = answer(terms, AlertDialog.BUTTON_POSITIVE);
		// Accepting the terms opens the main screen and clears the first-run flag.
		assertEquals(TrackLocationActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(prefs().getBoolean(NoticeActivity.PREF_BOOL_FIRST_RUN, true));

		TrackLocationActivity screen = Robolectric.buildActivity(TrackLocationActivity.class, next).setup().get();
		// The created screen must show its location, maps and remote tabs.
		assertEquals(3, screen.getSupportActionBar().getTabCount());
	}

	@Test
	public void declinesCloseWithoutGoingOn() {
		MainActivity main = start(MainActivity.class);
		assertNull(answer(main, AlertDialog.BUTTON_NEGATIVE));
		assertTrue(main.isFinishing());
		assertFalse(prefs().contains(MainActivity.COLLECT_AGREE));

		NoticeActivity terms = start(NoticeActivity.class);
		assertNull(answer(terms, AlertDialog.BUTTON_NEGATIVE));
		assertTrue(terms.isFinishing());
		// Declining the terms leaves the first-run flag stored as true, so the notice asks again
		// next time.
		assertTrue(prefs().getBoolean(NoticeActivity.PREF_BOOL_FIRST_RUN, false));
	}

	@Test
	public void acceptedTermsAreNotAskedAgain() {
		// Marks the terms as accepted earlier, so the notice goes straight to the main screen
		// without a dialog.
		prefs().edit().putBoolean(NoticeActivity.PREF_BOOL_FIRST_RUN, false).commit();
		NoticeActivity terms = start(NoticeActivity.class);
		assertEquals(TrackLocationActivity.class.getName(),
				shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
		assertTrue(terms.isFinishing());
	}

	@Test
	public void startActivityGatesTheTermsBeforeMainActivity() {
		StartActivity gate = start(StartActivity.class);
		Intent next = answer(gate, AlertDialog.BUTTON_POSITIVE);
		// Accepting the gate dialog must lead to MainActivity.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
