package com.mivorio.dev674155.app715704;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the web page a live stream's server sent instead of its status (started by Audio233814):
 * the title, the error text with the stream's address, and the page's HTML.
 */
public class Audio233814_BadPageActivity extends MivorioActivity {
    static final String EXTRA_TITLE = "com.mivorio.dev674155.app715704.Audio233814_BadPageActivity.TITLE";
    static final String EXTRA_ERROR_TEXT = "com.mivorio.dev674155.app715704.Audio233814_BadPageActivity.ERROR_TEXT";
    static final String EXTRA_ERROR_HTML = "com.mivorio.dev674155.app715704.Audio233814_BadPageActivity.ERROR_HTML";
    static final String EXTRA_ADDRESS = "com.mivorio.dev674155.app715704.Audio233814_BadPageActivity.ADDRESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.bad_page_error)).setText(intent.getStringExtra(EXTRA_ERROR_TEXT) + "\n" + address);
        // Relative links of the page resolve against the stream's address.
        ((WebView) findViewById(R.id.bad_page_html)).loadDataWithBaseURL(address,
                intent.getStringExtra(EXTRA_ERROR_HTML), "text/html", "UTF-8", null);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio233814_bad_page);
    }

    /** Up goes back to the page that opened this one. */
    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.bad_track_info_page_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** No list holds this page. */
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
