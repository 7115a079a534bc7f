package com.norrivik.engine.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.user.UserInfo;
import com.norrivik.engine.EngineApp;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rewarded-video AdManager for a single FairBid placement; ad events are forwarded to native code
 * on the UI thread.
 */
public class AdManagerFairBid implements AdManager, RewardedListener
{
	private final String CLASS_TAG = "[AdManagerFairBid]";
	/**
	 * Empty until onStart reads it from resources.
	 */
	private String mPlacement = "";

	private boolean mIsLoading = false;
	private ProgressDialog mLoadingDialog = null;
	private boolean mShowAfterRequest = false;
	
	@Override
	public void onCreate(Context context) {
	}

	@Override
	public void onResume(Context context) {
	}

	@Override
	public void onPause(Context context) {
	}

	@Override 
	public void onDestroy(Context context) 
	{
		ProgressDialog loadingDialog = mLoadingDialog;
		if(loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onStart(Activity activity) 
	{
		// Only the first start reads the ids and registers this listener; later calls do nothing.
		if(!FairBid.hasStarted())
		{
			String fyberAppId = activity.getResources().getString(R.string.FairBidAppId);
			mPlacement = activity.getResources().getString(R.string.placement_id);

			FairBid.start(fyberAppId, activity);
			Rewarded.setRewardedListener(this);
		}
	}

	@Override
	public void showAd() 
	{
		if(isAvailable())
		{
			Rewarded.show(mPlacement, EngineGlobals.getCurrentTopActivity());
		}
		else
		{
			EngineGlobals.runInUIThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(EngineGlobals.getCurrentTopActivity());
	            	alertDlgBuilder
	            		.setTitle("Oops!")
						.setMessage("Something went wrong. Try again later.")
	            		.setCancelable(false)
	            		.setPositiveButton("OK", new DialogInterface.OnClickListener()
	            		{
	            			public void onClick(DialogInterface dialog, int id)
	            			{
	            				dialog.dismiss();
	            			}
	            		})
						;
					AlertDialog alertDlg = alertDlgBuilder.create();
					alertDlg.show();
				}
			});
		}
	}

	@Override
	public void showAdWithPreload() 
	{
		if(isAvailable())
		{
			Rewarded.show(mPlacement, EngineGlobals.getCurrentTopActivity());
		}
		else
		{
			if (EngineApp.isNetworkAvailable())
			{
				// Set before the request so that onAvailable shows the ad once it arrives.
				mShowAfterRequest = true;
				loadAd();
				EngineGlobals.runInUIThread(new Runnable()
				{
					public void run()
					{
						// An answer that came before this ran already cleared the flag: no dialog.
						if(!mShowAfterRequest)
							return;
						// The progress dialog is cancelable; cancelling clears the flag, so a
						// later load only notifies native code instead of showing the ad.
						mLoadingDialog = ProgressDialog.show( EngineGlobals.getCurrentTopActivity(), "", "Loading ...", true,
								true );
						mLoadingDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								mShowAfterRequest = false;
							}
						});
					}
				});
			}
			else
			{
				EngineGlobals.runInUIThread(new Runnable()
				{
					public void run()
					{
						AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(EngineGlobals.getCurrentTopActivity());
		            	alertDlgBuilder
		            		.setTitle("No internet connection!")
		            		.setMessage("No internet connection. Please, check connection and try again.")
		            		.setCancelable(false)
		            		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		            			{
		            				public void onClick(DialogInterface dialog, int id)
		            				{
		            					dialog.dismiss();
		            				}
		            			})
		            		;
						AlertDialog alertDlg = alertDlgBuilder.create();
						alertDlg.show();
					}
				});
			}
		}
	}
	
	@Override
	public void loadAd() 
	{
		// A request is made only when nothing is ready; mIsLoading stays true until onAvailable or
		// onUnavailable clears it.
		if (!isAvailable())
		{
			Rewarded.request(mPlacement);
			mIsLoading = true;
		}
	}
	
	@Override
	public boolean isAvailable() 
	{
		return Rewarded.isAvailable(mPlacement);
	}

	@Override
	public boolean isLoading() 
	{
		return mIsLoading;
	}
	

	@Override
	public void updateUserInformation(String userInformation) 
	{
		try 
		{
			// Only the "mgn_id" key is used and the others are ignored; malformed JSON or a
			// rejected value is logged and skipped.
			JSONObject obj = new JSONObject(userInformation);

			Iterator<String> keys = obj.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				try 
				{
					if(key.equals("mgn_id"))
					{
						String value = obj.getString(key);
					
						UserInfo.setUserId(value);
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	/*
	 * Implementation of RewardedListener
	 * for monitoring ad state changes
	 */

	/**
	 * Called when the ad unit is fully loaded and ready to be presented.
	 *
	 * @param placementId
	 */
	@Override
	public void onAvailable(String placementId) 
	{
		// Native code is notified on the UI thread, while the fields below are updated on the
		// listener's thread.
		EngineGlobals.runInUIThread(new Runnable()
		{
			public void run()
			{
				adLoaded();
			}
		});
		
		mIsLoading = false;
		if (mShowAfterRequest)
		{
			ProgressDialog loadingDialog = mLoadingDialog;
			if(loadingDialog != null)
			{
				loadingDialog.dismiss();
				mLoadingDialog = null;
			}
			// showAd checks availability again and shows the error alert if the ad is gone.
			showAd();
		}
		// Cleared in every case so that later loads do not show the ad automatically.
		mShowAfterRequest = false;
	}

	/**
	 * Called when the ad unit could not be loaded - not ready to be presented.
	 *
	 * @param placementId
	 */
	@Override
	public void onUnavailable(@NonNull String placementId) 
	{
		EngineGlobals.runInUIThread(new Runnable()
		{
			public void run()
			{
				adNotLoaded();
			}
		});
		
		mIsLoading = false;
		// Only a user who is waiting on the progress dialog gets the error alert; otherwise native
		// code alone is told.
		if (mShowAfterRequest)
		{
			ProgressDialog loadingDialog = mLoadingDialog;
			if(loadingDialog != null)
			{
				loadingDialog.dismiss();
				mLoadingDialog = null;
			}

			EngineGlobals.runInUIThread(new Runnable()
			{
				public void run()
				{

					AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder( EngineGlobals.getCurrentTopActivity() );
					alertDlgBuilder
							.setTitle( "Oops!" )
							.setMessage( "Something went wrong. Try again later." )
							.setCancelable( false )
							.setPositiveButton( "OK", new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog, int id )
								{
									dialog.dismiss();
								}
							} );
					AlertDialog alertDlg = alertDlgBuilder.create();
					alertDlg.show();

				}
			});
			mShowAfterRequest = false;
		}
	}

	/**
	 * Called when the ad unit has been shown.
	 *
	 * @param placementId
	 * @param impressionData
	 */
	@Override
	public void onShow(String placementId, ImpressionData impressionData) 
	{
		//do nothing
	}

	/**
	 * Called when the user engages with the ad unit
	 * Keep in mind that a click does not invariably mean that the end
	 * user leaves the current application and is taken to a third party.
	 *
	 * @param placementId
	 */
	@Override
	public void onClick(String placementId) 
	{
		//do nothing
	}

	/**
	 * Called when the ad unit is hidden
	 *
	 * @param placementId
	 */
	@Override
	public void onHide(String placementId) 
	{
		//do nothing
	}

	/**
	 * Called when the ad unit fails to be shown.
	 *
	 * @param placementId
	 * @param impressionData may be null
	 */
	@Override
	public void onShowFailure(@NonNull String placementId, ImpressionData impressionData) 
	{
		EngineGlobals.runInUIThread(new Runnable()
		{
			public void run()
			{
				onErrorOccurred("Some error during watch");
			}
		});
	}

	/**
	 * Called when a video has completelly finished in a video Ad unit
	 * 
	 * @param placementId
	 * @param completed - True if the video was complete and the user should have to be rewarded
	 */
	@Override
	public void onCompletion(@NonNull String placementId, boolean completed) 
	{
		// completed chooses between the reward callback and the interrupt callback.
		if(completed)
		{
			EngineGlobals.runInUIThread(new Runnable()
			{
				public void run()
				{
					videoWatchComplete();
				}
			});
		}
		else
		{
			EngineGlobals.runInUIThread(new Runnable()
			{
				public void run()
				{
					videoWatchInterrupt();
				}
			});
		}
	}

	//----------------------------Native calls
	private native void adLoaded();
	/**
	 * These are implemented natively; every call site here runs on the UI thread.
	 */
	private native void adNotLoaded();
	private native void videoWatchComplete();
	private native void videoWatchInterrupt();
	private native void onErrorOccurred(String data);
}
