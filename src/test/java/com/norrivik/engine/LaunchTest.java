/*
 * Walks the launch path with Robolectric. PermissionActivity either shows a storage-permission
 * dialog or forwards the launch data to ObbDownloaderActivity, which starts EngineActivity only
 * when the main expansion file of version 1 exists. The tests cover the pass-through with the file
 * placed and the visible failure without it. They also cover the three dialog states: first ask,
 * ask again after a denial with rationale, and the settings route after a denial without one,
 * which later launches keep.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.norrivik.Host;
import com.norrivik.obb.ObbDownloaderActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher's path: PermissionActivity's storage-permission gate, then ObbDownloaderActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	/**
	 * The data URI must survive every hop, so each test checks it on the next activity's intent.
	 */
	private static final Uri START_URI = Uri.parse("norrivik://start");

	private Intent launch()
	{
		return new Intent(Intent.ACTION_MAIN).setData(START_URI);
	}

	private void placeObb(EngineApp app) throws Exception
	{
		// main.1.<package>.obb is the name ObbDownloaderActivity looks for, as the failure test's
		// message shows; createNewFile returning false, for a file already there, fails the test.
		File obb = new File(Helpers.generateSaveFileName(app, "main.1." + app.getPackageName() + ".obb"));
		obb.getParentFile().mkdirs();
		assertTrue(obb.createNewFile());
	}

	private AlertDialog dialog()
	{
		// Fails the test unless the latest alert dialog is showing, so callers only get a visible
		// one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void withTheExpansionFileTheGameStarts() throws Exception
	{
		placeObb(Host.app());
		// setup() runs create, start and resume; with the file in place the gate starts the
		// downloader at once and finishes itself.
		PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class, launch()).setup().get();
		Intent next = shadowOf(gate).getNextStartedActivity();
		assertEquals(ObbDownloaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(START_URI, next.getData());
		assertTrue(gate.isFinishing());

		// Built from the intent the gate started, so the downloader sees the same data and must
		// pass the URI on to EngineActivity.
		ObbDownloaderActivity downloader = Robolectric.buildActivity(ObbDownloaderActivity.class, next).setup().get();
		Intent game = shadowOf(downloader).getNextStartedActivity();
		assertEquals(EngineActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(START_URI, game.getData());
	}

	@Test
	public void withoutTheFileTheDownloadFailsVisibly() throws Exception
	{
		Host.app();
		// No file placed, so nothing is started and the content view is a TextView naming the
		// missing file.
		ObbDownloaderActivity downloader = Robolectric.buildActivity(ObbDownloaderActivity.class).setup().get();
		assertNull(shadowOf(downloader).getNextStartedActivity());
		TextView text = (TextView) shadowOf(downloader).getContentView();
		assertTrue(text.getText().toString().startsWith("Download failed: main.1.com.norrivik.engine.obb"));
	}

	@Test
	public void firstAskExplainsThenAsksTheSystem() throws Exception
	{
		EngineApp app = Host.app();
		PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class, launch()).setup().get();
		AlertDialog dialog = dialog();
		assertEquals(app.getString(R.string.permission_request_title), shadowOf(dialog).getTitle());
		assertEquals(app.getString(R.string.permission_request_text_default), shadowOf(dialog).getMessage());
		assertEquals(app.getString(R.string.grant_text), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

		// Grant, then running the main queue, must lead to a system request for exactly the one
		// storage permission.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, shadowOf(gate).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void aDenialWithRationaleExplainsAgain() throws Exception
	{
		EngineApp app = Host.app();
		// With the rationale flag set, the dialog uses the again text but still offers grant
		// rather than settings.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		Robolectric.buildActivity(PermissionActivity.class, launch()).setup();
		assertEquals(app.getString(R.string.permission_request_text_again), shadowOf(dialog()).getMessage());
		assertEquals(app.getString(R.string.grant_text), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void aDenialWithoutRationaleLeadsToSettingsForGood() throws Exception
	{
		EngineApp app = Host.app();
		ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, launch()).setup();
		// A denial delivered straight to the gate while the rationale flag is false; after the
		// pause and resume the dialog must switch to the settings button.
		controller.get().onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		controller.pause().resume();

		AlertDialog dialog = dialog();
		assertEquals(app.getString(R.string.permission_request_text_again), shadowOf(dialog).getMessage());
		assertEquals(app.getString(R.string.goto_settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The settings button opens this app's details page, named by a package: URI.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent settings = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

		// A later launch goes straight to the settings route.
		Robolectric.buildActivity(PermissionActivity.class, launch()).setup();
		assertEquals(app.getString(R.string.goto_settings), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void grantingHandsOnToTheDownloader() throws Exception
	{
		Host.app();
		PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class, launch()).setup().get();
		// Nothing starts until the permission result arrives; a granted result forwards to the
		// downloader with the start URI.
		assertNull(shadowOf(gate).getNextStartedActivity());
		gate.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent next = shadowOf(gate).getNextStartedActivity();
		assertEquals(ObbDownloaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(START_URI, next.getData());
	}
}
