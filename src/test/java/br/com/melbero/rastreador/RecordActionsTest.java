/*
 * Drives the main screen's options menu and each record's action list under Robolectric, then
 * checks what they leave behind: exported files on external storage, the record count label,
 * started intents, toasts and logged posts. The menu and tapRow helpers build the activity with
 * mainScreen() on first use and keep it in screen, so every step of a test works on one activity.
 * The dialog helpers act on the most recent dialog and then idle the main looper, so posted work
 * runs before the assertions. Menu ids and list items are chosen by number, so each test follows
 * the order in which the screen offers them.
 */
package br.com.melbero.rastreador;

import static br.com.melbero.rastreador.MainScreenTest.fix;
import static br.com.melbero.rastreador.MainScreenTest.mainScreen;
import static br.com.melbero.rastreador.MainScreenTest.record;
import static br.com.melbero.rastreador.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RecordActionsTest {

	/**
	 * JUnit makes a new instance for each test, so this starts null in every test and is filled by
	 * the first menu or tapRow call.
	 */
	private TrackLocationActivity screen;

	private void menu(int entry) {
		screen = screen == null ? mainScreen() : screen;
		// clickMenuItem hands the activity a menu item with this id without building the menu, so
		// entry must be the id the activity acts on (0 to 7 here), not a position.
		shadowOf(screen).clickMenuItem(entry);
	}

	private void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling runs the item's handler and whatever it posts, such as a following dialog, a
		// toast or a started activity, before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text fields of the dialog on screen, in their order. */
	private EditText field(int index) {
		View fields = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// A dialog with one field has the EditText as its whole view; otherwise the fields sit at
		// odd child positions with other views between them, so field(1) is child 3.
		return (EditText) (fields instanceof EditText ? fields : ((ViewGroup) fields).getChildAt(2 * index + 1));
	}

	/** Taps the saved record in the given row, opening its actions. */
	private void tapRow(int row) {
		screen = screen == null ? mainScreen() : screen;
		// The row is passed as both position and id, and the row view is null.
		Fragment1.listView.performItemClick(null, row, row);
	}

	private String read(String name) throws Exception {
		// The whole file is decoded as UTF-8; this throws if the export wrote no such file.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath()), "UTF-8");
	}

	@Test
	public void exportsTheRecordsAsCsvAndKml() throws Exception {
		record("8", "Office");
		menu(0);
		choose(0);
		// The CSV row gives latitude before longitude, while the KML coordinates below give
		// longitude first (-43.9,-19.9), as KML requires.
		assertTrue(read("rastreador.csv").contains("-19.9,-43.9,"));
		// The row ends with record's first argument and the quoted name.
		assertTrue(read("rastreador.csv").endsWith(",8,\"Office\"\n"));
		menu(0);
		choose(1);
		assertTrue(read("rastreador.kml").contains("<Placemark><name>Office</name>"));
		assertTrue(read("rastreador.kml").contains("<coordinates>-43.9,-19.9</coordinates>"));
	}

	@Test
	public void filtersTheListToOneDayOrAll() {
		record("8", "a");
		menu(1);
		choose(0);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here, so this is the first of January 2001, a day with no record.
		picker.updateDate(2001, 0, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", text(screen, R.id.numeroRegistros));

		menu(1);
		choose(1);
		assertEquals("1", text(screen, R.id.numeroRegistros));

		menu(1);
		choose(0);
		// Today's date is the day the record was just made, so the filter shows it again.
		Calendar today = Calendar.getInstance();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", text(screen, R.id.numeroRegistros));
	}

	@Test
	public void manualEntryAddsARecordOrShowsTheError() {
		menu(2);
		field(0).setText("-23.50");
		field(1).setText("-46.6");
		// "-23.50" comes back as "-23.5" below, so the text is parsed as a number before it is
		// stored.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", text(screen, R.id.numeroRegistros));
		ItemListView added = Fragment1.adapterListView.getItem(0);
		assertEquals("-23.5", added.getLatitude());
		assertEquals(screen.getString(R.string.Myplace), added.getName());

		menu(2);
		// The dialog is new, so the latitude field is blank; the entry is refused with a toast and
		// the count stays 1.
		field(1).setText("-46.6");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.error_manual_input), ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(screen, R.id.numeroRegistros));
	}

	@Test
	public void findsAnAddressOnAMap() {
		menu(3);
		field(0).setText("Praca da Liberdade");
		// The spaces of the address are encoded as %20 in the URL passed to MapaWeb.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapaWeb.class.getName(), map.getComponent().getClassName());
		assertEquals("https://maps.google.com/?q=Praca%20da%20Liberdade", map.getStringExtra("url"));
	}

	@Test
	public void deletesAllTheRecords() {
		record("8", "a");
		record("9", "b");
		menu(4);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", text(screen, R.id.numeroRegistros));
	}

	@Test
	public void mapsTheCurrentFixAndOpensSettingsAndOtherApps() {
		fix(-19.9191, -43.9386, 12f);
		menu(5);
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapShow.class.getName(), map.getComponent().getClassName());
		// The latitude travels as an int in millionths of a degree: -19.9191 × 1,000,000 =
		// -19919100; the 12f accuracy arrives as 12.
		assertEquals(-19919100, map.getIntExtra("lat", 0));
		assertEquals(12, map.getIntExtra("accuracy", 0));
		menu(6);
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		menu(7);
		assertEquals(TopApps.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordDetailsRenameAndDelete() {
		record("8", "Office");
		record("9", "Home");
		// Rows follow the order of recording, so row 1 is "Home"; its details show the 9 it was
		// recorded with.
		tapRow(1);
		choose(0);
		ViewGroup details = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(screen.getString(R.string.latitude) + " -19.9", ((TextView) details.getChildAt(0)).getText().toString());
		assertEquals(screen.getString(R.string.baseLocalizacao) + " 9", ((TextView) details.getChildAt(3)).getText().toString());

		tapRow(1);
		choose(1);
		field(0).setText("Parents");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Parents", Fragment1.adapterListView.getItem(1).getName());

		tapRow(0);
		choose(4);
		// Delete asks for confirmation; after it the renamed record moves up to row 0.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", text(screen, R.id.numeroRegistros));
		assertEquals("Parents", Fragment1.adapterListView.getItem(0).getName());
	}

	@Test
	public void recordMapAndRoute() {
		// The record below still holds -19.9,-43.9 despite this newer fix, which serves only as
		// the route's start (saddr).
		fix(-19.5, -43.5, 10);
		record("8", "Office");
		tapRow(0);
		choose(2);
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapShow.class.getName(), map.getComponent().getClassName());
		assertEquals(-43900000, map.getIntExtra("lon", 0));
		assertEquals(8, map.getIntExtra("accuracy", 0));

		tapRow(0);
		choose(3);
		Intent route = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("https://maps.google.com/?f=l&saddr=-19.5,-43.5&daddr=-19.9,-43.9&view=map", route.getData().toString());
	}

	@Test
	public void sharesARecordOnTwitterAndFacebook() {
		record("8", "Office");
		tapRow(0);
		choose(5);
		// Sharing opens a second list, where 1 is Twitter and 0 is Facebook.
		choose(1);
		Uri tweet = shadowOf(screen).getNextStartedActivity().getData();
		assertEquals("twitter.com", tweet.getHost());
		String text = tweet.getQueryParameter("text");
		assertTrue(text.startsWith("Office - "));
		assertTrue(text.endsWith(" - http://maps.google.com/?q=-19.9,-43.9"));

		tapRow(0);
		choose(5);
		choose(0);
		// The FacebookUtils stub writes the post to the log under this tag, and its message is the
		// same text as the tweet.
		String post = ShadowLog.getLogsForTag("FacebookUtils").get(0).msg;
		assertTrue(post.contains("message=" + text));
		assertTrue(post.contains("name=" + screen.getString(R.string.app_name)));
	}
}
