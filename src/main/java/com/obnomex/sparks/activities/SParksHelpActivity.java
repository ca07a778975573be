/*
 * Builds a help screen as one list of section headers and text rows, and acts on a tapped row by
 * matching its text against known labels. onCreate fills the StringListAdapter from three string
 * arrays, each preceded by its header, then attaches the click listener. Rows can open the app's
 * store page, an email form, an about dialog, or a WebActivity showing the website, FAQ or terms
 * link. When the session is logged in, the menu offers sign-out, which logs out and calls
 * openFirst after the user confirms.
 */
package com.obnomex.sparks.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.StringListAdapter;
import com.obnomex.sparks.generics.TrackedActivity;

import java.util.Calendar;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SParksHelpActivity extends TrackedActivity {

    @InjectView(R.id.listViewSparksHelp)
    private ListView helpList;

    @InjectResource(R.array.helpSectionHeaders)
    private String[] sectionHeaders;
    @InjectResource(R.array.helpSection1)
    private String[] section1Items;
    @InjectResource(R.array.helpSection2)
    private String[] section2Items;
    @InjectResource(R.array.helpSection3)
    private String[] section3Items;

    @InjectResource(R.string.sparksAskiApps)
    private String askiAppsLabel;
    @InjectResource(R.string.sparksComplimentUs)
    private String complimentLabel;
    @InjectResource(R.string.sparksAppFeedback)
    private String feedbackLabel;
    @InjectResource(R.string.sparksAboutSparks)
    private String aboutLabel;
    @InjectResource(R.string.sparksVisitWebsite)
    private String websiteLabel;
    @InjectResource(R.string.sparksFAQ)
    private String faqLabel;
    @InjectResource(R.string.sparksTOS)
    private String tosLabel;
    @InjectResource(R.string.aboutSparks)
    private String aboutText;
    @InjectResource(R.string.sparksVersion)
    private String versionLabel;
    @InjectResource(R.string.sparksARS)
    private String arsLabel;
    @InjectResource(R.string.sparksWebsiteLink)
    private String websiteLink;
    @InjectResource(R.string.sparksToSLink)
    private String tosLink;
    @InjectResource(R.string.sparksFAQLink)
    private String faqLink;

    @InjectResource(R.string.sparksConfirm)
    private String signOutTitle;
    @InjectResource(R.string.sparksConfirmSignOut)
    private String signOutMessage;

    /**
     * Holds headers and rows in insertion order. getText(pos) returns the text at a list position,
     * and the click handler compares that text against the labels.
     */
    private StringListAdapter helpAdapter;

    private void setupItemClicks() {
        helpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long rowId) {
                // Rows are identified by their text, not their position, so a row acts only if its
                // text exactly equals one of the labels. A row matching none, such as a header,
                // does nothing.
                String label = helpAdapter.getText(pos);

                if (label.equals(complimentLabel)) {
                    // The store page is tried through the market scheme first. When no app can
                    // handle it, ActivityNotFoundException leads to the same page over http.
                    String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                } else if (label.equals(feedbackLabel)) {
                    AppUtils.sendEmail(self(), askiAppsLabel, feedbackLabel, null, true);
                } else if (label.equals(aboutLabel)) {
                    // The about text gets the version name and a year range ending in the current
                    // year appended. If the package lookup fails, aboutText is shown without them.
                    String msgAbout = aboutText;

                    PackageInfo pInfo;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version = pInfo.versionName;
                        Calendar rightNow = Calendar.getInstance();
                        int year = rightNow.get(Calendar.YEAR);

                        msgAbout += "\n\n" + versionLabel + " " + version + ", " + arsLabel + " 2012 - " + year;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    AppUtils.showAlert((Context) self(), aboutLabel, msgAbout);
                } else if (label.equals(websiteLabel)) {
                    // Each of the three web rows opens WebActivity with its matching link in the
                    // "url" extra.
                    Intent websiteIntent = new Intent(SParksHelpActivity.this, WebActivity.class);
                    websiteIntent.putExtra("url", websiteLink);
                    startActivity(websiteIntent);
                } else if (label.equals(faqLabel)) {
                    Intent faqIntent = new Intent(SParksHelpActivity.this, WebActivity.class);
                    faqIntent.putExtra("url", faqLink);
                    startActivity(faqIntent);
                } else if (label.equals(tosLabel)) {
                    Intent tosIntent = new Intent(SParksHelpActivity.this, WebActivity.class);
                    tosIntent.putExtra("url", tosLink);
                    startActivity(tosIntent);
                }
            }
        }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        helpAdapter = new StringListAdapter(this);
        helpList.setAdapter(helpAdapter);

        // Headers pair with sections by index, and the loop stops at the shorter of the header
        // array and the three sections. For example, with two headers only sections 1 and 2 are
        // shown.
        String[][] sections = {section1Items, section2Items, section3Items};
        for (int i = 0; i < sectionHeaders.length && i < sections.length; i++) {
            helpAdapter.addHeader(sectionHeaders[i]);
            for (String item : sections[i]) {
                helpAdapter.addText(item);
            }
        }
        // Notified once, after every header and row has been added.
        helpAdapter.notifyDataSetChanged();
        setupItemClicks();
    }

    /**
     * The sign-out item is inflated only for a logged-in session. The method returns true even
     * when it adds nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SessionManager sm = SessionManager.getInstance(self());
        if (sm.isLoggedIn()) {
            getSupportMenuInflater().inflate(R.menu.menu_sign_out, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_logout:
                // Logout happens only after confirmation. openFirst runs after the session has
                // been cleared.
                AppUtils.showConfirmDialog(self(), signOutTitle, signOutMessage,
                        new AppUtils.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                SessionManager sm = SessionManager.getInstance(self());

                                sm.logout();
                                openFirst();
                            }
                        });

                result = true;
                break;
            // Any item other than sign-out is left to the superclass.
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
