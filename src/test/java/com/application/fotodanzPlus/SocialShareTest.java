/*
 * Exercises the social sharing paths of AlbumActivity and UserRegistrationActivity against two
 * local HTTP servers, started once for the class on free ports and shared by every test. Before
 * each test the album and gif folders are emptied, one animated PNG is written, a new account is
 * registered, and the album is opened with sharing toggled on, so each test begins with a share
 * file ready. The Facebook test reads the requests GraphRequest kept. The Twitter tests fetch the
 * OAuth page themselves and hand its redirect to the WebView client, as a browser following it
 * would.
 */
package com.application.fotodanzPlus;

import static com.application.common.WallpaperTest.BLUE;
import static com.application.common.WallpaperTest.GREEN;
import static com.application.common.WallpaperTest.apng;
import static com.application.common.WallpaperTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.application.common.AppPaths;
import com.application.common.PhotoShareClient;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShareServer;
import twitter.TwitterServer;

/** Facebook and Twitter shares from the album's buttons and the registration screen's Twitter sign-in, through the Facebook stand-in and twitter4j against the Twitter stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {
    /**
     * Port 0 lets the system choose a free port; the test reads it back from getAddress() when
     * building the server URL.
     */
    private static HttpServer shareServer;
    private static TwitterServer twitterServer;
    private AlbumActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        shareServer = ShareServer.start(0, Files.createTempDirectory("share").toFile());
        // Built with the same consumer key the twitter4j properties below carry; its last argument
        // is the name the Twitter tests expect on screen.
        twitterServer = new TwitterServer(0, "test-consumer-key", "fd_tester", "Fotodanz Tester");
        // twitter4j's own configuration, read when the app first builds a Twitter instance
        String base = twitterServer.baseUrl();
        System.setProperty("twitter4j.oauth.consumerKey", "test-consumer-key");
        System.setProperty("twitter4j.oauth.consumerSecret", "test-consumer-secret");
        // These URLs are baseUrl plus a path, so baseUrl must end with a slash.
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
    }

    @AfterClass
    public static void stopServers() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        shareServer.stop(0);
        twitterServer.stop();
    }

    @Before
    public void openAlbumAndShareSelector() throws Exception {
        // Set before the activity is built so the app talks to this server; the Facebook test also
        // checks shared links against it.
        AppPaths.serverUrl = "http://localhost:" + shareServer.getAddress().getPort();
        // Only the one PNG written below remains, so the album loads a known file whatever earlier
        // tests left.
        for (String dir : new String[] {AppPaths.albumDir, AppPaths.gifDir}) {
            new File(dir).mkdirs();
            for (File f : new File(dir).listFiles()) f.delete();
        }
        apng(AppPaths.albumDir + "FD20240102_000001.png", UUID.randomUUID().toString(), 4, 2, BLUE, GREEN);
        // A random address gives every test a new account.
        new PhotoShareClient().register(UUID.randomUUID() + "@example.com", "secret1", "");
        activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // The album is ready once the login is saved and the player has loaded both frames of the
        // file.
        waitFor(() -> PhotoShareClient.isLoggedIn() && PhotoShareClient.hasSavedAccount(activity)
                && AlbumActivity.currentPlayer != null && AlbumActivity.currentPlayer.getFramesCount() == 2);
        activity.onToggleOn(activity.findViewById(R.id.Album_Btn_Share));
        // Sharing is ready when the album has picked the file to share.
        waitFor(() -> activity.shareFilePath != null);
    }

    /**
     * Types the message and presses send; both ids must name views of the album.
     */
    private void post(int message, String text, int send) {
        ((EditText) activity.findViewById(message)).setText(text);
        activity.findViewById(send).performClick();
    }

    @Test
    public void facebookSignsInAndPostsTheLinkToTheFeed() throws Exception {
        // kept is static and outlives each test, so clearing it makes index 0 this test's request.
        GraphRequest.kept.clear();
        // The LoginManager in the stubs signs in at once with the permissions asked for, so no
        // sign-in page comes before the Facebook layout.
        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_Facebook));
        waitFor(() -> activity.facebookLayout.isShown());
        ((EditText) activity.findViewById(R.id.Facebook_Edt_ImgTitle)).setText("Dance");
        post(R.id.Facebook_Edt_PostMsg, "look at this", R.id.Facebook_Btn_SendPost);
        waitFor(() -> !GraphRequest.kept.isEmpty());
        // Each entry holds token, graph path, method and a copy of the parameters, in that order.
        Object[] kept = GraphRequest.kept.get(0);
        assertEquals("me/feed", kept[1]);
        assertEquals(HttpMethod.POST, kept[2]);
        Bundle params = (Bundle) kept[3];
        assertEquals("Dance", params.getString("name"));
        assertEquals("look at this", params.getString("message"));
        // The shared link points at the local share server's /s/ path.
        assertTrue(params.getString("link").startsWith(AppPaths.serverUrl + "/s/"));
        waitFor(() -> "You message is shared on Facebook!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Hands the page's redirect to the WebView client, as the OAuth page would. */
    private String authorize(WebView view) throws Exception {
        waitFor(() -> view.isShown() && shadowOf(view).getLastLoadedUrl() != null);
        // Opened by the test itself with redirects off, so the 3xx answer's Location header can be
        // read instead of followed.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        // The assertion message is the redirect itself, so a wrong target shows in the failure.
        assertTrue(callback, callback.startsWith(OAuthWebViewClient.CALLBACK_URL + "?"));
        return callback;
    }

    @Test
    public void twitterAuthorizesPostsWithTheAnimationAndLogsOut() throws Exception {
        // refused on the page: no verifier, no token
        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_Twitter));
        // The first pass uses authorize only to wait for the page; its redirect is dropped and a
        // denied callback is fed instead.
        authorize(activity.oauthWebView);
        activity.oauthClient.onPageStarted(activity.oauthWebView, OAuthWebViewClient.CALLBACK_URL + "?denied=x", null);
        waitFor(() -> activity.infoDialog.isShowing() && !activity.oauthWebView.isShown());
        assertNull(AlbumActivity.loadTwitterAccessToken());
        activity.infoDialog.dismiss();

        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_Twitter));
        // This time the page's real redirect reaches the client.
        activity.oauthClient.onPageStarted(activity.oauthWebView, authorize(activity.oauthWebView), null);
        waitFor(() -> activity.twitterLayout.isShown());
        TextView user = activity.findViewById(R.id.Twitter_Txt_User);
        assertEquals("Fotodanz Tester", user.getText().toString());
        assertTrue(AlbumActivity.loadTwitterAccessToken() != null);
        post(R.id.Twitter_Edt_PostMsg, "dancing", R.id.Twitter_Btn_SendPost);
        waitFor(() -> !twitterServer.posts.isEmpty());
        TwitterServer.Post tweet = twitterServer.posts.get(0);
        // The tweet is the typed message, a space, then the short link the album made.
        assertEquals("dancing " + activity.shortUrl, tweet.text);
        // The attached media must be the share file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(activity.shareFilePath).toPath()), tweet.media);
        waitFor(() -> "You message is shared on Twitter!".equals(ShadowToast.getTextOfLatestToast()));

        // the saved token skips the OAuth page; a tap on the name offers the log-out
        String page = shadowOf(activity.oauthWebView).getLastLoadedUrl();
        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_Twitter));
        waitFor(() -> activity.twitterLayout.isShown() && "Fotodanz Tester".equals(user.getText().toString()));
        // An unchanged last URL shows that no OAuth page was loaded the second time.
        assertEquals(page, shadowOf(activity.oauthWebView).getLastLoadedUrl());
        user.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the log-out left queued before the token and client are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AlbumActivity.loadTwitterAccessToken());
        assertNull(activity.twitter);
        assertTrue(!activity.twitterLayout.isShown());
    }

    @Test
    public void registrationTwitterButtonSignsInAndRegisters() throws Exception {
        // The registration screen reads the device accounts, so the permission and one account are
        // set up first; that account's name is what ACCOUNTEMAIL must hold at the end.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(activity)).addAccount(new Account("tw@example.com", "com.example"));
        UserRegistrationActivity screen = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.registrationPasswordEditText)).setText("secret2");
        WebView page = screen.findViewById(R.id.registrationOAuthWebView);

        // refused on the page: the album's message, and the screen stays open
        screen.findViewById(R.id.registrationTwitterButton).performClick();
        authorize(page);
        // The registration screen's client is reached through the WebView's shadow.
        shadowOf(page).getWebViewClient().onPageStarted(page, OAuthWebViewClient.CALLBACK_URL + "?denied=x", null);
        waitFor(() -> !page.isShown() && ShadowAlertDialog.getLatestAlertDialog() != null
                && "Twitter authorization failed!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.registrationTwitterButton).performClick();
        shadowOf(page).getWebViewClient().onPageStarted(page, authorize(page), null);
        // Waits for the registration call to report status 1.
        waitFor(() -> screen.registrationApi.getStatus() == 1);
        // Advances the looper's clock 200 ms and runs what falls due, after which the screen must
        // have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The file must hold the address exactly, with nothing after it.
        assertEquals("tw@example.com", new String(Files.readAllBytes(screen.getFileStreamPath("ACCOUNTEMAIL").toPath()), "UTF-8"));
        // The registration's Twitter sign-in saves the same token the album reads.
        assertTrue(AlbumActivity.loadTwitterAccessToken() != null);
    }
}
