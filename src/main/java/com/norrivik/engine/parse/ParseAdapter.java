/*
 * Connects the app to a Parse backend and signs in a user whose username and password are both the
 * device id. If the login fails with OBJECT_NOT_FOUND, it signs that user up instead. It then
 * finds or writes a "Profile" row keyed by that device id. Two static fields are shared across the
 * callbacks: profileObjectId caches the Profile row's object id, and savingProfile lets only one
 * profile save run at a time. getObjects converts query results to a JSON string and passes it, or
 * an error message, to the native requestCallback on the GL thread.
 */
package com.norrivik.engine.parse;

import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineApp;
import com.norrivik.engine.Log;
import com.parse.ConfigCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseAnalytics;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseAdapter {
	protected static final String TAG = "ParseAdapter";
	/**
	 * Reports readiness without checking any state.
	 */
	public static boolean isInitialized(){
		return true;
	}
	
	/**
	 * Request type code that getObjects passes as the first argument of requestCallback.
	 */
	private final static int GET_OBJECT_REQUEST = 0;
	private final static int GET_VALUE_FROM_CONFIG_REQUEST = 0;

	/**
	 * Object id of this device's Profile row, or null/empty when unknown; set from login's
	 * argument or by the lookups in login and saveProfile.
	 */
	private static String profileObjectId = null;
	/**
	 * True from the start of saveProfile until the save callback runs, or until a lookup fails
	 * with an error other than not-found.
	 */
	private static boolean savingProfile = false;

	/**
	 * The login, config fetch and profile lookup started here run concurrently, with no ordering
	 * between their callbacks; a null or empty objectId triggers the lookup.
	 */
	public static void login(final String objectId)
	{
		profileObjectId = objectId;
		final String deviceId = EngineApp.getDeviceId_2();
        ParseUser currUser = ParseUser.getCurrentUser();
        if (currUser != null) {
            // Ending any cached session first means the background login below decides which user
            // is current.
            ParseUser.logOut();
        }
        ParseUser.logInInBackground(deviceId, deviceId, new LogInCallback () {
			 public void done(ParseUser userValue, ParseException e) {
			     if (e != null) {
			      Log.e(TAG, e.getMessage());
			      // Not-found is taken as "no account for this device", so one is created with the
			      // same credentials; any other login error is only logged.
			      if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
						ParseUser user = new ParseUser();
						user.setUsername(deviceId);
						user.setPassword(deviceId);
						user.setEmail(deviceId + "@mail.example");
						 user.signUpInBackground(new SignUpCallback() {
							 public void done(ParseException e) {
							     if (e != null) {
								      Log.e(TAG, e.getMessage());
								     }
							 }
						 });
			      }
			     }
			 }
		});

		// getParameterFromConfig reads ParseConfig.getCurrentConfig(), which this background fetch
		// refreshes once it completes.
		ParseConfig.getInBackground(new ConfigCallback() {
		  @Override
		  public void done(ParseConfig config, ParseException e) {
		    if (config != null) {
		      Log.d(TAG, String.format("Parse config obtained successfully!"));
		    } else if (e != null) {
		      Log.e(TAG, e.getMessage());
		    }
		  }
		});

		if (profileObjectId == null || profileObjectId.isEmpty()) {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profile");
			query.whereEqualTo("deviceId", deviceId);
			query.getFirstInBackground(new GetCallback<ParseObject>() {
			  @Override
			  public void done(ParseObject obj, ParseException e) {
			    if (obj != null) {
			    	profileObjectId = obj.getObjectId();
			    } else if (e != null) {
			      Log.e(TAG, e.getMessage());
			    }
			  }
			});
		}

		ParseACL defaultACL = new ParseACL();
		// No public read access: a profile holds the device id, which is also the login's password.
		defaultACL.setPublicReadAccess(false);
		// Passing true also grants the current user read and write access on each object created
		// afterwards.
		ParseACL.setDefaultACL(defaultACL, true);
		ParseAnalytics.trackAppOpened(null);
	}

	/**
	 * Logs in again only when there is no current user or its username differs from the device id;
	 * unlike login, it neither logs out nor touches the config or profile.
	 */
	public static void resume() {
		final String deviceId = EngineApp.getDeviceId_2();
		if (ParseUser.getCurrentUser() == null || !ParseUser.getCurrentUser().getUsername().equals(deviceId)) {
			ParseUser.logInInBackground(deviceId, deviceId, new LogInCallback() {
				@Override
				public void done(ParseUser userValue, ParseException e) {
					if (userValue == null && e != null) {
						if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
							ParseUser user = new ParseUser();
							user.setUsername(deviceId);
							user.setPassword(deviceId);
							user.setEmail(deviceId + "@mail.example");
							user.signUpInBackground(new SignUpCallback() {
								public void done(ParseException e) {
									if (e != null) {
										Log.e(TAG, e.getMessage());
									}
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * A HashMap argument is used as the field map itself, unchecked, so its values must be Strings
	 * and it gains a "deviceId" entry; e.g. {"name":"A"} is saved as name=A plus deviceId.
	 */
	public static void saveProfile(Object params) {
		// A call made while a save is pending is dropped, not queued.
		if (!savingProfile) {
			savingProfile = true;
			
			Map<String, String> d;
			if (params != null && params instanceof HashMap) {
                d = (HashMap<String, String>) params;
			} else {
				d = new HashMap<String, String>();
			}
			d.put("deviceId", EngineApp.getDeviceId_2());

			// With a cached id the row is updated directly, skipping the query.
			if (profileObjectId != null && !profileObjectId.isEmpty()) {
				sendProfile(d, profileObjectId);
			} else {

				final String deviceId = EngineApp.getDeviceId_2();
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profile");
				query.whereEqualTo("deviceId", deviceId);
				final Map<String, String> map = d;
				query.getFirstInBackground(new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject obj, ParseException e) {
						if (obj != null) {
							profileObjectId = obj.getObjectId();
							sendProfile(map, profileObjectId);
						} else if (e != null) {

							// Not-found means a new Profile is created (null object id); other
							// errors end the attempt without saving, and both cases are logged.
							if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
								sendProfile(map, null);
							} else {
								savingProfile = false;
							}

							Log.e(TAG, e.getMessage());
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * A null objectId makes saveInBackground create a new row, while a non-null id writes these
	 * fields onto the existing row.
	 */
	private static void sendProfile (Map<String, String> fields, String objectId) {
		ParseObject obj = new ParseObject("Profile");
		obj.setObjectId(objectId);
		
		for (Map.Entry<String, String> pair : fields.entrySet()) {
			obj.put(pair.getKey(), pair.getValue());
		}		
		
        obj.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException ex) {
				if (ex != null) {
					Log.e(TAG, ex.getMessage());
				}
				// Cleared after success or failure so the next saveProfile can run.
				savingProfile = false;
			}
        });		
	}

	/**
	 * Fetches every object of objectClass and delivers {"results":[...]}, where each entry is the
	 * converted object plus its objectId; an object that fails conversion is left out.
	 */
	private static void getObjects(final int opId, final String objectClass, String condition) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(objectClass);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objectsList, ParseException e) {
				if (e == null) {
					JSONObject resultObject = new JSONObject();
					JSONArray resultObjectList = new JSONArray();
					for (ParseObject pObj : objectsList) {
						try {
							JSONObject convertedObject = Converter.convertPFObject(pObj);
							convertedObject.put("objectId", pObj.getObjectId()); 
							resultObjectList.put(convertedObject);
						} catch (Exception ex) {
						}
					}
					try {
						resultObject.put("results", resultObjectList);
					} catch (Exception ex) {
					}
					final String result = resultObject.toString();
					Log.v("[ParseDelegate]", result);
					// requestCallback is invoked on the GL thread rather than on the thread
					// running this Parse callback.
					EngineActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							requestCallback(ParseAdapter.GET_OBJECT_REQUEST, opId, result, null);							
						}
					});
				} else {
					EngineActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// On failure the result is null and the error text is passed instead.
							requestCallback(ParseAdapter.GET_OBJECT_REQUEST, opId, null, e.getLocalizedMessage());							
						}
					});
				}
			}
		});	
	}

	/**
	 * Reads the cached current config and returns a JSON string of the form {"key": converted
	 * value}.
	 */
	private static String getParameterFromConfig(String key)
	{
		ParseConfig currConfig = ParseConfig.getCurrentConfig();
		
		JSONObject value = new JSONObject();
		Object val_obj = currConfig.get(key);
		Object value_json = Converter.convertObject(val_obj);
		try {
			value.put(key, value_json);
		} catch (Exception e) { }
		
		String result = ""; 
		if (value != null) {
			result = value.toString();
		}		
		return result;
	}

	private static native void requestCallback(int requestType, int requestId, String result, String error);	
}
