package com.norrivik.obb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.Error;
import com.norrivik.engine.R;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * Starts the game once the main expansion file of the version in R.xml.obb is in place. The
 * store's download service is not part of this build: a missing file can't be fetched, and the
 * activity says so and goes no further.
 */
public class ObbDownloaderActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String fileName = Helpers.getExpansionAPKFileName(this, true, getObbVersion());
		if(new File(Helpers.generateSaveFileName(this, fileName)).exists())
		{
			Intent engineIntent = new Intent(this, EngineActivity.class);
			engineIntent.setData(getIntent().getData());
			startActivity(engineIntent);
			finish();
		}
		else
		{
			TextView text = new TextView(this);
			text.setText("Download failed: " + fileName + " could not be downloaded.");
			setContentView(text);
		}
	}

	/**
	 * The version attribute of the first tag in R.xml.obb that has one; -1 when none does.
	 */
	private int getObbVersion()
	{
		try(XmlResourceParser xml = getResources().getXml(R.xml.obb))
		{
			int eventType;
			while((eventType = xml.next()) != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG && xml.getAttributeIntValue(null, "version", -1) != -1)
					return xml.getAttributeIntValue(null, "version", -1);
			}
		}
		catch(Exception e)
		{
			Error.processException("obb version", e);
		}
		return -1;
	}
}
