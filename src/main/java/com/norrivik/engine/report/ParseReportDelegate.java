/*
 * Report delegate, named "parserd", that writes only selected event data onto the current Parse
 * installation. The lifecycle hooks and plain logEvent do nothing. logEventWithParameters handles
 * the "level" and "PURCHASE" events, and the timed-event methods route to these two log methods.
 */
package com.norrivik.engine.report;

import android.content.Context;

import com.norrivik.engine.EngineApp;
import com.parse.ParseInstallation;

import java.util.HashMap;
import java.util.Map;

public class ParseReportDelegate implements iReportDelegate {
    public static final String ms_delegate_name = "parserd";

    @Override
    public String delegateName() {
        return ms_delegate_name;
    }

    @Override
    public void init() {

    }

    @Override
    public void deinit() {

    }

    @Override
    public void onCreate(Context context) {

    }

    @Override
    public void onStart(Context context) {

    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onStop(Context context) {

    }

    @Override
    public void applicationDidBecomeActive() {

    }

    @Override
    public void applicationDidEnterBackground() {

    }

    /**
     * Does nothing, so events without parameters, timed ones included, record nothing here.
     */
    @Override
    public void logEvent(String eventName, int dataTypesMask) {

    }

    @Override
    public void logEventWithParameters(String eventName, int dataTypesMask, Map<String, String> args) {
        // Copying leaves the caller's map unchanged; a null args makes this copy throw
        // NullPointerException, which is outside the try block.
        Map<String, String> d = new HashMap<String, String>(args);
        d.put("deviceId", EngineApp.getDeviceId_2());

        try {
            // Mask 50 removes "cummulitive" from the copy, mask 100 stops the method before
            // anything is saved, and any other mask goes on.
            if (dataTypesMask == 50) {
                d.remove("cummulitive");
            } else if (dataTypesMask == 100) {
                return;
            }

            if (eventName.equals("gui_interaction")) {
            } else if (eventName.equals("level")) {
                if (args != null && args.containsKey("level_number")) {
                    ParseInstallation parseInst = ParseInstallation.getCurrentInstallation();
                    if (parseInst != null) {
                        // The value must parse as an int, e.g. "12" becomes 12; a non-numeric
                        // value throws, is caught below and nothing is saved.
                        parseInst.put("level_number", Integer.parseInt(args.get("level_number")));
                        parseInst.saveInBackground();
                    }
                }
            } else if (eventName.equals("PURCHASE")) {
                if (args != null) {
                    ParseInstallation parseInst = ParseInstallation.getCurrentInstallation();
                    if (parseInst != null) {
                        // Saves only when at least one key was set; e.g. {"count":"3"} stores
                        // purchases_count=3 and saves once.
                        boolean needSave = false;
                        if (args.containsKey("total_money_purch")) {
                            parseInst.put("total_money_purch", Double.parseDouble(args.get("total_money_purch")));
                            needSave = true;
                        }
                        if (args.containsKey("count")) {
                            parseInst.put("purchases_count", Integer.parseInt(args.get("count")));
                            needSave = true;
                        }
                        if (needSave) {
                            parseInst.saveInBackground();
                        }
                    }
                }
            }

        } catch (Exception ex) {

        }

    }

    @Override
    public void logTimedEvent(String eventName, int dataTypesMask) {
        // Start and end of a timed event are both logged as plain events.
        logEvent(eventName, dataTypesMask);
    }

    @Override
    public void logTimedEventWithParameters(String eventName, int dataTypesMask, Map<String, String> args) {
        logEventWithParameters(eventName, dataTypesMask, args);
    }

    @Override
    public void logEndTimedEvent(String eventName, int dataTypesMask) {
        logEvent(eventName, dataTypesMask);
    }

    @Override
    public void endTimedEventWithParameters(String eventName, int dataTypesMask, Map<String, String> args) {
        logEventWithParameters(eventName, dataTypesMask, args);
    }
}
