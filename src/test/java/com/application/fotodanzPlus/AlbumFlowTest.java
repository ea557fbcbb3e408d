/*
 * Drives AlbumActivity under Robolectric against a local share server started once for the whole
 * class, and checks paging, playback, delete, rotate, the refused edit, the GIF export and the
 * share flows. Before each test the album, thumbnail, work and audio folders are emptied and
 * refilled with two 4x2 animations of two frames each, and a fresh activity is built. The tests
 * poll AlbumActivity's static player fields with waitFor rather than reading them at once. The
 * share tests call openShareSelector first, because the share buttons work on shareFilePath, and
 * they read the started intents back one at a time with started().
 */
package com.application.fotodanzPlus;

import static com.application.common.WallpaperTest.BLUE;
import static com.application.common.WallpaperTest.GREEN;
import static com.application.common.WallpaperTest.RED;
import static com.application.common.WallpaperTest.WHITE;
import static com.application.common.WallpaperTest.apng;
import static com.application.common.WallpaperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.application.common.AppPaths;
import com.application.common.PhotoShareClient;
import com.application.common.WallpaperTest;
import com.application.widgets.AnimationPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.ShareServer;

/** The album: pages that play, delete, rotate, the GIF shares, the copy to the gallery and the link shares. */
@RunWith(RobolectricTestRunner.class)
public class AlbumFlowTest {
    /**
     * Started on port 0, so the system picks a free port; openAlbum copies that port into
     * AppPaths.serverUrl before each test.
     */
    private static HttpServer server;
    /**
     * Folder the share server stores uploads in; the link-share test compares guid-new.gif found
     * here with the local GIF's length.
     */
    private static File serverDir;
    private AlbumActivity activity;
    private ShadowActivity shadow;
    /**
     * Written by openAlbum: newest (guid-new, BLUE then GREEN) is page 0 and older (guid-old, RED
     * then GREEN) is page 1.
     */
    private File newest, older;

    @BeforeClass
    public static void startServer() throws Exception {
        serverDir = Files.createTempDirectory("share").toFile();
        server = ShareServer.start(0, serverDir);
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 closes the server at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    @Before
    public void openAlbum() throws Exception {
        // Set before the activity is built, so uploads and link texts use this run's port.
        AppPaths.serverUrl = "http://localhost:" + server.getAddress().getPort();
        // Emptied for every test, so files a previous test left behind, such as a third animation
        // or its .wav sounds, can't change the page count or play a sound.
        for (String dir : new String[] {AppPaths.albumDir, AppPaths.thumbnailDir, AppPaths.workDir, AppPaths.audioDir}) {
            new File(dir).mkdirs();
            for (File f : new File(dir).listFiles()) f.delete();
        }
        // Both are 4 wide and 2 high with two frames; their names sort so that newest comes first
        // in animationFiles.
        older = apng(AppPaths.albumDir + "FD20240101_000001.png", "guid-old", 4, 2, RED, GREEN);
        newest = apng(AppPaths.albumDir + "FD20240102_000001.png", "guid-new", 4, 2, BLUE, GREEN);
        // setup() takes the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        shadow = shadowOf(activity);
        // Returns only once the first page's player has loaded both frames, so each test starts
        // from a page that is shown and can play.
        waitFor(() -> AlbumActivity.currentPlayer != null && AlbumActivity.currentPlayer.getFramesCount() == 2);
    }

    /** Draws the player until each colour has shown as its frame. */
    private static void assertPlays(AnimationPlayer player, Integer... colors) throws Exception {
        // canvas.seen gathers the colours drawn so far; drawing again on every poll lets the
        // player move on to its next frame, until all the given colours are in the set.
        WallpaperTest.FrameCanvas canvas = new WallpaperTest.FrameCanvas();
        waitFor(() -> {
            player.draw(canvas);
            return canvas.seen.containsAll(Arrays.asList(colors));
        });
    }

    /**
     * Presses the positive button of the latest dialog, then idles the main looper so the work
     * posted by the confirm runs before the asserts.
     */
    private void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the share panel the way its toggle does; shareFilePath turns non-null only once the
     * GIF path is set, and visibility 0 is View.VISIBLE.
     */
    private void openShareSelector() throws Exception {
        activity.onToggleOn(activity.findViewById(R.id.Album_Btn_Share));
        waitFor(() -> activity.shareFilePath != null);
        assertEquals(0, activity.shareSelectorLayout.getVisibility());
    }

    /**
     * Waits until the activity has started another one, then pops that intent, so consecutive
     * calls return the started intents in order.
     */
    private Intent started() throws Exception {
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /**
     * Reads the first four bytes as Latin-1, so each byte maps to one char; a GIF file begins with
     * GIF8.
     */
    private static String gifHeader(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), 0, 4, "ISO-8859-1");
    }

