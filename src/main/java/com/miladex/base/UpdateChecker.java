/*
 * Holds update and in-house ad data parsed from JSON strings and turns it into an update prompt
 * and ad texts. After parseVersionInfo stores the version JSON, isUpdateRequired compares its "v"
 * code with the built-in 3513 and with the last code the user already saw, and showUpdateDialog
 * builds the prompt only when that check passes. Ad JSON goes through parseInhouseAds and is read
 * back field by field with resource defaults, while setAdsShown announces changes on the EventBus.
 * A single instance, created lazily and without synchronization by getInstance, holds all this
 * state.
 */
package com.miladex.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.miladex.eventbus.EventBus;
import com.miladex.ui.notify.NotifyDialog;
import com.miladex.util.DialogFactory;
import com.miladex.util.ErrorReporter;
import com.miladex.util.IntentUtil;

import net.cybrook.trackviex.R;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check and show Android update prompt.
 *
 */
public class UpdateChecker {

    private static UpdateChecker instance;
    /**
     * Null until parseVersionInfo succeeds, and reset to null only by empty input; malformed input
     * keeps the previous value.
     */
    JSONObject versionInfo;
    String noteText;
    JSONObject inhouseAds;
    boolean adsShown = false;

    //................................................................................
    // Constructor
    //................................................................................

    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    //................................................................................
    // Major version related functions
    //................................................................................

    public int getMajorVersion(int versionCode) {
        return versionCode / 100; // v2448 => 24
    }

    int getVersionShown() {
        return AccountPrefs.getPrefs().getInt("PREF_VERSION_UPDATE_SHOWN", 0);
    }

    /**
     * Stores the exact code, not the major version, so a later code in the same higher major
     * prompts again. For example, with 3600 stored, a new 3650 still prompts.
     */
    void setVersionShown(int versionCode) {
        AccountPrefs.putInt("PREF_VERSION_UPDATE_SHOWN", versionCode);
    }

    //................................................................................
    // Note text
    //................................................................................

    public void setNoteText(String text) {
        noteText = text;
    }

    //................................................................................
    // Update related functions
    //................................................................................

    public boolean parseVersionInfo(String jsonString) {
        // Empty input clears the info and returns false. Malformed JSON is reported and returns
        // false but keeps the earlier versionInfo, so isUpdateRequired may still act on it.
        if (StringUtils.isEmpty(jsonString)) {
            versionInfo = null;
            return false;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }

        if (json != null) {
            versionInfo = json;
            return true;
        }

        return false;
    }

    public boolean isUpdateRequired() {
        if (versionInfo != null) {
            int versionCode = getVersionCode();
            // Codes at or below the running 3513 never prompt, even when marked required.
            if (3513 >= versionCode) return false;

            if (versionCode > 0 && versionInfo.optBoolean("required")) {
                // version code exists and required is true
                return true;
            }

            // Optional updates need a higher major version and a code not yet recorded as shown.
            // For example, v 3600 gives major 36 against 35 and prompts until 3600 is stored,
            // while v 3599 gives major 35 and prompts only when required.
            int versionShown = getVersionShown();
            // show update prompt when major version > current
            if (getMajorVersion(versionCode) > getMajorVersion(3513) && versionCode != versionShown) {
                return true;
            }
        }

        return false;
    }

    public int getVersionCode() {
        return versionInfo == null ? 0 : versionInfo.optInt("v");
    }

    public String getVersionName() {
        int versionCode = getVersionCode();
        // Splits the code by decimal place: thousands for major, hundreds for minor, the last two
        // digits for patch. For example, 3513 gives 3.5.13 and 3600 gives 3.6.0. Unlike
        // getMajorVersion, the major part here divides by 1000.
        String major = versionCode / 1000 + ".";
        String minor = versionCode % 1000 / 100 + ".";
        String patch = versionCode % 100 + "";
        return major + minor + patch;
    }

