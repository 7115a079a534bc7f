/*
 * Gate activity that runs before the expansion-file downloader. On Android M and later, each
 * resume reads a version number from the obb XML resource and builds the expansion file path from
 * it. It then tries to read one character of that file. If the version is missing or the file
 * can't be read, and storage read permission is not granted, it shows an explanation dialog or
 * requests the permission. Otherwise it finishes and starts ObbDownloaderActivity with the Uri it
 * was launched with. The denial count in mAttempt and the persisted SHOW_SETTINGS flag push later
 * resumes toward the app settings screen.
 */
package com.norrivik.engine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.downloader.Helpers;
import com.norrivik.obb.ObbDownloaderActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final String LOCAL_PREFS = "LOCAL_PREFS";
	private static final String SHOW_SETTINGS = "SHOW_SETTINGS";
	
	
	/**
	 * Every permission request uses code 0, and onRequestPermissionsResult never checks the code.
	 */
	private int mPermissionRequestCode = 0;
	/**
	 * Counts denials in this instance only; it is not saved, so a new instance starts again at 0.
	 */
	private int mAttempt = 0;
	/**
	 * Loaded in onCreate; once set to true it is written to prefs and stays true across launches.
	 */
	private boolean mSettingsShowed = false;
	private AlertDialog mAlertDlg = null;
	/**
	 * Launch data that is passed on unchanged to the downloader activity.
	 */
	private Uri mStartUri = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences localPrefs = getSharedPreferences(LOCAL_PREFS, MODE_PRIVATE);
        mSettingsShowed = localPrefs.getBoolean(SHOW_SETTINGS, false);
        mStartUri = getIntent().getData();
        try
        {
            NotificationManager nm = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );
            // Clears this app's notifications at start; a null service reference is caught below.
            nm.cancelAll();
        }
        catch(NullPointerException e)
        {
            Log.e("PermissionActivity", "Notification manager cannot be obtained.");
        }
    }

	@SuppressLint("NewApi")
    @Override
	public void onResume() {

		super.onResume();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int vCode;

			try {
				XmlResourceParser xml = this.getResources().getXml(R.xml.obb);
				try {
					xml.next();
					xml.next();

					// skip to the first start tag; no tag means no version
					int eventType;
					do {
						eventType = xml.next();
					} while (eventType != XmlResourceParser.START_TAG && eventType != XmlResourceParser.END_DOCUMENT);

					if (eventType == XmlResourceParser.END_DOCUMENT) {
						vCode = -1;
					} else {
						// Takes the version attribute of the first start tag the loop reached, or
						// -1 when that tag has no such attribute.
						vCode = xml.getAttributeIntValue(null, "version", -1);
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					vCode = -1;
				} finally {
					xml.close();
				}
			} catch (final Exception e) {
				// Any other failure, such as an IOException from next(), is rethrown unchecked and
				// ends this resume with a crash.
				throw new RuntimeException(e);
			}

			String expPath = Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(
					this,
					true,
					vCode));

			File obb = new File(expPath);

			boolean shouldDownloadObb = false;

			// An unknown version forces the download route whether or not the file exists.
			if (vCode == -1)
				shouldDownloadObb = true;

			try {
				BufferedReader f = new BufferedReader(new FileReader(obb)); // open file  
				f.read();
				f.close();
			} catch (IOException e) {
				// obb is missing or unreadable
				shouldDownloadObb = true;
			}
			// If permission is already granted, or the file is readable with a known version, the
			// activity goes straight to the downloader.
			if (shouldDownloadObb && (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					showPermissionExplanationDlg(true, false);
				} else {
					// This is the same as mAttempt > 0 || mSettingsShowed. Example: the first
					// resume has mAttempt 0 and the flag false, so it shows the default dialog.
					// After one denial with no rationale, mAttempt is 1, so the settings dialog
					// appears and the flag is stored.
					if ((mAttempt > 0 && !mSettingsShowed) || mSettingsShowed) {
						mSettingsShowed = true;
						SharedPreferences localPrefs = getSharedPreferences(LOCAL_PREFS, MODE_PRIVATE);
						Editor editor = localPrefs.edit();
						editor.putBoolean(SHOW_SETTINGS, mSettingsShowed);
						// commit writes synchronously, so the flag is saved before the dialog
						// appears.
						editor.commit();
						showPermissionExplanationDlg(true, true);
					} else if (mAttempt == 0) {
						showPermissionExplanationDlg(false, false);
					} else {
						ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
								mPermissionRequestCode);
					}
				}
			} else {
				startObbDownloaderActivity();
			}
		} else {
			startObbDownloaderActivity();
		}
	}
	
	private void showPermissionExplanationDlg(final boolean again, final boolean showSettings)
	{
		// Repeated resumes would otherwise stack dialogs; the old one is dismissed first.
		if(mAlertDlg != null)
		{
			mAlertDlg.dismiss();
			mAlertDlg = null;
		}
		final Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        runOnUiThread(new Runnable()
        {
            public void run()
            {
        		int button_text_res_id;
        		if(showSettings)
        		{
        			button_text_res_id = R.string.goto_settings;
        		}
        		else
        		{
        			button_text_res_id = R.string.grant_text;
        		}
    			String grant_text = getResources().getString(button_text_res_id);
    			
    			int text_res_id;
    			if(again)
    			{
    				text_res_id = R.string.permission_request_text_again;
    			}
    			else
    			{
    				text_res_id = R.string.permission_request_text_default;
    			}
    			
            	AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(PermissionActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            	alertDlgBuilder
            		.setTitle(R.string.permission_request_title)
            		.setMessage(text_res_id)
            		.setCancelable(false)
            		.setPositiveButton(grant_text, new DialogInterface.OnClickListener()
            		{
            			public void onClick(DialogInterface dialog, int id)
            			{
            		    	// The dialog closes on click, so the reference is cleared to keep the
            		    	// next call from dismissing it again.
            		    	mAlertDlg = null;
            				if(showSettings)
            				{
                				Intent intent = new Intent();
            		            intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
            			        intent.setData( uri );
            		            // The settings screen opens in its own task; returning from it
            		            // triggers onResume, which checks the permission again.
            		            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            		            startActivity( intent );
            				}
            				else
            				{
            					// Only READ is requested here, while the direct request in
            					// onResume also asks for WRITE.
            					ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, mPermissionRequestCode);
            				}
            			}
            		})
            		;
            	
            	mAlertDlg = alertDlgBuilder.create();    		
            	mAlertDlg.show();
			}
        });
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
		// An interrupted request delivers empty arrays; nothing changes and the current dialog
		// state stays.
		if ( grantResults.length==0 )
		{
			return;
		}

		// The counter makes the next onResume take the settings route.
		if ( grantResults[0] == PackageManager.PERMISSION_DENIED)
		{
			mAttempt++;
		}
		else
		{
			// Only the first result is checked; a grant leaves this activity for the downloader.
			startObbDownloaderActivity();
		}
    }
    
    private void startObbDownloaderActivity()
    {
	     // Finishing first keeps this activity off the back stack, so Back from the downloader
	     // does not return here.
	     finish();

         Intent downloaderIntent = new Intent(this, ObbDownloaderActivity.class);
         downloaderIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
         downloaderIntent.setData(mStartUri);
         startActivity(downloaderIntent);
    }
}
