/*
 * Wraps the Firebase Remote Config singleton and treats an empty or zero fetched value as unset,
 * returning the caller's default instead. onCreate must run before any getter, because instance is
 * null until then.
 */
package com.norrivik.engine;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfig {
    private FirebaseRemoteConfig instance = null;

    public void onCreate(){
        instance = FirebaseRemoteConfig.getInstance();
    }

    public String getString(String key, String defaultValue) {
        String fetched = instance.getString(key);
        if(fetched.isEmpty())
            fetched = defaultValue;
        return fetched;
    }

    public long getInteger(String key, long defaultValue){
        long fetched = instance.getLong(key);
        // A remote value of exactly 0 cannot be told apart from unset, so it also yields the
        // default; for example, a remote 0 with default 5 returns 5.
        if(fetched == 0)
            fetched = defaultValue;
        return fetched;
    }

    public boolean getBoolean(String key, boolean defaultValue){
        // An empty string value means the key is unset, as in getString.
        if(instance.getString(key).isEmpty())
            return defaultValue;
        return instance.getBoolean(key);
    }

    public double getDouble(String key, double defaultValue){
        double fetched = instance.getDouble(key);
        if( fetched == 0)
            fetched = defaultValue;
        return fetched;
    }

}