    @Test
    public void pagesShowTheirAnimationsAndPlay() throws Exception {
        // Two files give two pages, and animationId is the guid of the page on screen.
        assertEquals(2, activity.pagerAdapter.getCount());
        assertEquals(Arrays.asList(newest.getName(), older.getName()), AlbumActivity.animationFiles);
        assertEquals("guid-new", activity.animationId);
        // The thumbnail for the shown page is written as its file name plus .jpg.
        assertTrue(new File(AppPaths.thumbnailDir + newest.getName() + ".jpg").exists());
        assertPlays(AlbumActivity.currentPlayer, BLUE, GREEN);

        // Clicking item 1 of the thumbnail strip moves to the older page; the player is swapped
        // only after that page has loaded, so the test waits for its guid.
        activity.onItemClick(null, null, 1, 1);
        waitFor(() -> "guid-old".equals(AlbumActivity.currentPlayer.getGuid()));
        // The current player is the instance cached for page 1 in playerMap.
        assertSame(AlbumActivity.playerMap.get(1), AlbumActivity.currentPlayer);
        assertPlays(AlbumActivity.currentPlayer, RED, GREEN);
    }

    @Test
    public void deleteConfirmedRemovesTheFilesAndShowsTheNext() throws Exception {
        // Created here so the delete is seen to remove a thumbnail whether or not the activity had
        // already written one.
        File thumbnail = new File(AppPaths.thumbnailDir + newest.getName() + ".jpg");
        thumbnail.createNewFile();
        // Delete asks first, and only the positive button removes the files.
        activity.onBtnClick(activity.findViewById(R.id.Album_DeleteButton));
        clickYes();
        assertFalse(newest.exists());
        assertFalse(thumbnail.exists());
        assertTrue(older.exists());
        // The remaining animation becomes the only entry, and its player loads in turn.
        assertEquals(Arrays.asList(older.getName()), AlbumActivity.animationFiles);
        waitFor(() -> "guid-old".equals(AlbumActivity.currentPlayer.getGuid()));
    }

    @Test
    public void rotateRewritesTheAnimationTurnedLeft() throws Exception {
        // Turning left swaps the 4x2 size to 2x4 while the guid stays the same.
        activity.onBtnClick(activity.findViewById(R.id.Album_Btn_Rotate90Left));
        waitFor(() -> AlbumActivity.currentPlayer.getFrameWidth() == 2);
        assertEquals(4, AlbumActivity.currentPlayer.getFrameHeight());
        assertEquals("guid-new", AlbumActivity.currentPlayer.getGuid());
        // the top-right pixel is now the top-left one
        assertEquals(WHITE, AlbumActivity.currentPlayer.getBaseBitmap().getPixel(0, 0));
        assertPlays(AlbumActivity.currentPlayer, WHITE, GREEN);
    }

