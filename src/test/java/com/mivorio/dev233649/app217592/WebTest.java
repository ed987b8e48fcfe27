/*
 * Robolectric tests of the web screen opened from launcher row 1. The shadow WebView fetches
 * nothing, so engineLoads plays back the callbacks and history entry a real engine would produce,
 * and tests drive the screen's WebViewClient directly. They check that http links stay in the
 * view, back walks history, other URI schemes go to other apps or end in a toast, the refresh item
 * tracks loading, a load error gives a blank page with a retry dialog, and downloads leave the
 * app.
 */
package com.mivorio.dev233649.app217592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Both URLs point into the stub server's web folder. PAGE2 is the page that START links to.
     */
    private static final String START = StubServer.BASE + "/web/Facebook29177.html";
    private static final String PAGE2 = StubServer.BASE + "/web/page2.html";

    /** Opens the screen from the launcher's row, as a tap there does. */
    private Facebook29177 open() {
        // Row 1 of the dashboard list starts this screen. The intent it fires is passed on
        // unchanged, and idling runs whatever the screen posted while starting.
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        Facebook29177 screen = Robolectric.buildActivity(Facebook29177.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** What the web engine does for a page it loads: the client's callbacks and a history entry. */
    private static void engineLoads(WebView view, String url) {
        // Calls start, pushes the history entry, then calls finish, in that order, so the client
        // sees a page in progress and canGoBack reflects the new entry.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        shadowOf(view).pushEntryToHistory(url);
        client.onPageFinished(view, url);
    }

    @Test
    public void opensStartPageWithTitle() throws Exception {
        Facebook29177 screen = open();
        assertTrue(screen.webView instanceof ExtendedWebView);
        // The start URL goes to loadUrl, which the shadow only records.
        assertEquals(START, shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals("Facebook", screen.getSupportActionBar().getTitle());

        // Only this test reads from the server, so it starts the server itself. Reading the raw
        // page shows it links to page2.html, which the other tests use as their second page.
        StubServer.start();
        try (InputStream in = new URL(START).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("href=\"page2.html\""));
        }
    }

    @Test
    public void httpLinkStaysAndBackWalksHistory() {
        Facebook29177 screen = open();
        WebView view = screen.webView;
        engineLoads(view, START);
        // Returning false lets the WebView load an http link itself, with no other app started.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGE2));
        assertNull(shadowOf(screen).getNextStartedActivity());
        engineLoads(view, PAGE2);

        // With two pages in history, back is consumed and calls goBack once instead of closing the
        // screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The count stays at 1, so this second back did not go back again.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        // After the render process is gone, back leaves the screen.
        shadowOf(view).getWebViewClient().onRenderProcessGone(view, null);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherSchemesGoToOtherAppsOrToast() {
        Facebook29177 screen = open();
        WebView view = screen.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        String[][] cases = {
            // link, action handed over, toast when no app takes it
            {"tel:+15550100", Intent.ACTION_DIAL, "No dialer available"},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "No email clients configured"},
            {"sms:+15550100", Intent.ACTION_SENDTO, "No app found to open the link"},
            {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "No app found to open the map location"},
            {"market://details?id=com.example", Intent.ACTION_VIEW, "No app found to open the market link"},
            {"vnd.youtube:abc123", Intent.ACTION_VIEW, "No app found to open the link"},
        };
        for (String[] c : cases) {
            // Each non-http link is claimed by the client and handed on with a scheme-specific
            // action and the link as data. For example, tel goes to ACTION_DIAL and sms to
            // ACTION_SENDTO.
            assertTrue(c[0], client.shouldOverrideUrlLoading(view, c[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(Uri.parse(c[0]), started.getData());
        }

        // checkActivities(true) makes startActivity throw when no app resolves the intent. Each
        // link must still count as handled and end in its own toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(view, c[0]));
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshShowsProgressAndReloadsCurrentPage() {
        Facebook29177 screen = open();
        WebView view = screen.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        engineLoads(view, START);
        engineLoads(view, PAGE2);

        // A new start on the current page expands the refresh item's action view as a progress
        // sign, and the finish collapses it.
        client.onPageStarted(view, PAGE2, null);
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(view, PAGE2);
        assertFalse(screen.refreshItem.isActionViewExpanded());

        // Selecting refresh reloads the current page, PAGE2, not the start URL.
        assertTrue(screen.onOptionsItemSelected(screen.refreshItem));
        assertEquals(PAGE2, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsBlankPageAndRetryDialog() {
        Facebook29177 screen = open();
        WebView view = screen.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, START, null);

        // an error of another URL than the current page is left alone
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE2);
        assertEquals(START, shadowOf(view).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the page in progress loads about:blank in its place and shows a dialog.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", START);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        engineLoads(view, "about:blank");
        // Once the blank page is loaded, back has nothing to return to.
        assertFalse(view.canGoBack());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAnotherApp() {
        Facebook29177 screen = open();
        String file = StubServer.BASE + "/web/report.pdf";
        // The download listener passes the file to another app as an ACTION_VIEW intent carrying
        // the URL and the given MIME type.
        shadowOf(screen.webView).getDownloadListener()
                .onDownloadStart(file, "Mozilla/5.0", "attachment", "application/pdf", 1024);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(file), started.getData());
        assertEquals("application/pdf", started.getType());
    }
}