    public String getCurrentVersion() {
        // Keeps the text before the first hyphen of the fixed version string, which gives 3.5.13.
        return "3.5.13-fmp".split("-")[0];
    }

    public void openDownloadLink(Context context) {
        // Does nothing until version info exists, so getDownloadLink never reads a null
        // versionInfo from this path.
        if (versionInfo != null) {
            IntentUtil.openUrl(context, getDownloadLink());
        }
    }

    public void clearState() {
    }


    public void showUpdateDialog(final Context context) {
        if (isUpdateRequired()) {
            // context must be an Activity because of the cast in show, and the <br> breaks rely on
            // setHtml. Both buttons record versionCode as shown, so an optional prompt appears
            // once per code. A required prompt has no "not now" button, and isUpdateRequired keeps
            // it due whatever was recorded.
            final int versionCode = versionInfo.optInt("v");

            NotifyDialog notifyDialog = DialogFactory.createNotifyDialog(context);
            notifyDialog.setTitle(ResourceUtils.getString(R.string.new_version_available));
            String message = new StringBuilder(ResourceUtils.getString(R.string.current_version)).append(" " + getCurrentVersion() + "<br>")
                    .append(ResourceUtils.getString(R.string.new_version)).append(" " + getVersionName() + "<br><br>")
                    .append(getNote())
                    .toString();
            notifyDialog.setMessage(message);
            notifyDialog.setHtml();
            notifyDialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openDownloadLink(context);
                    setVersionShown(versionCode);
                    dialog.dismiss();
                }
            });
            if (!versionInfo.optBoolean("required")) {
                notifyDialog.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setVersionShown(versionCode);
                        dialog.dismiss();
                    }
                });
            }
            notifyDialog.show((Activity)context);
        }
    }

    protected String getNote() {
        return StringUtils.isEmpty(noteText) ? ResourceUtils.getString(R.string.update_default_note) : noteText;
    }

    protected String getDownloadLink() {
        // optString returns an empty string for a missing field, which falls back to the
        // apk_download_link resource.
        String downloadLink = versionInfo.optString("link");
        return StringUtils.isEmpty(downloadLink) ? getDefaultDownloadLink() : downloadLink;
    }

    protected String getDefaultDownloadLink() {
        return ResourceUtils.getString(R.string.apk_download_link);
    }

    //................................................................................
    // Ads
    //................................................................................

    public void parseInhouseAds(String jsonString) {
        // Follows the same rules as parseVersionInfo: empty input clears the ads, and malformed
        // JSON is reported and keeps the previous ads.
        if (StringUtils.isEmpty(jsonString)) {
            inhouseAds = null;
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }

        if (json != null) {
            inhouseAds = json;
        }
    }

    public void setAdsShown(boolean shown) {
        // Posts an AdsChangedEvent only when the value really changes, so repeating the same value
        // posts nothing.
        if (adsShown != shown) {
            adsShown = shown;

            EventBus.post(new AdsChangedEvent());
        }
    }

    public boolean getAdsShown() {
        return adsShown;
    }

    String getInhouseText(String field, int defaultTextId) {
        // Falls back to the resource text when no ad JSON is stored or when the field is missing
        // or empty.
        return inhouseAds == null || StringUtils.isEmpty(inhouseAds.optString(field)) ? ResourceUtils.getString(defaultTextId) : inhouseAds.optString(field);
    }

    public String getInhouseAdsTitle() {
        return getInhouseText("title", R.string.inhouse_ads_title);
    }

    public String getInhouseAdsText() {
        return getInhouseText("text", R.string.inhouse_ads_text);
    }

    public String getInhouseAdsLink() {
        return getInhouseText("link", R.string.apk_download_link);
    }

    public String getInhouseAdsButtonText() {
        return getInhouseText("bt_text", R.string.download_now);
    }

    /**
     * Carries no data; subscribers read the new state with getAdsShown.
     */
    public static class AdsChangedEvent {

    }


}