    @Test
    public void editOfALandscapeAnimationIsRefusedWithAToast() throws Exception {
        // The 4x2 animations are wider than tall, so Edit shows only a toast: the album neither
        // finishes nor starts another screen.
        activity.onBtnClick(activity.findViewById(R.id.Album_Btn_Edit));
        assertEquals("Landscape orientation\nNOT supported !", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void gifIsMadeAndSharedToTheChosenApp() throws Exception {
        // Registers a single app that takes ACTION_SEND of image/gif, so the app list the activity
        // builds has one row, at position 0.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.packageName = target.activityInfo.applicationInfo.packageName = "com.example.gifs";
        target.activityInfo.name = "com.example.gifs.Share";
        target.nonLocalizedLabel = "Gifs";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/gif"), target);

        openShareSelector();
        // The GIF goes to gifDir under the animation's name, with .png turned into .gif.
        assertEquals(AppPaths.gifDir + "FD20240102_000001.gif", activity.shareFilePath);
        assertEquals("GIF8", gifHeader(activity.shareFilePath));
        activity.findViewById(R.id.Generic_Btn_ImageShare).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // Passing the adapter's own row view runs the list's item click the way a tap on that row
        // would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent sent = started();
        assertEquals("com.example.gifs", sent.getComponent().getPackageName());
        // The stream Uri points at the GIF that was just written.
        assertEquals(activity.shareFilePath, ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void copyToGalleryWritesTheGifAndTellsTheScanner() throws Exception {
        // Copy to gallery also asks for confirmation before it writes anything.
        activity.onBtnClick(activity.findViewById(R.id.Album_Btn_CopyToGallery));
        clickYes();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FD20240102_000001.gif");
        // Waits for the first broadcast before reading the copy, then checks that it is the
        // media-scanner request for the copy's file Uri.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertEquals("GIF8", gifHeader(copy.getPath()));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
    }

    @Test
    public void emailAndTellAFriendCarryTheirFileAndText() throws Exception {
        openShareSelector();
        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_Email));
        // Email is sent through a chooser, so the mail intent itself is the EXTRA_INTENT of the
        // started one.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.shareFilePath, ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The mail body carries the store link along with the GIF.
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(activity.playStoreUrl));

        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_TellAbout));
        Intent tell = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // Tell a friend sends text only, typed as a list of emails.
        assertEquals("vnd.android.cursor.dir/email", tell.getType());
        assertTrue(tell.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("give fotodanz a try"));
    }

    private Intent send(int message, int button, String text) throws Exception {
        // Waits until the message box is shown, types the text and presses send, then returns the
        // next started intent, so each call uses up one intent.
        waitFor(() -> activity.findViewById(message).isShown());
        ((EditText) activity.findViewById(message)).setText(text);
        activity.findViewById(button).performClick();
        return started();
    }

    @Test
    public void linkSharesLogInUploadThenSendTheLink() throws Exception {
        openShareSelector();
        // WhatsApp without an account: the login screen, whose success resumes the share
        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_Whatsapp));
        Intent login = shadow.getNextStartedActivity();
        // The request code comes back as an int extra; receiveResult hands the result to the
        // activity for this same started intent.
        assertEquals(13, login.getIntExtra("RequestCode", 0));
        // Registers on the local share server; the test then waits until both the login and the
        // saved account hold, so the resumed share finds an account.
        new PhotoShareClient().register("me@example.com", "secret1", "");
        waitFor(() -> PhotoShareClient.isLoggedIn() && PhotoShareClient.hasSavedAccount(activity));
        shadow.receiveResult(login, Activity.RESULT_OK, new Intent());
        // not on the server yet: uploaded, then its short link sent
        Intent whatsapp = send(R.id.Whatsapp_Edt_Msg, R.id.Whatsapp_Btn_SendPost, "look");
        assertEquals("com.whatsapp", whatsapp.getPackage());
        String text = whatsapp.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("look\n" + AppPaths.serverUrl + "/s/"));
        // The server stored the upload under the animation's guid, with the same length as the
        // local GIF.
        assertEquals(new File(activity.shareFilePath).length(), new File(serverDir, "guid-new.gif").length());

        // SMS and the generic link share send this page named by the guid, while WhatsApp and
        // Google+ send a short /s/ link.
        String page = AppPaths.serverUrl + "/danz/guid-new.html";
        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_Sms));
        // The SMS text is the typed message, a space and the page link, held in sms_body.
        assertEquals("hi " + page, send(R.id.Sms_Edt_Msg, R.id.Sms_Btn_Send, "hi").getStringExtra("sms_body"));

        activity.findViewById(R.id.Generic_Btn_LinkShare).performClick();
        // The generic link share goes through a chooser, so its subject and text sit on the
        // wrapped intent.
        Intent link = send(R.id.Generic_Edt_Msg, R.id.Generic_Btn_LinkShareSend, "see").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check my fotodanz! " + page, link.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).startsWith("see\n" + page));

        activity.onBtnClick(activity.findViewById(R.id.Share_Btn_GooglePlus));
        Intent plus = send(R.id.GooglePlus_Edt_Msg, R.id.GooglePlus_Btn_SendPost, "plus");
        assertEquals("com.google.android.apps.plus", plus.getPackage());
        assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).startsWith("plus " + AppPaths.serverUrl + "/s/"));
    }

    /** Reopens the album with a third, oldest animation; the newest and the oldest have a sound. */
    private File openAlbumOfThree() throws Exception {
        // Every media source reports 60000 ms, so a page's sound is still playing when sound()
        // looks at it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Its name sorts after the other two, so it becomes page 2.
        File oldest = apng(AppPaths.albumDir + "FD20231231_000001.png", "guid-oldest", 4, 2, WHITE, RED);
        // A sound belongs to the animation of the same name with .wav, so page 1 (older) has none.
        new File(AppPaths.audioDir, "FD20240102_000001.wav").createNewFile();
        new File(AppPaths.audioDir, "FD20231231_000001.wav").createNewFile();
        // A new activity is built so that it reads the third animation and the sounds.
        activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        waitFor(() -> AlbumActivity.currentPlayer != null && AlbumActivity.currentPlayer.getFramesCount() == 2);
        return oldest;
    }

    /** Drags the pager one page to the left with the finger, as a user swipes. */
    private void swipeToNextPage() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        long t = SystemClock.uptimeMillis();
        // The finger runs from 90% to 10% of the width in eight steps of 10%, 10 ms apart and 90
        // ms in all, which the pager takes as a drag to the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // The pager's settling animation only moves as the clock moves, so it needs runFrames.
        runFrames();
    }

    /**
     * Runs the screen frame by frame for 3 s: the pager settles, and the thumbnail strip's fling,
     * which posts itself again at once, runs out only as the clock moves on.
     */
    private void runFrames() {
        // 200 passes of 16 ms make 3.2 s. Each pass runs only the tasks due by the new time, at
        // most 100 of them, so a task that posts itself again at once can't keep one pass going
        // for ever.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int j = 0; j < 100 && !looper.isIdle() && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); j++)
                looper.runOneTask();
            // Called by hand on each pass so the pager's scroll follows the advanced clock.
            activity.findViewById(R.id.pager).computeScroll();
        }
    }

    private DataSource sound() {
        // Null when nothing is playing, so a page without a sound compares equal to null.
        return activity.audioPlaying.get() ? shadowOf(activity.audioPlayer).getDataSource() : null;
    }

    @Test
    public void aSwipePlaysTheSoundOfItsPageOrNone() throws Exception {
        openAlbumOfThree();
        assertEquals(DataSource.toDataSource("file://" + AppPaths.audioDir + "FD20240102_000001.wav"), sound());
        swipeToNextPage();
        waitFor(() -> AlbumActivity.currentIndex == 1 && "guid-old".equals(AlbumActivity.currentPlayer.getGuid()));
        // Page 1 has no .wav, so nothing plays there.
        assertEquals(null, sound());
        swipeToNextPage();
        waitFor(() -> "guid-oldest".equals(AlbumActivity.currentPlayer.getGuid()));
        assertEquals(DataSource.toDataSource("file://" + AppPaths.audioDir + "FD20231231_000001.wav"), sound());
    }

    @Test
    public void deletingTheLastPageShowsTheOneNowLast() throws Exception {
        File oldest = openAlbumOfThree();
        // Clicking item 2 and running the frames moves both the pager and the strip to the last
        // page.
        activity.onItemClick(null, null, 2, 2);
        runFrames();
        waitFor(() -> "guid-oldest".equals(AlbumActivity.currentPlayer.getGuid()));
        activity.onBtnClick(activity.findViewById(R.id.Album_DeleteButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFrames();
        assertFalse(oldest.exists());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // With page 2 gone, the pager stays in range on page 1, the page that is now last.
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> "guid-old".equals(AlbumActivity.currentPlayer.getGuid()));
        assertSame(AlbumActivity.playerMap.get(1), AlbumActivity.currentPlayer);
        // isShown is true only if the player and every parent above it are visible.
        assertTrue(AlbumActivity.currentPlayer.isShown());
        assertPlays(AlbumActivity.currentPlayer, RED, GREEN);
    }

    @Test
    public void aPressThatAParentTakesOverLeavesTheButtonUp() throws Exception {
        View delete = activity.findViewById(R.id.Album_DeleteButton);
        Bitmap[] shown = new Bitmap[1];
        // Records only the last bitmap drawn, which tells which image the button shows.
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                shown[0] = bitmap;
            }
        };
        delete.draw(canvas);
        Bitmap up = shown[0];
        // A press switches the button to another image.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        delete.draw(canvas);
        assertNotSame(up, shown[0]);
        // CANCEL is what a view gets when a parent takes the gesture over; the button must go back
        // to the very same up bitmap.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 5, 40, 0));
        delete.draw(canvas);
        assertSame(up, shown[0]);
    }
}
