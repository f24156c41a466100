package com.teltevik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStoreManager;

public class TeltevikExternalIconInfoSpan implements ITeltevikIconInfoSpan {

    private static final String TAG = "TeltevikExternalIconInfoSpan";
    private IconData iconData;
    private Context mContext;
    private String mExternalActivityPackage;
    private String mExternalWebsite;
    /**
     * Event time of the last dismiss passed to setDismissEventTime. It is -2 until then, so before
     * that call onClick handles any click whose time isn't -2.
     */
    private long dismissEventTime = -2;

    /**
     * Package and website are copied from the icon once here, so onClick uses the values the icon
     * had at construction. iconData itself is kept for its file name and unlocked state.
     */
    public TeltevikExternalIconInfoSpan(IconData icon, Context context) {
        this.mContext = context;

        mExternalActivityPackage = icon.getExternalActivityPackage();
        mExternalWebsite = icon.getExternalWebsite();
        this.iconData = icon;
    }

    @Override
    public void onClick(ITeltevikTextContainer textContainer, long clickEventTime) {
        try {
            // A click whose event time equals the recorded dismiss time does nothing. For example,
            // after setDismissEventTime(500), onClick(container, 500) returns at once while
            // onClick(container, 501) proceeds.
            if (dismissEventTime != clickEventTime) {
                if (!TextUtils.isEmpty(mExternalActivityPackage)) {
                    // getLaunchIntentForPackage returns null when the package has no launchable
                    // activity, which sends control to the store fallback below.
                    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mExternalActivityPackage);
                    if (launchIntent != null) {
                        Log.i(TAG, "Starting external application: " + mExternalActivityPackage);
                        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Display External application",
                                mExternalActivityPackage, iconData.getFileName(), 0);

                        // Analytics are reported before startActivity, so an event is recorded
                        // even if the start then fails. In the store branch, a missing store app
                        // leaves an openGooglePlay event followed by an openGooglePlayBrowser
                        // event for the same click.
                        AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.displayExternalInfo, null, null, new IconData[]{iconData},
                                TeltevikStoreManager.isIconUnlocked(iconData), null,
                                false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                mExternalActivityPackage, AnalyticsReporter.ExternalDataType.openApp);

                        mContext.startActivity(launchIntent);
                    } else {
                        // Application is not installed, starting google market
                        // application
                        try {
                            Log.i(TAG, "External application package " + mExternalActivityPackage
                                    + " not found, trying to start google market");
                            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
                                    "Display External application on Google market", mExternalActivityPackage, iconData.getFileName(), 0);

                            AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.displayExternalInfo, null, null, new IconData[]{iconData},
                                    TeltevikStoreManager.isIconUnlocked(iconData), null,
                                    false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    mExternalActivityPackage, AnalyticsReporter.ExternalDataType.openGooglePlay);

                            // An ActivityNotFoundException from this start is caught just below
                            // and falls through to the web page; any other failure goes to the
                            // outer catch.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                    + mExternalActivityPackage)));
                        } catch (ActivityNotFoundException anfe) {
                            Log.i(TAG, "Google market not found on device starting browser, openApp: "
                                    + mExternalActivityPackage);
                            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
                                    "Display External application on browser", mExternalActivityPackage, iconData.getFileName(), 0);

                            AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.displayExternalInfo, null, null, new IconData[]{iconData},
                                    TeltevikStoreManager.isIconUnlocked(iconData), null,
                                    false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    "Browser:" + mExternalActivityPackage, AnalyticsReporter.ExternalDataType.openGooglePlayBrowser);

                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://play.google.com/store/apps/details?id=" + mExternalActivityPackage)));
                        }
                    }
                } else if (!TextUtils.isEmpty(mExternalWebsite)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mExternalWebsite));
                    Log.i(TAG, "Starting browser with url: " + mExternalWebsite);
                    GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Display External link", mExternalWebsite, iconData.getFileName(), 0);

                    AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.displayExternalInfo, null, null, new IconData[]{iconData},
                            TeltevikStoreManager.isIconUnlocked(iconData), null,
                            false, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            mExternalWebsite, AnalyticsReporter.ExternalDataType.openWebsiteInBrowser);


                    mContext.startActivity(i);
                }
            }
        } catch (Throwable ex) {
            // Every Throwable stops here and is logged, including a failure of the browser
            // fallback, so a click never throws to its caller.
            Log.e(true, TAG, "Caught exception in onClick", ex);
        }
    }

    @Override
    public void setDismissEventTime(long dismissEventTime) {
        this.dismissEventTime = dismissEventTime;
    }
}
