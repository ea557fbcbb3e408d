/*
 * Shows the album's saved animations in a swipeable pager with a thumbnail strip, plays each one's
 * optional sound file, and offers deleting, rotating, editing, wallpaper, gallery copy and
 * sharing. Swipes and thumbnail taps both end in selectAnimation, which moves the static
 * currentIndex and currentPlayer that the pager, the strip and every action handler read. Sharing
 * is a chain of callbacks: a button sets pendingShareType, a login screen or a stored-account
 * login may come first, then PhotoShareClient answers through onStatus with photo info and a link,
 * and shareByType or the onStatus dispatch opens the matching panel or sends the intent. The
 * overlay panels all start hidden and onBackPressed closes them in a fixed order. onDestroy
 * releases button bitmaps, players, the sound player and the static lists.
 */
package com.application.fotodanzPlus;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.application.common.AlbumPageTransformer;
import com.application.common.AppPaths;
import com.application.common.HelpDialog;
import com.application.common.ImageUtils;
import com.application.common.PhotoShareClient;
import com.application.common.PlayerWallpaperService;
import com.application.listener.ActionListener;
import com.application.listener.ButtonClickListener;
import com.application.listener.HelpDialogListener;
import com.application.listener.StatusListener;
import com.application.listener.ToggleListener;
import com.application.widgets.AnimationGallery;
import com.application.widgets.AnimationPlayer;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

/**
 * The activity is its own listener for every interface below, so button presses, toggles, page
 * changes, touches, thumbnail taps and share-client callbacks all arrive in the handler methods of
 * this class, each switching on a view id or a status code.
 */
public class AlbumActivity
  extends FragmentActivity
  implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ButtonClickListener, ActionListener, ToggleListener, StatusListener
{
  /**
   * Permission list passed to the Facebook login manager and checked against the current token in
   * shareOnFacebook before a post is attempted.
   */
  static final String[] publishPermissions = { "publish_actions" };
  /**
   * Position of the selected animation in animationFiles. It is static, so deleteCurrentAnimation
   * and the helper classes read and move it without an instance.
   */
  static int currentIndex;
  private static ViewPager viewPager = null;
  /**
   * Set in onCreate; onPageScrollStateChanged reaches selectAnimation through it.
   */
  private static AlbumActivity instance = null;
  private Comparator<String> nameComparator = new ReverseStringComparator(this);
  /**
   * True only when the album directory listing held at least one file. onCreate builds the
   * gallery, share client, progress dialog and info dialog only in that case, so those fields stay
   * null for an empty album.
   */
  private boolean hasAnimations;
  private int animationCount;
  AnimationGallery gallery;
  ThumbnailAdapter galleryAdapter;
  /**
   * Forces the next selectAnimation call to run even when the index is unchanged; it is set on
   * create, after a delete and when the audio screen returns.
   */
  boolean selectionChanged;
  private SwitchButton shareButton;
  private PushButton deleteButton;
  private PushButton captureButton;
  private PushButton rotateButton;
  private PushButton latestImageButton;
  private PushButton ourImageButton;
  private PushButton audioButton;
  private PushButton wallpaperButton;
  private PushButton editButton;
  private PushButton copyToGalleryButton;
  private View moreFeaturesLayout;
  private PushButton genericShareButton;
  private PushButton googlePlusButton;
  private PushButton addRecipientsButton;
  private PushButton smsButton;
  private PushButton emailButton;
  SwitchButton moreButton;
  private PushButton twitterButton;
  private PushButton facebookButton;
  private PushButton whatsappButton;
  private PushButton tellButton;
  View shareSelectorLayout;
  private View chooserLayout;
  private View whatsappLayout;
  private View smsLayout;
  View facebookLayout;
  View twitterLayout;
  View googlePlusLayout;
  private View linkShareLayout;
  /**
   * Copied from the SMS recipients box when the SMS send button is pressed.
   */
  private String smsRecipients;
  WebView oauthWebView;
  private String redirectUrl;
  /**
   * Vertical position for toasts, computed in onAction from the animation panel and player tops
   * plus 20 dp so toasts appear over the animation.
   */
  int toastYOffset;
  AlertDialog infoDialog;
  Context appContext;
  PhotoShareClient shareManager;
  ProgressDialog progressDialog;
  /**
   * Attached to the SMS message box in showSmsPanel and removed again when the SMS or Twitter
   * panel is hidden.
   */
  final TextWatcher smsCharCounter = new CharCounterTextWatcher(this);
  /**
   * Passed to a LengthFilter on the SMS message box and shown as the starting characters-left
   * count when the SMS panel opens.
   */
  int smsMaxLength = 91;
  TextView charsLeftText;
  EditText smsMessageEdit;
  /**
   * True from a successful start in playAudio until the sound is stopped in onPause, playAudio or
   * the audio button; onResume checks it so playback is not started twice.
   */
  AtomicBoolean audioPlaying;
  MediaPlayer audioPlayer;
  int densityPixels;
  /**
   * Set when the server supplied a caption (status 18) or when status 14 arrives, cleared by
   * status 19. While set, the share panels show shareTitle read-only instead of an empty editable
   * title.
   */
  AtomicBoolean titleLocked;
  private boolean showHelp = false;
  /**
   * Both help flags come from the ShowHelp extra: helpPending is handed to the audio screen once,
   * genericHelpPending shows the generic share help once.
   */
  private boolean helpPending = false;
  boolean genericHelpPending = false;
  /**
   * Page index to animation player; the scroll handler looks up the player of the page being
   * reached here.
   */
  static HashMap<Integer, AnimationPlayer> playerMap = null;
  /**
   * Gallery position to thumbnail view, used to recolour an item that is scrolled out of sight and
   * to aim the strip after a swipe.
   */
  static HashMap<Integer, ImageView> thumbnailMap = null;
  /**
   * Copied from the current player when the share toggle opens.
   */
  int decoderType = 0;
  String playStoreUrl = null;
  AccessToken accessToken = null;
  /**
   * Computed once, on the first image share, from the selected file name.
   */
  String scaledGifPath = null;
  /**
   * Index whose photo info was last fetched from the server; -1 until the first fetch, so the
   * first share always asks for it.
   */
  private int sharedIndex;
  /**
   * Server id of the current animation, taken from the player's guid when the share toggle opens
   * and used to fetch photo info, the photo URL and the share link.
   */
  String animationId;
  Twitter twitter;
  /**
   * File attached to email and upload shares: the album file itself when it is a gif, otherwise
   * its gif conversion in the gif directory.
   */
  String shareFilePath;
  Intent shareIntent = null;
  /**
   * shareUrl is the page link built by buildShareUrl; shortUrl is the link returned by the server
   * in status 14 or 16.
   */
  String shareUrl;
  String shortUrl;
  String shareTitle;
  String shareMessage;
  AlbumPagerAdapter pagerAdapter = null;
  /**
   * Page whose animation load was last started during the current swipe, so the same page is not
   * loaded twice; reset to -1 when the pager goes idle.
   */
  private int lastPendingPage = -1;
  /**
   * Share route chosen by the last share button: 1 toggle, 2 email, 3 SMS, 4 Facebook, 5 Twitter,
   * 6 Google+, 7 generic chooser, 8 image share, 9 link share, 10 WhatsApp. shareByType and
   * onStatus both switch on it.
   */
  private int pendingShareType;
  /**
   * Last pager scroll state, reset to -1 when the pager becomes idle.
   */
  private int scrollState = -1;
  private HelpDialogListener helpListener = new AlbumShareListener(this);
  WebViewClient oauthClient = new OAuthWebViewClient(this);
  /**
   * Last horizontal touch position on the pager; onTouch compares each move with it.
   */
  private int touchStartX = 0;
  /**
   * Direction of the latest finger movement on the pager, used to pick which neighbouring page to
   * preload.
   */
  private int swipeDirection = PageScrollDirection.NONE;
  /**
   * Set by the idle scroll handler before it selects the page itself, so a following thumbnail
   * selection does not move the pager again.
   */
  private boolean ignoreNextSelection = false;
  static ArrayList<String> animationFiles;
  static AnimationPlayer currentPlayer;
  /**
   * Created in shareOnFacebook and fed every activity result, so the Facebook login result reaches
   * FacebookLoginListener.
   */
  private com.facebook.CallbackManager facebookCallbackManager;
  /**
   * Attached only to a MediaPlayer built by MediaPlayer.create in playAudio.
   */
  MediaPlayer.OnCompletionListener completionListener = new AudioCompletionListener(this);
  
  /**
   * Static route for helper tasks to show the code 9 message; it passes through the same
   * request-type check in showShareError as other errors.
   */
  static void showImageTooLargeError(AlbumActivity activity)
  {
    activity.showShareError(9);
  }
  
  // Removes the selected animation together with its thumbnail, audio and server copy.
  static void deleteCurrentAnimation(AlbumActivity activity)
  {
    // i is the list size before removal; j below becomes the size after it.
    int i = animationFiles.size();
    if (i > 0)
    {
      activity.selectionChanged = true;
      String guid = null;
      // The server copy is deleted only when the current player has a guid; local files go either
      // way.
      if (currentPlayer != null) {
        guid = currentPlayer.getGuid();
      }
      if (guid != null) {
        activity.shareManager.deletePhoto(guid);
      }
      String fileName = animationFiles.get(currentIndex);
      // The thumbnail is the full file name plus .jpg, so clip.gif has the thumbnail clip.gif.jpg.
      File thumbnailFile = new File(AppPaths.thumbnailDir + animationFiles.get(currentIndex) + ".jpg");
      if (thumbnailFile.exists()) {
        thumbnailFile.delete();
      }
      // thumbnailMap is keyed by position, and removing one file shifts every later file down by
      // one, so each cached thumbnail from the deleted position on would show the wrong file.
      // Those keys are dropped before the adapters are told the data changed.
      synchronized (thumbnailMap)
      {
        ArrayList localArrayList = new ArrayList();
        for (Map.Entry<Integer, ImageView> localEntry : thumbnailMap.entrySet())
        {
          int k = localEntry.getKey();
          if (k >= currentIndex) {
            localArrayList.add(Integer.valueOf(k));
          }
        }
        thumbnailMap.keySet().removeAll(localArrayList);
      }
      // The list shrinks before both adapter notifications so the strip and the pager see the new
      // count.
      animationFiles.remove(currentIndex);
      int j = i - 1;
      activity.galleryAdapter.notifyDataSetChanged();
      activity.pagerAdapter.notifyDataSetChanged();
      if (j > 0)
      {
        // Deleting the last entry moves the selection back one: with 3 files and currentIndex 2, j
        // is 2 and 2 > 1, so currentIndex becomes 1. Deleting index 0 of 3 keeps index 0, which
        // now holds the next file.
        if (currentIndex > j - 1)
        {
          j--;
          currentIndex = j;
        }
        currentPlayer.stop();
        currentPlayer.recycle();
        // The player at the new index is taken from playerMap and reloaded by selectAnimation,
        // which runs because selectionChanged was set above.
        currentPlayer = playerMap.get(currentIndex);
        activity.gallery.setSelection(currentIndex, true);
        activity.selectAnimation(currentIndex, true);
      }
      else
      {
        // When the album is now empty the player's base bitmap is cleared as well, and every album
        // action is greyed out.
        if (currentPlayer != null)
        {
          currentPlayer.stop();
          currentPlayer.recycle();
          currentPlayer.clearBaseBitmap();
        }
        activity.setEditButtonsEnabled(false);
      }
      // fileName was read before the list removal, so it still names the deleted file.
      File albumFile = new File(AppPaths.albumDir, fileName);
      if (albumFile.exists()) {
        albumFile.delete();
      }
      // The sound shares the name up to the first dot, so clip.gif uses clip.wav and a.b.gif uses
      // a.wav.
      String soundName = fileName.split("\\.")[0] + ".wav";
      File soundFile = new File(AppPaths.audioDir, soundName);
      if (soundFile.exists()) {
        soundFile.delete();
      }
    }
  }
  
  static void saveTwitterAccessToken(AccessToken token)
  {
    // Token and secret are stored under two keys in the default preferences; commit writes
    // synchronously, so loadTwitterAccessToken sees them at once.
    SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(fotodanzApplication.getContext()).edit();
    localEditor.putString("twitter_oauth_token", token.getToken());
    localEditor.putString("twitter_oauth_token_secret", token.getTokenSecret());
    localEditor.commit();
  }
  
  static boolean isWallpaperServiceRunning(AlbumActivity activity)
  {
    // Integer.MAX_VALUE lifts the limit on how many running services are returned; each is matched
    // by class name against the wallpaper service.
    for (ActivityManager.RunningServiceInfo localRunningServiceInfo : ((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
    {
      if (PlayerWallpaperService.class.getName().equals(localRunningServiceInfo.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
  
  static void clearTwitterAccessToken()
  {
    // Both keys are removed together, so loadTwitterAccessToken returns null afterwards.
    SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(fotodanzApplication.getContext()).edit();
    localEditor.remove("twitter_oauth_token");
    localEditor.remove("twitter_oauth_token_secret");
    localEditor.commit();
  }
  
  // Forgets the saved Twitter token and the signed-in session, and closes the Twitter panel.
  void doTwitterLogOut()
  {
    clearTwitterAccessToken();
    this.accessToken = null;
    this.twitter = null;
    hideTwitterPanel();
  }
  
  // Opens a share panel with an empty message; a caption from the server locks the title
  // (read-only, gray italic), as on the Twitter panel.
  void openSharePanel(int titleId, int messageId, View panel)
  {
    EditText title = (EditText) findViewById(titleId);
    boolean locked = this.titleLocked.get();
    title.setText(locked ? this.shareTitle : "");
    title.setTypeface(null, locked ? Typeface.ITALIC : Typeface.NORMAL);
    title.setTextColor(locked ? Color.GRAY : Color.BLACK);
    // Removing the key listener and focus makes the box read-only while its text stays visible;
    // the unlocked branch puts the default key listener back.
    title.setKeyListener(locked ? null : TextKeyListener.getInstance());
    title.setFocusable(!locked);
    title.setFocusableInTouchMode(!locked);
    title.setClickable(!locked);
    ((EditText) findViewById(messageId)).setText("");
    panel.setVisibility(View.VISIBLE);
  }

  static WebView clearOAuthWebView(AlbumActivity activity)
  {
    // Drops this activity's reference to the sign-in WebView; the value returned is always null.
    activity.oauthWebView = null;
    return null;
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Every dialog id gets this delete confirmation; onBtnClick asks for it with id 0. Yes runs
    // DeleteAnimationClickListener, No dismisses through DismissDialogClickListener.
    AlertDialog localAlertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("Are you sure you want to delete this photo?").setPositiveButton(com.application.fotodanzPlus.R.string.alert_dialog_yes, new DeleteAnimationClickListener(this)).setNegativeButton(com.application.fotodanzPlus.R.string.alert_dialog_no, new DismissDialogClickListener(this)).create();
    return localAlertDialog;
  }
  
  @Override
  @SuppressLint({"SetJavaScriptEnabled"})
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(com.application.fotodanzPlus.R.layout.album);
    // Kept static so the page-scroll handler and helper classes can reach the running activity.
    instance = this;
    // Built from this package's name and appended to the generic share texts.
    this.playStoreUrl = ("http://play.google.com/store/apps/details?id=" + getPackageName());
    this.moreButton = ((SwitchButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_More));
    this.moreButton.loadOnOffBitmaps(com.application.fotodanzPlus.R.drawable.more_btn_up, com.application.fotodanzPlus.R.drawable.more_btn_dn);
    this.moreButton.setStateListener(this);
    this.shareButton = ((SwitchButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_Share));
    this.shareButton.loadBitmaps(com.application.fotodanzPlus.R.drawable.share_btn_up, com.application.fotodanzPlus.R.drawable.share_btn_dn, com.application.fotodanzPlus.R.drawable.share_btn_gray);
    this.shareButton.setStateListener(this);
    this.captureButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_CaptureButton));
    this.captureButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.camera_btn_up, com.application.fotodanzPlus.R.drawable.camera_btn_dn);
    this.captureButton.setClickListener(this);
    this.deleteButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_DeleteButton));
    this.deleteButton.loadBitmaps(com.application.fotodanzPlus.R.drawable.delete_btn_up, com.application.fotodanzPlus.R.drawable.delete_btn_dn, com.application.fotodanzPlus.R.drawable.delete_btn_gray);
    this.deleteButton.setClickListener(this);
    this.rotateButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_Rotate90Left));
    this.rotateButton.loadBitmaps(com.application.fotodanzPlus.R.drawable.rotate_btn_up, com.application.fotodanzPlus.R.drawable.rotate_btn_dn, com.application.fotodanzPlus.R.drawable.rotate_btn_gray);
    this.rotateButton.setClickListener(this);
    this.latestImageButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_LatestImage));
    this.latestImageButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.latest_fotodanz_btn_up, com.application.fotodanzPlus.R.drawable.latest_fotodanz_btn_dn);
    this.latestImageButton.setClickListener(this);
    // The audio button keeps its layout space while
    // hidden.
    this.latestImageButton.setVisibility(View.GONE);
    this.ourImageButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_OurImage));
    this.ourImageButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.our_fotodanz_btn_up, com.application.fotodanzPlus.R.drawable.our_fotodanz_btn_dn);
    this.ourImageButton.setClickListener(this);
    this.copyToGalleryButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_CopyToGallery));
    this.copyToGalleryButton.loadBitmaps(com.application.fotodanzPlus.R.drawable.copy_btn_up, com.application.fotodanzPlus.R.drawable.copy_btn_dn, com.application.fotodanzPlus.R.drawable.copy_btn_gray);
    this.copyToGalleryButton.setClickListener(this);
    this.audioButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_Audio));
    this.audioButton.loadBitmaps(com.application.fotodanzPlus.R.drawable.audio_btn_up, com.application.fotodanzPlus.R.drawable.audio_btn_dn, com.application.fotodanzPlus.R.drawable.audio_btn_gray);
    this.audioButton.setClickListener(this);
    // The audio button starts invisible, so it takes no taps until made visible elsewhere.
    this.audioButton.setVisibility(View.INVISIBLE);
    this.wallpaperButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_Wallpaper_Set));
    this.wallpaperButton.loadBitmaps(com.application.fotodanzPlus.R.drawable.wallpaper_btn_up, com.application.fotodanzPlus.R.drawable.wallpaper_btn_dn, com.application.fotodanzPlus.R.drawable.wallpaper_btn_gray);
    this.wallpaperButton.setClickListener(this);
    this.editButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Album_Btn_Edit));
    this.editButton.loadBitmaps(com.application.fotodanzPlus.R.drawable.edit_btn_up, com.application.fotodanzPlus.R.drawable.edit_btn_dn, com.application.fotodanzPlus.R.drawable.edit_btn_gray);
    this.editButton.setClickListener(this);
    this.audioPlayer = null;
    this.audioPlaying = new AtomicBoolean(false);
    this.moreFeaturesLayout = findViewById(com.application.fotodanzPlus.R.id.MoreFeatures_Layout_Main);
    // Every panel starts GONE. onBackPressed checks which of them is VISIBLE.
    this.moreFeaturesLayout.setVisibility(View.GONE);
    this.shareSelectorLayout = findViewById(com.application.fotodanzPlus.R.id.Share_Layout_SelectorMain);
    this.shareSelectorLayout.setVisibility(View.GONE);
    this.chooserLayout = findViewById(com.application.fotodanzPlus.R.id.Generic_Layout_ChooserMain);
    this.chooserLayout.setVisibility(View.GONE);
    this.linkShareLayout = findViewById(com.application.fotodanzPlus.R.id.Generic_ScrollView_LinkShare);
    this.linkShareLayout.setVisibility(View.GONE);
    this.whatsappLayout = findViewById(com.application.fotodanzPlus.R.id.Whatsapp_Layout_Main);
    this.whatsappLayout.setVisibility(View.GONE);
    this.smsLayout = findViewById(com.application.fotodanzPlus.R.id.Sms_Layout_Main);
    this.smsLayout.setVisibility(View.GONE);
    this.facebookLayout = findViewById(com.application.fotodanzPlus.R.id.Facebook_Layout_Main);
    this.facebookLayout.setVisibility(View.GONE);
    this.googlePlusLayout = findViewById(com.application.fotodanzPlus.R.id.GooglePlus_Layout_Main);
    this.googlePlusLayout.setVisibility(View.GONE);
    this.twitterLayout = findViewById(com.application.fotodanzPlus.R.id.Twitter_Layout_Main);
    this.twitterLayout.setVisibility(View.GONE);
    this.oauthWebView = ((WebView)findViewById(com.application.fotodanzPlus.R.id.Twitter_WebView_OAuth));
    this.oauthWebView.setVisibility(View.GONE);
    // JavaScript is enabled for the sign-in pages shown in this view; caching is switched off and
    // the cache cleared so pages from an earlier session are not reused.
    this.oauthWebView.getSettings().setJavaScriptEnabled(true);
    this.oauthWebView.setWebViewClient(this.oauthClient);
    this.oauthWebView.getSettings().setAppCacheEnabled(false);
    this.oauthWebView.clearCache(true);
    this.oauthWebView.requestFocus(View.FOCUS_DOWN);
    // FocusOnTouchListener is attached so touches on the sign-in page reach its input fields.
    this.oauthWebView.setOnTouchListener(new FocusOnTouchListener(this));
    this.emailButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Share_Btn_Email));
    this.emailButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.email_btn_up, com.application.fotodanzPlus.R.drawable.email_btn_dn);
    this.emailButton.setClickListener(this);
    this.smsButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Share_Btn_Sms));
    this.smsButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.sms_btn_up, com.application.fotodanzPlus.R.drawable.sms_btn_dn);
    this.smsButton.setClickListener(this);
    this.facebookButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Share_Btn_Facebook));
    this.facebookButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.facebook_btn_up, com.application.fotodanzPlus.R.drawable.facebook_btn_dn);
    this.facebookButton.setClickListener(this);
    this.whatsappButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Share_Btn_Whatsapp));
    this.whatsappButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.whatsapp_btn_up, com.application.fotodanzPlus.R.drawable.whatsapp_btn_dn);
    this.whatsappButton.setClickListener(this);
    this.twitterButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Share_Btn_Twitter));
    this.twitterButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.twitter_btn_up, com.application.fotodanzPlus.R.drawable.twitter_btn_dn);
    this.twitterButton.setClickListener(this);
    this.googlePlusButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Share_Btn_GooglePlus));
    this.googlePlusButton.loadBitmaps(com.application.fotodanzPlus.R.drawable.google_btn_up, com.application.fotodanzPlus.R.drawable.google_btn_dn, com.application.fotodanzPlus.R.drawable.google_btn_gray);
    this.googlePlusButton.setClickListener(this);
    this.googlePlusButton.setEnabled(true);
    this.genericShareButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Share_Btn_GenericShare));
    this.genericShareButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.generic_share_btn_up, com.application.fotodanzPlus.R.drawable.generic_share_btn_dn);
    this.genericShareButton.setClickListener(this);
    this.addRecipientsButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Sms_Btn_AddRecipients));
    this.addRecipientsButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.add_contact_btn_up, com.application.fotodanzPlus.R.drawable.add_contact_btn_dn);
    this.addRecipientsButton.setClickListener(this);
    this.tellButton = ((PushButton)findViewById(com.application.fotodanzPlus.R.id.Share_Btn_TellAbout));
    this.tellButton.loadNormalAndPressed(com.application.fotodanzPlus.R.drawable.tell_btn_up, com.application.fotodanzPlus.R.drawable.tell_btn_dn);
    this.tellButton.setClickListener(this);
    // These plain views report to onClick, while the PushButtons and SwitchButtons above report to
    // onBtnClick and the toggle callbacks.
    findViewById(com.application.fotodanzPlus.R.id.Generic_Btn_ImageShare).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Generic_Btn_LinkShare).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Generic_Btn_Cancel).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Generic_Btn_Help).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Generic_Btn_LinkShareSend).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Generic_Btn_LinkShareCancel).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Sms_Btn_Send).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Sms_Btn_Cancel).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Facebook_Btn_SendPost).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Facebook_Btn_CancelPost).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Whatsapp_Btn_SendPost).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Whatsapp_Btn_CancelPost).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.GooglePlus_Btn_SendPost).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.GooglePlus_Btn_CancelPost).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Twitter_Btn_SendPost).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Twitter_Btn_CancelPost).setOnClickListener(this);
    findViewById(com.application.fotodanzPlus.R.id.Twitter_Txt_User).setOnClickListener(this);
    this.titleLocked = new AtomicBoolean(false);
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
    // Rounds densityDpi / 160 to an int: 320 dpi gives 2.0 + 0.5 = 2.5, truncated to 2; 213 dpi
    // gives 1.33 + 0.5 = 1.83, truncated to 1.
    this.densityPixels = ((int)(1.0F * (localDisplayMetrics.densityDpi / 160.0F) + 0.5F));
    // File.list returns null when the album directory is missing or unreadable, which the null
    // branch treats like an empty album.
    String[] fileNames = new File(AppPaths.albumDir).list(new ImageFileFilter());
    if (fileNames != null)
    {
      // Sorting by nameComparator fixes the order that currentIndex, the pager pages and the
      // thumbnails all share.
      Arrays.sort(fileNames, this.nameComparator);
      animationFiles = new ArrayList<>(Arrays.asList(fileNames));
      this.animationCount = animationFiles.size();
      if (this.animationCount != 0) {
        this.hasAnimations = true;
      } else {
        this.hasAnimations = false;
      }
    }
    else
    {
      this.hasAnimations = false;
    }
    if (this.hasAnimations)
    {
      currentIndex = 0;
      Bundle localBundle = getIntent().getExtras();
      if (localBundle != null) {
        // A caller can open the album at a chosen animation; without the AnimationIndex key getInt
        // yields 0.
        currentIndex = localBundle.getInt("AnimationIndex");
      }
      this.gallery = ((AnimationGallery)findViewById(com.application.fotodanzPlus.R.id.Album_Gallery));
      this.gallery.setOnItemClickListener(this);
      this.gallery.setLayoutListener(this);
      this.shareManager = new PhotoShareClient();
      this.shareManager.attachListener(this);
      // The spinner cannot be cancelled by the user, so each path that shows it must dismiss it,
      // as onStatus and showShareError do.
      this.progressDialog = new ProgressDialog(this);
      this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      this.progressDialog.setIndeterminate(true);
      this.progressDialog.setCancelable(false);
      this.progressDialog.setTitle("fotodanz+");
      AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
      localBuilder.setIcon(android.R.drawable.ic_dialog_alert);
      localBuilder.setTitle("fotodanz+");
      localBuilder.setPositiveButton("OK", null);
      localBuilder.setCancelable(true);
      // Shared alert reused for one-off messages such as a contact without a phone number.
      this.infoDialog = localBuilder.create();
    }
    // With no animations every album action is disabled, which keeps the handlers that read
    // animationFiles from running.
    setEditButtonsEnabled(this.hasAnimations);
    Bundle localBundle = getIntent().getExtras();
    if (localBundle != null)
    {
      // The same ShowHelp flag arms both help prompts; each is cleared after its help has been
      // shown once.
      this.showHelp = localBundle.getBoolean("ShowHelp", false);
      this.helpPending = this.showHelp;
      this.genericHelpPending = this.showHelp;
      localBundle.clear();
    }
    // -1 never equals a list index, so the first share of any animation fetches its info from the
    // server.
    this.sharedIndex = -1;
    this.appContext = this;
    this.selectionChanged = true;
    // Both maps are created fresh for each activity instance, replacing any left by an earlier
    // one.
    playerMap = new HashMap<>();
    thumbnailMap = new HashMap<>();
    this.pagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager());
    viewPager = (ViewPager)findViewById(com.application.fotodanzPlus.R.id.pager);
    viewPager.setAdapter(this.pagerAdapter);
    viewPager.addOnPageChangeListener(this);
    viewPager.setOnTouchListener(this);
    viewPager.setClipChildren(false);
    if (this.hasAnimations) {
      // The pager opens on the requested animation so it matches the selection made later in
      // onAction.
      viewPager.setCurrentItem(currentIndex);
    }
    // The page transformer is only installed on devices with more than two processor cores.
    if (Runtime.getRuntime().availableProcessors() > 2) {
      viewPager.setPageTransformer(false, new AlbumPageTransformer());
    }
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // Playback paused in onPause resumes here.
    if (currentPlayer != null) {
      currentPlayer.play();
    }
    // Starting only when nothing is playing avoids restarting a sound that is still running.
    if (!this.audioPlaying.get()) {
      playAudio();
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    if (currentPlayer != null) {
      currentPlayer.pause();
    }
    // The player is stopped and reset, not released, so playAudio can reuse it with setDataSource.
    if (this.audioPlaying.get())
    {
      if (this.audioPlayer != null)
      {
        this.audioPlayer.stop();
        this.audioPlayer.reset();
      }
      this.audioPlaying.set(false);
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  protected void onDestroy()
  {
    // animationFiles is static; clearing and nulling it stops playAudio and later code from using
    // this album's list after the activity is gone.
    if (animationFiles != null)
    {
      animationFiles.clear();
      animationFiles.trimToSize();
      animationFiles = null;
    }
    // Each button holds its own bitmaps, which are recycled and the references dropped.
    this.shareButton.recycleBitmaps();
    this.shareButton = null;
    this.deleteButton.recycleBitmaps();
    this.deleteButton = null;
    this.captureButton.recycleBitmaps();
    this.captureButton = null;
    this.rotateButton.recycleBitmaps();
    this.rotateButton = null;
    this.latestImageButton.recycleBitmaps();
    this.latestImageButton = null;
    this.ourImageButton.recycleBitmaps();
    this.ourImageButton = null;
    this.audioButton.recycleBitmaps();
    this.audioButton = null;
    // The completion listener is removed before release so no callback reaches a finished
    // activity.
    if (this.audioPlayer != null)
    {
      this.audioPlayer.setOnCompletionListener(null);
      this.audioPlayer.release();
      this.audioPlayer = null;
    }
    if (currentPlayer != null)
    {
      currentPlayer.stop();
      currentPlayer.recycle();
      currentPlayer = null;
    }
    // These objects exist only when the album had animations, matching the set-up in onCreate.
    if (this.hasAnimations)
    {
      this.galleryAdapter = null;
      this.gallery = null;
      this.shareManager.detach();
      this.shareManager = null;
      this.progressDialog.dismiss();
      this.progressDialog = null;
    }
    this.genericShareButton.recycleBitmaps();
    this.genericShareButton = null;
    this.googlePlusButton.recycleBitmaps();
    this.googlePlusButton = null;
    this.addRecipientsButton.recycleBitmaps();
    this.addRecipientsButton = null;
    this.smsButton.recycleBitmaps();
    this.smsButton = null;
    this.emailButton.recycleBitmaps();
    this.emailButton = null;
    this.twitterButton.recycleBitmaps();
    this.twitterButton = null;
    this.facebookButton.recycleBitmaps();
    this.facebookButton = null;
    this.whatsappButton.recycleBitmaps();
    this.whatsappButton = null;
    this.tellButton.recycleBitmaps();
    this.tellButton = null;
    this.facebookLayout = null;
    this.shareSelectorLayout = null;
    this.titleLocked = null;
    this.audioPlaying = null;
    this.oauthClient = null;
    this.oauthWebView = null;
    this.infoDialog = null;
    // Each player is recycled and its entry removed through the iterator, which is the way to
    // remove while iterating a HashMap.
    if (playerMap != null)
    {
      Iterator playerIterator = playerMap.entrySet().iterator();
      while (playerIterator.hasNext())
      {
        AnimationPlayer localAnimationPlayer = (AnimationPlayer)((Map.Entry)playerIterator.next()).getValue();
        if (localAnimationPlayer != null) {
          localAnimationPlayer.recycle();
        }
        playerIterator.remove();
      }
      playerMap = null;
    }
    if (thumbnailMap != null)
    {
      Iterator thumbnailIterator = thumbnailMap.entrySet().iterator();
      while (thumbnailIterator.hasNext())
      {
        thumbnailIterator.next();
        thumbnailIterator.remove();
      }
      thumbnailMap = null;
    }
    // The superclass is destroyed last, after every resource above has been released.
    super.onDestroy();
  }
  
  @Override
  public void onBackPressed()
  {
    // Playback is resumed first, because a share path may have paused the player before opening a
    // panel.
    if (currentPlayer != null) {
      currentPlayer.play();
    }
    // Only the first visible panel in this order is closed per press; the activity is left only
    // when no panel is open.
    if (this.shareSelectorLayout.getVisibility() == View.VISIBLE)
    {
      this.shareButton.switchOff(false);
    }
    else if (this.smsLayout.getVisibility() == View.VISIBLE)
    {
      hideSmsPanel();
    }
    else if (this.facebookLayout.getVisibility() == View.VISIBLE)
    {
      hideFacebookPanel();
    }
    else if (this.googlePlusLayout.getVisibility() == View.VISIBLE)
    {
      hideGooglePlusPanel();
    }
    else if (this.twitterLayout.getVisibility() == View.VISIBLE)
    {
      hideTwitterPanel();
    }
    else if (this.chooserLayout.getVisibility() == View.VISIBLE)
    {
      hideChooser();
    }
    else if (this.linkShareLayout.getVisibility() == View.VISIBLE)
    {
      hideLinkSharePanel();
    }
    else if (this.whatsappLayout.getVisibility() == View.VISIBLE)
    {
      hideWhatsappPanel();
    }
    else
    {
      // Leaving the album recycles the current player before the activity finishes.
      if (currentPlayer != null) {
        currentPlayer.recycle();
      }
      super.onBackPressed();
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The Facebook callback manager sees every result first, since its login request codes are not
    // handled below.
    if (this.facebookCallbackManager != null) {
      this.facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    // Request codes: 5 after the audio screen, 7, 9, 10, 12 and 13 after login for SMS, Facebook,
    // Twitter, Google+ and WhatsApp, 8 after the contact picker, and 11 after login for generic share.
    switch (requestCode)
    {
    case 5: 
      this.selectionChanged = true;
      onAction();
      break;
    case 7: 
    case 9: 
    case 10: 
    case 12: 
    case 13: 
      // A cancelled login leaves the share unstarted.
      if (resultCode == RESULT_OK)
      {
        // Same check as the share buttons: the current animation's info is fetched first unless it
        // was already fetched for this index, and the share continues from onStatus when the reply
        // arrives.
        if (this.sharedIndex != currentIndex)
        {
          if (this.progressDialog != null)
          {
            this.progressDialog.setMessage("Preparing to share");
            if (!this.progressDialog.isShowing())
            {
              this.progressDialog.show();
              if (currentPlayer != null) {
                currentPlayer.pause();
              }
            }
          }
          this.shareManager.fetchPhotoInfo(this.animationId);
          break;
        }
        shareByType(this.pendingShareType);
      }
      break;
    case 8: 
      if (resultCode == RESULT_OK)
      {
        // The picked contact's row gives its id and whether it has a phone number.
        Cursor contactCursor = managedQuery(data.getData(), null, null, null, null);
        if (contactCursor.moveToFirst())
        {
          String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
          // HAS_PHONE_NUMBER is read as a string and compared with 1.
          if (contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1"))
          {
            Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
            // Only the contact's first phone number is copied into the recipients box.
            if (phoneCursor.moveToNext())
            {
              String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
              ((EditText)findViewById(com.application.fotodanzPlus.R.id.Sms_Edt_Recipients)).setText(phoneNumber);
            }
            phoneCursor.close();
          }
          else
          {
            ((EditText)findViewById(com.application.fotodanzPlus.R.id.Sms_Edt_Recipients)).setText("");
            this.infoDialog.setMessage("The selected contact does not have a phone number. Please select a contact with phone number!");
            this.infoDialog.show();
          }
        }
        contactCursor.close();
      }
      break;
    case 11: 
      if (resultCode == RESULT_OK)
      {
        // After a successful login the generic share help appears once before the share continues.
        if (this.genericHelpPending)
        {
          this.genericHelpPending = false;
          new HelpDialog().show(this, com.application.fotodanzPlus.R.string.help_share_anim_gifs, 0);
        }
        shareByType(this.pendingShareType);
      }
      break;
    default: 
      break;
    }
  }
  
  @Override
  public final void onAction()
  {
    // Called through the gallery's layout listener and after the audio screen; the toast offset is
    // recomputed each time from the current layout.
    View localView = findViewById(com.application.fotodanzPlus.R.id.Album_Layout_AnimationPanel);
    if (currentPlayer != null) {
      this.toastYOffset = (localView.getTop() + currentPlayer.getTop() + ImageUtils.dpToPx(20, this));
    }
    // The thumbnail adapter is created once, on the first call after the gallery exists, and the
    // first animation is selected and loaded then.
    if ((this.gallery != null) && (this.galleryAdapter == null))
    {
      this.galleryAdapter = new ThumbnailAdapter(this, this);
      this.gallery.setAdapter(this.galleryAdapter);
      this.gallery.setSelection(currentIndex, true);
      selectAnimation(currentIndex, true);
    }
    if (this.showHelp) {
      this.showHelp = false;
    }
    // Keeps the soft keyboard hidden when the album is shown.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }
  
  @Override
  public void onToggleOn(View view)
  {
    switch (view.getId())
    {
    case com.application.fotodanzPlus.R.id.Album_Btn_Share: 
    {
      // Opening the share toggle records the current player's decoder type and server id for the
      // later share steps.
      this.pendingShareType = 1;
      if (currentPlayer != null)
      {
        this.decoderType = currentPlayer.getDecoderType();
        this.animationId = currentPlayer.getGuid();
      }
      String str = animationFiles.get(currentIndex);
      // indexOf starting at length minus 3 finds gif only at the end: for clip.png the gif path
      // becomes the gif directory plus clip.gif, built by replacing the last three characters.
      if (str.indexOf("gif", str.length() - 3) == -1)
      {
        StringBuilder localStringBuilder = new StringBuilder(AppPaths.gifDir + str);
        localStringBuilder.replace(-3 + localStringBuilder.length(), localStringBuilder.length(), "gif");
        if (!new File(localStringBuilder.toString()).exists())
        {
          // the selector is shown by the callback once the gif is ready
          new ConvertApngTask(this, localStringBuilder.toString(), AppPaths.albumDir + str, new ShowViewCallback(this)).execute(new Void[0]);
        }
        else
        {
          this.shareFilePath = localStringBuilder.toString();
          this.shareSelectorLayout.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        this.shareFilePath = (AppPaths.albumDir + str);
        this.shareSelectorLayout.setVisibility(View.VISIBLE);
      }
      // The more-features toggle is switched off so only one of the two menus is open at a time.
      this.moreButton.switchOff(false);
      break;
    }
    case com.application.fotodanzPlus.R.id.Album_Btn_More: 
      this.moreFeaturesLayout.setVisibility(View.VISIBLE);
      break;
    default: 
      break;
    }
  }
  
  @Override
  public void onToggleOff(View view)
  {
    switch (view.getId())
    {
    case com.application.fotodanzPlus.R.id.Album_Btn_Share: 
      this.shareSelectorLayout.setVisibility(View.GONE);
      break;
    case com.application.fotodanzPlus.R.id.Album_Btn_More: 
      this.moreFeaturesLayout.setVisibility(View.GONE);
      break;
    default: 
      break;
    }
  }
  
  @Override
  public void onBtnClick(View view)
  {
    switch (view.getId())
    {
    case com.application.fotodanzPlus.R.id.Album_CaptureButton: 
      finish();
      break;
    case com.application.fotodanzPlus.R.id.Share_Btn_Whatsapp: 
      this.pendingShareType = 10;
      // Each account-based share follows the same ladder: no saved account opens the login screen
      // with its own request code, a saved account that is not logged in logs in from the stored
      // files, an animation whose info is not yet fetched fetches it, and only then does the panel
      // open.
      if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getContext()))
      {
        Intent loginIntent = new Intent();
        loginIntent.setClass(this, UserLoginActivity.class);
        loginIntent.putExtra("ShowRegisterLater", false);
        loginIntent.putExtra("RequestCode", 13);
        startActivityForResult(loginIntent, 13);
      }
      else if (!PhotoShareClient.isLoggedIn())
      {
        loadAccountAndLogin();
      }
      else if (this.sharedIndex != currentIndex)
      {
        if (this.progressDialog != null)
        {
          this.progressDialog.setMessage("Preparing to share");
          if (!this.progressDialog.isShowing())
          {
            this.progressDialog.show();
            if (currentPlayer != null) {
              currentPlayer.pause();
            }
          }
        }
        this.shareManager.fetchPhotoInfo(this.animationId);
      }
      else
      {
        showWhatsappPanel();
      }
      this.shareButton.switchOff(false);
      break;
    case com.application.fotodanzPlus.R.id.Share_Btn_Email: 
    {
      this.pendingShareType = 2;
      File localFile = new File(this.shareFilePath);
      // A missing share file sends nothing. Files above 4194304 bytes are first scaled by
      // ScaleGifTask, which then hands over to EmailShareTask.
      if (localFile.exists())
      {
        if ((int)localFile.length() > 4194304) {
          new ScaleGifTask(this, 4194304, new EmailShareTask(this)).execute(new Void[0]);
        } else {
          new EmailShareTask(this).send();
        }
      }
      this.shareButton.switchOff(false);
      break;
    }
    case com.application.fotodanzPlus.R.id.Share_Btn_Sms: 
      this.pendingShareType = 3;
      // Login uses request code 7, which onActivityResult maps back to this share through
      // pendingShareType.
      if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getContext()))
      {
        Intent loginIntent = new Intent();
        loginIntent.setClass(this, UserLoginActivity.class);
        loginIntent.putExtra("ShowRegisterLater", false);
        loginIntent.putExtra("RequestCode", 7);
        startActivityForResult(loginIntent, 7);
      }
      else if (!PhotoShareClient.isLoggedIn())
      {
        loadAccountAndLogin();
      }
      else if (this.sharedIndex != currentIndex)
      {
        if (this.progressDialog != null)
        {
          this.progressDialog.setMessage("Preparing to share");
          if (!this.progressDialog.isShowing())
          {
            this.progressDialog.show();
            currentPlayer.pause();
          }
        }
        this.shareManager.fetchPhotoInfo(this.animationId);
      }
      else
      {
        showSmsPanel();
      }
      this.shareButton.switchOff(false);
      break;
    case com.application.fotodanzPlus.R.id.Share_Btn_Facebook: 
      this.pendingShareType = 4;
      // Request code 9 returns to the same pending-share logic in onActivityResult.
      if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getContext()))
      {
        Intent loginIntent = new Intent();
        loginIntent.setClass(this, UserLoginActivity.class);
        loginIntent.putExtra("ShowRegisterLater", false);
        loginIntent.putExtra("RequestCode", 9);
        startActivityForResult(loginIntent, 9);
      }
      else if (!PhotoShareClient.isLoggedIn())
      {
        loadAccountAndLogin();
      }
      else if (this.sharedIndex != currentIndex)
      {
        if (this.progressDialog != null)
        {
          this.progressDialog.setMessage("Preparing to share");
          if (!this.progressDialog.isShowing())
          {
            this.progressDialog.show();
            currentPlayer.pause();
          }
        }
        this.shareManager.fetchPhotoInfo(this.animationId);
      }
      else
      {
        shareOnFacebook();
      }
      this.shareButton.switchOff(false);
      break;
    case com.application.fotodanzPlus.R.id.Share_Btn_Twitter: 
      this.pendingShareType = 5;
      if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getContext()))
      {
        Intent loginIntent = new Intent();
        loginIntent.setClass(this, UserLoginActivity.class);
        loginIntent.putExtra("ShowRegisterLater", false);
        loginIntent.putExtra("RequestCode", 10);
        startActivityForResult(loginIntent, 10);
      }
      else if (!PhotoShareClient.isLoggedIn())
      {
        loadAccountAndLogin();
      }
      else if (this.sharedIndex != currentIndex)
      {
        if (this.progressDialog != null)
        {
          this.progressDialog.setMessage("Preparing to share");
          if (!this.progressDialog.isShowing())
          {
            this.progressDialog.show();
            currentPlayer.pause();
          }
        }
        this.shareManager.fetchPhotoInfo(this.animationId);
      }
      else
      {
        // Already prepared, Twitter shares start with TwitterLoginTask rather than a panel.
        new TwitterLoginTask(this).execute(new String[0]);
      }
      this.shareButton.switchOff(false);
      break;
    case com.application.fotodanzPlus.R.id.Share_Btn_GooglePlus: 
      this.pendingShareType = 6;
      if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getContext()))
      {
        Intent loginIntent = new Intent();
        loginIntent.setClass(this, UserLoginActivity.class);
        loginIntent.putExtra("ShowRegisterLater", false);
        loginIntent.putExtra("RequestCode", 12);
        startActivityForResult(loginIntent, 12);
      }
      else if (!PhotoShareClient.isLoggedIn())
      {
        loadAccountAndLogin();
      }
      else if (this.sharedIndex != currentIndex)
      {
        if (this.progressDialog != null)
        {
          this.progressDialog.setMessage("Preparing to share");
          if (!this.progressDialog.isShowing())
          {
            this.progressDialog.show();
            currentPlayer.pause();
          }
        }
        this.shareManager.fetchPhotoInfo(this.animationId);
      }
      else
      {
        // Google+ goes straight to shareByType, which starts GooglePlusTask.
        shareByType(this.pendingShareType);
      }
      this.shareButton.switchOff(false);
      break;
    case com.application.fotodanzPlus.R.id.Share_Btn_GenericShare: 
      this.pendingShareType = 7;
      // The generic route asks for login only after any pending help has been shown; with no
      // account and help pending, the help dialog alone is shown and its listener decides what
      // follows.
      if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getContext()))
      {
        if (this.genericHelpPending)
        {
          HelpDialog helpDialog = new HelpDialog();
          helpDialog.setListener(this.helpListener);
          helpDialog.show(this, com.application.fotodanzPlus.R.string.help_share_generic, 0);
        }
        else
        {
          Intent loginIntent = new Intent();
          loginIntent.setClass(this, UserLoginActivity.class);
          loginIntent.putExtra("ShowRegisterLater", false);
          loginIntent.putExtra("RequestCode", 11);
          startActivityForResult(loginIntent, 11);
        }
      }
      else
      {
        if (this.genericHelpPending)
        {
          this.genericHelpPending = false;
          HelpDialog helpDialog = new HelpDialog();
          helpDialog.setListener(this.helpListener);
          helpDialog.show(this, com.application.fotodanzPlus.R.string.help_share_generic, 0);
        }
        // With a saved account the chooser opens at once, even if not logged in; the link-share
        // option checks login when chosen.
        shareByType(this.pendingShareType);
      }
      this.shareButton.switchOff(false);
      break;
    case com.application.fotodanzPlus.R.id.Share_Btn_TellAbout: 
    {
      // The invitation is a text email offered through the system chooser; it needs no account.
      Intent localIntent = new Intent(Intent.ACTION_SEND);
      localIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out fotodanz");
      localIntent.setType("vnd.android.cursor.dir/email");
      localIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>Thought you should give fotodanz a try...  It's pretty cool!</p><p></p><p>Check these images captured with fotodanz: <a href=\"http://short.example/gallery\">http://short.example/gallery</a></p><p></p><p>Get it on Google play: <a href=\"https://play.google.com/store/apps/details?id=com.application.fotodanz\">https://play.google.com/store/apps/details?id=com.application.fotodanz</a></p>"));
      startActivity(Intent.createChooser(localIntent, "Tell about fotodanz"));
      this.shareButton.switchOff(false);
      break;
    }
    case com.application.fotodanzPlus.R.id.Album_DeleteButton: 
      // Id 0 reaches onCreateDialog, which builds the delete confirmation.
      showDialog(0);
      break;
    case com.application.fotodanzPlus.R.id.Album_Btn_Rotate90Left: 
      new RotateImageTask(this).execute(new Void[0]);
      break;
    case com.application.fotodanzPlus.R.id.Album_Btn_OurImage: 
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppPaths.ourFotodanzUrl)));
      break;
    case com.application.fotodanzPlus.R.id.Album_Btn_LatestImage: 
      // The result of this request comes back through onStatus.
      this.shareManager.fetchLatestPhotos();
      break;
    case com.application.fotodanzPlus.R.id.Album_Btn_Audio: 
    {
      // The current player and any sound are stopped before the audio screen opens, and
      // selectionChanged in the result handler reloads the animation afterwards.
      if (currentPlayer != null) {
        currentPlayer.recycle();
      }
      if (this.audioPlaying.get())
      {
        if (this.audioPlayer != null)
        {
          this.audioPlayer.stop();
          this.audioPlayer.reset();
        }
        this.audioPlaying.set(false);
      }
      String fileName = animationFiles.get(currentIndex);
      Intent audioIntent = new Intent();
      audioIntent.setClass(this, AudioActivity.class);
      audioIntent.putExtra("AnimationFileName", fileName);
      // The help flag is passed on once and then cleared, so the audio screen shows its help only
      // the first time.
      audioIntent.putExtra("ShowHelp", this.helpPending);
      startActivityForResult(audioIntent, 5);
      this.helpPending = false;
      this.showHelp = false;
      break;
    }
    case com.application.fotodanzPlus.R.id.Album_Btn_Wallpaper_Set: 
    {
      // The wallpaper prompt uses a custom layout with two message lines; only YES runs
      // SetWallpaperClickListener.
      LayoutInflater localLayoutInflater = (LayoutInflater)this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View localView = localLayoutInflater.inflate(com.application.fotodanzPlus.R.layout.wallpaper_alert_dialog, null);
      ((TextView)localView.findViewById(com.application.fotodanzPlus.R.id.txtAlertMessage_1)).setText("Do you want to set the selected animation as Live Wallpaper?");
      ((TextView)localView.findViewById(com.application.fotodanzPlus.R.id.txtAlertMessage_2)).setText("\nTo Reset Wallpaper, long press on Home Screen and select \"Set Wallpaper\" option OR select \"Wallpaper\" option from Display Settings. Note that you will need to reset wallpaper if you reinstall or update the fotodanz application.");
      AlertDialog.Builder wallpaperBuilder = new AlertDialog.Builder(this);
      wallpaperBuilder.setIcon(android.R.drawable.ic_dialog_alert);
      wallpaperBuilder.setTitle("fotodanz+");
      wallpaperBuilder.setView(localView);
      wallpaperBuilder.setNegativeButton("NO", null);
      wallpaperBuilder.setPositiveButton("YES", new SetWallpaperClickListener(this));
      wallpaperBuilder.setCancelable(false);
      wallpaperBuilder.create().show();
      break;
    }
    case com.application.fotodanzPlus.R.id.Album_Btn_Edit: 
    {
      // A frame wider than it is high counts as landscape, and editing stops with a centred toast.
      if (currentPlayer.getFrameHeight() < currentPlayer.getFrameWidth())
      {
        Toast localToast = Toast.makeText(getApplicationContext(), "Landscape orientation\nNOT supported !", Toast.LENGTH_SHORT);
        // The toast view is cast to a LinearLayout holding a TextView. If the cast fails or there is
        // no view (text toasts from SDK 30 on), the text is only left uncentred.
        try
        {
          LinearLayout localLinearLayout = (LinearLayout)localToast.getView();
          TextView localTextView = (TextView)localLinearLayout.getChildAt(0);
          localTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        catch (ClassCastException | NullPointerException localClassCastException)
        {
          Log.w("EditActivity", localClassCastException.getMessage());
        }
        localToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        localToast.show();
        break;
      }
      AlertDialog.Builder editBuilder = new AlertDialog.Builder(this);
      editBuilder.setIcon(android.R.drawable.ic_dialog_alert);
      editBuilder.setTitle("fotodanz+");
      editBuilder.setMessage("Do you want to Edit the selected animation?");
      editBuilder.setNegativeButton("NO", null);
      editBuilder.setPositiveButton("YES", new EditFrameClickListener(this));
      editBuilder.setCancelable(false);
      editBuilder.create().show();
      break;
    }
    case com.application.fotodanzPlus.R.id.Album_Btn_CopyToGallery: 
      // Copying to the gallery runs only after confirmation, through GifConvertClickListener.
      new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage("Copy fotodanz to Gallery?\n\nTo view fotodanz images, your viewer must support animated gifs.").setTitle("fotodanz").setPositiveButton(com.application.fotodanzPlus.R.string.alert_dialog_yes, new GifConvertClickListener(this)).setNegativeButton(com.application.fotodanzPlus.R.string.alert_dialog_no, null).create().show();
      break;
    case com.application.fotodanzPlus.R.id.Sms_Btn_AddRecipients: 
      // The picked contact returns with request code 8 and fills the SMS recipients.
      startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 8);
      break;
    default: 
      break;
    }
  }
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case com.application.fotodanzPlus.R.id.Facebook_Btn_SendPost: 
      // Each send button follows one order: show the spinner, hide the panel, build the page link,
      // copy title and message into fields, then ask the server for the photo URL. The reply
      // arrives as status 14 or 16 in onStatus, which reads these fields, so they must be set
      // before the request.
      if (this.progressDialog != null)
      {
        this.progressDialog.setMessage("Sharing on Facebook...");
        if (!this.progressDialog.isShowing()) {
          this.progressDialog.show();
        }
      }
      hideFacebookPanel();
      this.shareUrl = buildShareUrl();
      this.shareTitle = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Facebook_Edt_ImgTitle)).getText().toString();
      this.shareMessage = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Facebook_Edt_PostMsg)).getText().toString();
      // The photo URL request is made with the animation id recorded when the share toggle opened.
      this.shareManager.fetchPhotoUrl(this.animationId);
      break;
    case com.application.fotodanzPlus.R.id.Facebook_Btn_CancelPost: 
      hideFacebookPanel();
      break;
    case com.application.fotodanzPlus.R.id.GooglePlus_Btn_SendPost: 
      if (this.progressDialog != null)
      {
        this.progressDialog.setMessage("Sharing on Google+...");
        if (!this.progressDialog.isShowing()) {
          this.progressDialog.show();
        }
      }
      hideGooglePlusPanel();
      this.shareUrl = buildShareUrl();
      this.shareTitle = ((EditText)findViewById(com.application.fotodanzPlus.R.id.GooglePlus_Edt_ImgTitle)).getText().toString();
      this.shareMessage = ((EditText)findViewById(com.application.fotodanzPlus.R.id.GooglePlus_Edt_Msg)).getText().toString();
      this.shareManager.fetchPhotoUrl(this.animationId);
      break;
    case com.application.fotodanzPlus.R.id.GooglePlus_Btn_CancelPost: 
      hideGooglePlusPanel();
      break;
    case com.application.fotodanzPlus.R.id.Whatsapp_Btn_SendPost: 
      if (this.progressDialog != null)
      {
        this.progressDialog.setMessage("Sharing on Whatsapp...");
        if (!this.progressDialog.isShowing()) {
          this.progressDialog.show();
        }
      }
      hideWhatsappPanel();
      this.shareUrl = buildShareUrl();
      this.shareTitle = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Whatsapp_Edt_ImgTitle)).getText().toString();
      this.shareMessage = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Whatsapp_Edt_Msg)).getText().toString();
      this.shareManager.fetchPhotoUrl(this.animationId);
      break;
    case com.application.fotodanzPlus.R.id.Whatsapp_Btn_CancelPost: 
      hideWhatsappPanel();
      break;
    case com.application.fotodanzPlus.R.id.Twitter_Btn_SendPost: 
      if (this.progressDialog != null)
      {
        this.progressDialog.setMessage("Sharing on Twitter...");
        if (!this.progressDialog.isShowing()) {
          this.progressDialog.show();
        }
      }
      hideTwitterPanel();
      this.shareUrl = buildShareUrl();
      this.shareTitle = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Twitter_Edt_ImgTitle)).getText().toString();
      this.shareMessage = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Twitter_Edt_PostMsg)).getText().toString();
      this.shareManager.fetchPhotoUrl(this.animationId);
      break;
    case com.application.fotodanzPlus.R.id.Twitter_Btn_CancelPost: 
      hideTwitterPanel();
      break;
    case com.application.fotodanzPlus.R.id.Twitter_Txt_User: 
      // A tap on the signed-in user's name offers to log out of Twitter.
      new AlertDialog.Builder(this).setTitle("fotodanz+").setMessage("Log out of Twitter?").setPositiveButton("OK", new TwitterLogoutClickListener(this)).setNegativeButton("Cancel", null).create().show();
      break;
    case com.application.fotodanzPlus.R.id.Sms_Btn_Send: 
      if (this.progressDialog != null)
      {
        this.progressDialog.setMessage("Sharing on SMS...");
        if (!this.progressDialog.isShowing()) {
          this.progressDialog.show();
        }
      }
      hideSmsPanel();
      // Recipients are read before the panel's fields are reused by the next share.
      this.smsRecipients = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Sms_Edt_Recipients)).getText().toString();
      this.shareUrl = buildShareUrl();
      this.shareTitle = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Sms_Edt_ImgTitle)).getText().toString();
      this.shareMessage = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Sms_Edt_Msg)).getText().toString();
      this.shareManager.fetchPhotoUrl(this.animationId);
      break;
    case com.application.fotodanzPlus.R.id.Sms_Btn_Cancel: 
      hideSmsPanel();
      break;
    case com.application.fotodanzPlus.R.id.Generic_Btn_ImageShare: 
    {
      this.pendingShareType = 8;
      // The scaled path is built once, from the selected file at that time: clip.gif becomes the
      // gif directory plus clip_scaled.gif, as the last four characters are replaced.
      if (this.scaledGifPath == null)
      {
        StringBuilder localStringBuilder = new StringBuilder(AppPaths.gifDir + animationFiles.get(currentIndex));
        localStringBuilder.replace(-4 + localStringBuilder.length(), localStringBuilder.length(), "_scaled.gif");
        this.scaledGifPath = localStringBuilder.toString();
      }
      // The list dialog shows every app that accepts a gif through ACTION_SEND, sorted by display
      // name.
      Dialog localDialog = new Dialog(this);
      // No title, centred, and the transparent background leaves
      // only the list visible.
      localDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      WindowManager.LayoutParams localLayoutParams = localDialog.getWindow().getAttributes();
      localLayoutParams.gravity = Gravity.CENTER;
      localDialog.getWindow().setAttributes(localLayoutParams);
      localDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      localDialog.setCanceledOnTouchOutside(true);
      localDialog.setContentView(com.application.fotodanzPlus.R.layout.chooser_dialog);
      localDialog.setCancelable(true);
      ListView localListView = (ListView)localDialog.findViewById(com.application.fotodanzPlus.R.id.listView1);
      PackageManager packageManager = getPackageManager();
      this.shareIntent = new Intent(Intent.ACTION_SEND);
      this.shareIntent.putExtra(Intent.EXTRA_SUBJECT, "my fotodanz");
      this.shareIntent.setType("image/gif");
      // The extra text is the share caption with the store link appended.
      this.shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br>Captured by fotodanz www.animated-photo.example<br>Get it FREE at Google play " + this.playStoreUrl));
      List<ResolveInfo> localList = packageManager.queryIntentActivities(this.shareIntent, 0);
      Collections.sort(localList, new ResolveInfo.DisplayNameComparator(packageManager));
      ChooserAdapter localChooserAdapter = new ChooserAdapter(this, packageManager, localList);
      localListView.setAdapter(localChooserAdapter);
      // Tapping an app in the list hands the adapter and the dialog to ShareTargetClickListener,
      // which sends the share.
      localListView.setOnItemClickListener(new ShareTargetClickListener(this, localChooserAdapter, localDialog));
      localDialog.show();
      // The chooser panel is hidden as soon as the app list dialog is open.
      hideChooser();
      break;
    }
    case com.application.fotodanzPlus.R.id.Generic_Btn_LinkShare: 
      // Unlike the other share buttons there is no saved-account check here; only a logged-out
      // state triggers the stored-account login.
      this.pendingShareType = 9;
      if (!PhotoShareClient.isLoggedIn())
      {
        loadAccountAndLogin();
      }
      else if (this.sharedIndex != currentIndex)
      {
        if (this.progressDialog != null)
        {
          this.progressDialog.setMessage("Preparing to share");
          if (!this.progressDialog.isShowing())
          {
            this.progressDialog.show();
            if (currentPlayer != null) {
              currentPlayer.pause();
            }
          }
        }
        this.shareManager.fetchPhotoInfo(this.animationId);
      }
      else
      {
        shareByType(this.pendingShareType);
      }
      hideChooser();
      break;
    case com.application.fotodanzPlus.R.id.Generic_Btn_Cancel: 
      hideChooser();
      break;
    case com.application.fotodanzPlus.R.id.Generic_Btn_Help: 
    {
      HelpDialog localHelpDialog = new HelpDialog();
      localHelpDialog.setListener(this.helpListener);
      localHelpDialog.show(this, com.application.fotodanzPlus.R.string.help_share_generic, 0);
      break;
    }
    case com.application.fotodanzPlus.R.id.Generic_Btn_LinkShareSend: 
      if (this.progressDialog != null)
      {
        this.progressDialog.setMessage("Sharing...");
        if (!this.progressDialog.isShowing()) {
          this.progressDialog.show();
        }
      }
      // The link-share send sets no shareUrl; onStatus builds it for type 9 when the photo URL
      // arrives.
      this.shareTitle = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Generic_Edt_ImgTitle)).getText().toString();
      this.shareMessage = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Generic_Edt_Msg)).getText().toString();
      this.shareManager.fetchPhotoUrl(this.animationId);
      // falls through to hide the link share panel
    case com.application.fotodanzPlus.R.id.Generic_Btn_LinkShareCancel: 
      hideLinkSharePanel();
      break;
    default: 
      break;
    }
  }
  
  private void shareByType(int type)
  {
    // Types 1, 2 and 8 have no case here; those routes are handled directly in their buttons.
    switch (type)
    {
    case 3: 
      showSmsPanel();
      break;
    case 4: 
      shareOnFacebook();
      break;
    case 5: 
      new TwitterLoginTask(this).execute(new String[0]);
      break;
    case 6: 
      new GooglePlusTask(this).execute(new Void[0]);
      break;
    case 7: 
      this.chooserLayout.setVisibility(View.VISIBLE);
      break;
    case 9: 
    {
      // For link share the title box follows titleLocked the same way as the other panels, and the
      // message box always starts empty.
      EditText localEditText = (EditText)findViewById(com.application.fotodanzPlus.R.id.Generic_Edt_ImgTitle);
      if (this.titleLocked.get())
      {
        localEditText.setText(this.shareTitle);
        localEditText.setTypeface(null, Typeface.ITALIC);
        localEditText.setTextColor(Color.GRAY);
        localEditText.setKeyListener(null);
        localEditText.setFocusable(false);
        localEditText.setFocusableInTouchMode(false);
        localEditText.setClickable(false);
      }
      else
      {
        localEditText.setText("");
        localEditText.setTypeface(null, Typeface.NORMAL);
        localEditText.setTextColor(Color.BLACK);
        localEditText.setKeyListener(TextKeyListener.getInstance());
        localEditText.setFocusable(true);
        localEditText.setFocusableInTouchMode(true);
        localEditText.setClickable(true);
      }
      ((EditText)findViewById(com.application.fotodanzPlus.R.id.Generic_Edt_Msg)).setText("");
      this.linkShareLayout.setVisibility(View.VISIBLE);
      break;
    }
    case 10: 
      showWhatsappPanel();
      break;
    default: 
      break;
    }
  }
  
  /**
   * Each hide method closes the keyboard with the panel's window token before hiding it, so the
   * keyboard does not stay over the album.
   */
  private void hideTwitterPanel()
  {
    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.twitterLayout.getWindowToken(), 0);
    this.twitterLayout.setVisibility(View.GONE);
    this.smsMessageEdit.removeTextChangedListener(this.smsCharCounter);
    this.smsMessageEdit = null;
    this.charsLeftText = null;
  }
  
  private void hideGooglePlusPanel()
  {
    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.googlePlusLayout.getWindowToken(), 0);
    this.googlePlusLayout.setVisibility(View.GONE);
  }
  
  private void shareOnFacebook()
  {
    // The SDK is initialised and the login callback registered once per activity; the callback
    // manager also receives activity results in onActivityResult.
    if (!com.facebook.FacebookSdk.isInitialized())
    {
      com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
      this.facebookCallbackManager = new com.facebook.internal.CallbackManagerImpl();
      com.facebook.login.LoginManager.getInstance().registerCallback(this.facebookCallbackManager, new FacebookLoginListener(this));
    }
    else if (this.facebookCallbackManager == null)
    {
      this.facebookCallbackManager = new com.facebook.internal.CallbackManagerImpl();
      com.facebook.login.LoginManager.getInstance().registerCallback(this.facebookCallbackManager, new FacebookLoginListener(this));
    }
    // A valid, unexpired token with publish permission starts FacebookUserTask; otherwise a login
    // asking for that permission comes first.
    if ((com.facebook.AccessToken.getCurrentAccessToken() != null) && (!com.facebook.AccessToken.getCurrentAccessToken().isExpired()))
    {
      if (com.facebook.AccessToken.getCurrentAccessToken() != null)
      {
        if (!com.facebook.AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) {
          com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(this, new ArrayList(Arrays.asList(publishPermissions)));
        } else {
          new FacebookUserTask(this).execute(new Void[0]);
        }
      }
      else {
        new FacebookUserTask(this).execute(new Void[0]);
      }
    }
    else
    {
      com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(this, new ArrayList(Arrays.asList(publishPermissions)));
    }
  }
  
  private void hideFacebookPanel()
  {
    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.facebookLayout.getWindowToken(), 0);
    this.facebookLayout.setVisibility(View.GONE);
  }
  
  private void hideChooser()
  {
    this.chooserLayout.setVisibility(View.GONE);
  }
  
  private void hideLinkSharePanel()
  {
    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.linkShareLayout.getWindowToken(), 0);
    this.linkShareLayout.setVisibility(View.GONE);
  }
  
  private void showWhatsappPanel()
  {
    // The title box follows titleLocked: locked shows the server caption read-only, unlocked
    // clears it and makes it editable again.
    EditText localEditText = (EditText)findViewById(com.application.fotodanzPlus.R.id.Whatsapp_Edt_ImgTitle);
    if (this.titleLocked.get())
    {
      localEditText.setText(this.shareTitle);
      localEditText.setTypeface(null, Typeface.ITALIC);
      localEditText.setTextColor(Color.GRAY);
      localEditText.setKeyListener(null);
      localEditText.setFocusable(false);
      localEditText.setFocusableInTouchMode(false);
      localEditText.setClickable(false);
    }
    else
    {
      localEditText.setText("");
      localEditText.setTypeface(null, Typeface.NORMAL);
      localEditText.setTextColor(Color.BLACK);
      localEditText.setKeyListener(TextKeyListener.getInstance());
      localEditText.setFocusable(true);
      localEditText.setFocusableInTouchMode(true);
      localEditText.setClickable(true);
    }
    ((EditText)findViewById(com.application.fotodanzPlus.R.id.Whatsapp_Edt_Msg)).setText("");
    this.whatsappLayout.setVisibility(View.VISIBLE);
  }
  
  private void hideWhatsappPanel()
  {
    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.whatsappLayout.getWindowToken(), 0);
    this.whatsappLayout.setVisibility(View.GONE);
  }
  
  private void showSmsPanel()
  {
    // The recipients box shows a fixed read-only hint, since the SMS app itself asks for contacts
    // when the message is sent.
    EditText recipientsEdit = (EditText)findViewById(com.application.fotodanzPlus.R.id.Sms_Edt_Recipients);
    recipientsEdit.setText("You will be asked to select contacts from the SMS app");
    recipientsEdit.setTypeface(null, Typeface.ITALIC);
    recipientsEdit.setTextColor(Color.GRAY);
    recipientsEdit.setKeyListener(null);
    recipientsEdit.setFocusable(false);
    recipientsEdit.setFocusableInTouchMode(false);
    recipientsEdit.setClickable(false);
    EditText titleEdit = (EditText)findViewById(com.application.fotodanzPlus.R.id.Sms_Edt_ImgTitle);
    if (this.titleLocked.get())
    {
      titleEdit.setText(this.shareTitle);
      titleEdit.setTypeface(null, Typeface.ITALIC);
      titleEdit.setTextColor(Color.GRAY);
      titleEdit.setKeyListener(null);
      titleEdit.setFocusable(false);
      titleEdit.setFocusableInTouchMode(false);
      titleEdit.setClickable(false);
    }
    else
    {
      titleEdit.setText("");
      titleEdit.setTypeface(null, Typeface.NORMAL);
      titleEdit.setTextColor(Color.BLACK);
      titleEdit.setKeyListener(TextKeyListener.getInstance());
      titleEdit.setFocusable(true);
      titleEdit.setFocusableInTouchMode(true);
      titleEdit.setClickable(true);
    }
    this.charsLeftText = ((TextView)findViewById(com.application.fotodanzPlus.R.id.Sms_Txt_CharsLeft));
    this.smsMessageEdit = ((EditText)findViewById(com.application.fotodanzPlus.R.id.Sms_Edt_Msg));
    // The length filter is set before the text is cleared, so the counter starts from
    // smsMaxLength.
    this.smsMessageEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.smsMaxLength) });
    this.smsMessageEdit.setText("");
    // The counter listener is added on each opening and removed in hideSmsPanel, so one listener
    // at a time is attached.
    this.smsMessageEdit.addTextChangedListener(this.smsCharCounter);
    this.charsLeftText.setText(String.valueOf(this.smsMaxLength));
    this.smsLayout.setVisibility(View.VISIBLE);
  }
  
  private void hideSmsPanel()
  {
    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.smsLayout.getWindowToken(), 0);
    this.smsLayout.setVisibility(View.GONE);
    // Clearing the references after removing the listener leaves the counter detached until the
    // panel reopens.
    this.smsMessageEdit.removeTextChangedListener(this.smsCharCounter);
    this.smsMessageEdit = null;
    this.charsLeftText = null;
  }
  
  private void loadAccountAndLogin()
  {
    // A new share client replaces the current one and is attached to this activity before logging
    // in, so its replies reach onStatus.
    this.shareManager = new PhotoShareClient();
    this.shareManager.attachListener(this);
    // Email and password are each read with one call of at most 128 bytes from the app's private
    // files.
    byte[] buffer = new byte[128];
    try
    {
      FileInputStream emailStream = fotodanzApplication.getContext().openFileInput("ACCOUNTEMAIL");
      int i = emailStream.read(buffer);
      emailStream.close();
      // If a file is empty, read returns -1 and the String constructor throws, which the catch
      // below reports, and no login is made.
      String email = new String(buffer, 0, i);
      // The buffer is zeroed between reads so no email bytes remain in it when the password is
      // read.
      Arrays.fill(buffer, (byte)0);
      FileInputStream passwordStream = fotodanzApplication.getContext().openFileInput("ACCOUNTPASS");
      int j = passwordStream.read(buffer);
      passwordStream.close();
      String password = new String(buffer, 0, j);
      // The login result comes back through onStatus; status 1 carries on with the pending share.
      this.shareManager.login(email, password, null);
    }
    catch (Exception e)
    {
      // Any failure, such as a missing file, is only printed, and the share stays unstarted.
      e.printStackTrace();
    }
  }
  
  private String buildShareUrl()
  {
    // With animationId abc123 the link is the server URL followed by /danz/abc123.html.
    return AppPaths.serverUrl + "/danz/" + this.animationId + ".html";
  }
  
  @Override
  public final void onStateChanged(int state)
  {
    switch (state)
    {
    // State 4 shows the upload message and pauses the animation while the spinner is up.
    case 4: 
      if (this.progressDialog != null)
      {
        this.progressDialog.setMessage("Loading new fotodanz to server...");
        if (!this.progressDialog.isShowing())
        {
          this.progressDialog.show();
          currentPlayer.pause();
        }
      }
      break;
    default: 
      break;
    }
  }
  
  @Override
  public final void onStatus(int status, String data)
  {
    switch (status)
    {
    // These codes all go to showShareError, which also dismisses the spinner.
    case -1: 
    case 8: 
    case 9: 
    case 13: 
    case 15: 
    case 20: 
      showShareError(status);
      break;
    case 1: 
      // Status 1 resumes the pending share with the same check as the buttons: fetch the info if
      // this index was not fetched yet, otherwise go straight to shareByType.
      if (this.sharedIndex != currentIndex)
      {
        if (this.progressDialog != null)
        {
          this.progressDialog.setMessage("Preparing to share");
          if (!this.progressDialog.isShowing())
          {
            this.progressDialog.show();
            currentPlayer.pause();
          }
        }
        this.shareManager.fetchPhotoInfo(this.animationId);
        break;
      }
      shareByType(this.pendingShareType);
      break;
    case 12: 
    {
      // Status 12 carries a URL, which is kept and opened in the browser activity named explicitly
      // by the component.
      this.redirectUrl = data;
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
      browserIntent.setData(Uri.parse(this.redirectUrl));
      startActivity(browserIntent);
      if (this.progressDialog != null) {
        this.progressDialog.dismiss();
      }
      break;
    }
    case 14: 
      // Status 14 also locks the title, then shares the short-link handling of status 16.
      this.titleLocked.set(true);
      // falls through
    case 16: 
      // The returned link is stored and the send is chosen by pendingShareType.
      this.shortUrl = data;
      switch (this.pendingShareType)
      {
      case 3: 
      {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // The SMS body uses the page link from buildShareUrl, not the short link.
        smsIntent.putExtra("sms_body", this.shareMessage + " " + this.shareUrl);
        smsIntent.setType("vnd.android-dir/mms-sms");
        startActivity(smsIntent);
        if (this.progressDialog != null) {
          this.progressDialog.dismiss();
        }
        break;
      }
      case 4: 
        // Facebook and Twitter posts run in tasks that read shareTitle, shareMessage and the links
        // from the fields.
        new FacebookPostTask(this).execute(new String[0]);
        break;
      case 5: 
        new TwitterPostTask(this).execute(new String[0]);
        break;
      case 6: 
      {
        // Google+ shares the message with the short link; a missing app shows a toast instead of
        // failing.
        Intent plusIntent = new com.google.android.gms.plus.PlusShare.Builder(this).setType("text/plain").setText(this.shareMessage).setContentUrl(Uri.parse(this.shortUrl)).getIntent();
        try
        {
          startActivity(plusIntent);
        }
        catch (ActivityNotFoundException e)
        {
          Toast toast = Toast.makeText(getApplicationContext(), "Google+ have not been installed", Toast.LENGTH_LONG);
          toast.setGravity(Gravity.TOP, 0, this.toastYOffset);
          toast.show();
        }
        if (this.progressDialog != null) {
          this.progressDialog.dismiss();
        }
        break;
      }
      case 9: 
      {
        // The page link is built again here because the link-share send did not set it.
        this.shareUrl = buildShareUrl();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check my fotodanz! " + this.shareUrl);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(this.shareMessage + "<br>" + this.shareUrl + "<br><br>Captured by fotodanz www.animated-photo.example<br>Get it FREE at Google play " + this.playStoreUrl).toString());
        startActivity(Intent.createChooser(sendIntent, "send fotodanz"));
        if (this.progressDialog != null) {
          this.progressDialog.dismiss();
        }
        break;
      }
      case 10: 
      {
        // The WhatsApp text joins message, short link and a fixed footer, and goes only to the
        // com.whatsapp package.
        String str = Html.fromHtml(this.shareMessage + "<br>" + this.shortUrl + "<br><br>Tap the link to open animation<br><br>Captured by fotodanz www.animated-photo.example<br>").toString();
        Intent localIntent = new Intent(Intent.ACTION_SEND);
        localIntent.setPackage("com.whatsapp");
        localIntent.setType("text/plain");
        localIntent.putExtra(Intent.EXTRA_TEXT, str);
        try
        {
          startActivity(localIntent);
        }
        catch (ActivityNotFoundException e)
        {
          Toast toast = Toast.makeText(getApplicationContext(), "Whatsapp have not been installed", Toast.LENGTH_LONG);
          toast.setGravity(Gravity.TOP, 0, this.toastYOffset);
          toast.show();
        }
        if (this.progressDialog != null) {
          this.progressDialog.dismiss();
        }
        break;
      }
      default: 
        break;
      }
      break;
    case 17: 
    {
      // Status 17 uploads the share file; a missing file uploads nothing.
      File localFile = new File(this.shareFilePath);
      if (localFile.exists())
      {
        // Same 4 MiB limit as email. Larger files are scaled before UploadAnimationAction sends.
        if ((int)localFile.length() > 4194304)
        {
          new ScaleGifTask(this, 4194304, new UploadAnimationAction(this)).execute(new Void[0]);
          break;
        }
        new UploadAnimationAction(this).send();
      }
      break;
    }
    case 18: 
      // The fetched info now belongs to the current index, so later shares of this animation skip
      // the fetch.
      this.sharedIndex = currentIndex;
      this.titleLocked.set(true);
      try
      {
        // The caption comes from the Caption key of the JSON reply; a reply without it shows the
        // generic connectivity error instead of continuing the share.
        this.shareTitle = new JSONObject(data).getString("Caption");
        shareByType(this.pendingShareType);
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
        showShareError(-1);
      }
      if (this.progressDialog != null) {
        this.progressDialog.dismiss();
      }
      break;
    case 19: 
      // Status 19 means no caption: the title is unlocked and cleared before the panel opens.
      this.sharedIndex = currentIndex;
      this.titleLocked.set(false);
      this.shareTitle = null;
      shareByType(this.pendingShareType);
      if (this.progressDialog != null) {
        this.progressDialog.dismiss();
      }
      break;
    case 21: 
    {
      // Status 21 only reports the server delete with a toast near the animation.
      Toast toast = Toast.makeText(getApplicationContext(), "Photo succesfully deleted from server.", Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.TOP, 0, this.toastYOffset);
      toast.show();
      break;
    }
    default: 
      break;
    }
  }
  
  final void showShareError(int code)
  {
    AlertDialog.Builder localBuilder = null;
    // When the client's last request type is 7, the failure is reported as a server delete in a
    // toast and no dialog is built.
    if (this.shareManager.getRequestType() == 7)
    {
      Toast localToast = Toast.makeText(getApplicationContext(), "Cannot connect to server! The photo is not deleted from server!", Toast.LENGTH_SHORT);
      localToast.setGravity(Gravity.TOP, 0, this.toastYOffset);
      localToast.show();
    }
    else
    {
      localBuilder = new AlertDialog.Builder(this);
      localBuilder.setIcon(android.R.drawable.ic_dialog_alert);
      localBuilder.setTitle("fotodanz+");
      // Codes without a case still get a dialog, with only the title and no message.
      switch (code)
      {
      case -1: 
        localBuilder.setMessage("Connectivity error or no connectivity!");
        break;
      case 8: 
        localBuilder.setMessage("Connectivity error!");
        break;
      case 9: 
        localBuilder.setMessage("Oops... This image is too large for sharing from your device. We'll give you more options for sharing soon");
        break;
      case 13: 
        localBuilder.setMessage("Get latest fotodanz page failed!");
        break;
      case 15: 
        localBuilder.setMessage("Upload failed!");
        break;
      case 17: 
        localBuilder.setMessage("Get image URL failed!");
        break;
      case 20: 
        localBuilder.setMessage("Get image INFO failed!");
        break;
      default: 
        break;
      }
    }
    // The spinner is dismissed in both branches, so a failed request never leaves it up.
    if (this.progressDialog != null) {
      this.progressDialog.dismiss();
    }
    if (localBuilder != null)
    {
      // OK resumes the animation through ResumePlayerClickListener.
      localBuilder.setPositiveButton("OK", new ResumePlayerClickListener(this));
      localBuilder.setCancelable(true);
      localBuilder.create().show();
    }
  }
  
  private void selectAnimation(int index, boolean load)
  {
    // Nothing is done when the index is already selected and selectionChanged is false.
    if ((currentIndex == index) && (!this.selectionChanged)) {
      return;
    }
    // The previous item is recoloured through the gallery when it is on screen, using its offset
    // from the first visible position, and otherwise through its cached thumbnail.
    int i = this.gallery.getFirstVisiblePosition();
    int j = this.gallery.getLastVisiblePosition();
    if ((currentIndex >= i) && (currentIndex <= j))
    {
      View oldItem = (View)this.gallery.getItemAtPosition(currentIndex - i);
      if (oldItem != null) {
        // The previous item gets one fixed colour and the new item another, so only the selected
        // item stands out.
        oldItem.setBackgroundColor(-1862270977);
      }
    }
    else
    {
      View oldThumbnail = thumbnailMap.get(currentIndex);
      if (oldThumbnail != null) {
        oldThumbnail.setBackgroundColor(-1862270977);
      }
    }
    View newItem = (View)this.gallery.getItemAtPosition(index - i);
    if (newItem != null) {
      newItem.setBackgroundColor(-8323200);
    }
    // currentIndex changes only after both items are recoloured, since the old value locates the
    // previous item.
    currentIndex = index;
    this.selectionChanged = false;
    // With load set, the current player reloads the file at the new index in a background task.
    if ((load) && (currentPlayer != null)) {
      new AnimationLoadTask(this, currentPlayer, currentIndex).execute(new Void[0]);
    }
  }
  
  private void setEditButtonsEnabled(boolean enabled)
  {
    // The share, delete, rotate, copy, audio, wallpaper, edit and the two latest and our image
    // buttons all follow one flag.
    this.shareButton.setEnabled(enabled);
    this.deleteButton.setEnabled(enabled);
    this.rotateButton.setEnabled(enabled);
    this.latestImageButton.setEnabled(enabled);
    this.ourImageButton.setEnabled(enabled);
    this.copyToGalleryButton.setEnabled(enabled);
    this.audioButton.setEnabled(enabled);
    this.wallpaperButton.setEnabled(enabled);
    this.editButton.setEnabled(enabled);
  }
  
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    // When the idle scroll handler just moved the pager itself, the pager is not moved again.
    if (!this.ignoreNextSelection)
    {
      viewPager.setCurrentItem(position);
      this.pagerAdapter.notifyDataSetChanged();
    }
    // A tap clears the swipe direction, then selects and loads the tapped animation and plays its
    // sound.
    this.swipeDirection = PageScrollDirection.NONE;
    selectAnimation(position, true);
    playAudio();
    this.ignoreNextSelection = false;
  }
  
  private void playAudio()
  {
    // Any running sound is stopped and reset first, so one sound plays at a time.
    if (this.audioPlaying.get())
    {
      if (this.audioPlayer != null)
      {
        this.audioPlayer.stop();
        this.audioPlayer.reset();
      }
      this.audioPlaying.set(false);
    }
    if ((animationFiles != null) && (!animationFiles.isEmpty()))
    {
      // The sound is named after the selected file up to the first dot; if there is no such file,
      // nothing plays.
      String soundName = animationFiles.get(currentIndex).split("\\.")[0] + ".wav";
      if (new File(AppPaths.audioDir, soundName).exists()) {
        try
        {
          // The file URI is the audio directory path plus the sound name.
          Uri uri = Uri.parse("file://" + AppPaths.audioDir + soundName);
          // MediaPlayer.create returns a prepared player, and the completion listener is attached
          // only then. A reused player was reset when it stopped, which is the state setDataSource
          // requires.
          if (this.audioPlayer == null)
          {
            this.audioPlayer = MediaPlayer.create(this, uri);
            // create() gives null for a sound it cannot open; that fails as prepare() does below.
            if (this.audioPlayer == null) {
              throw new IOException("Cannot open " + uri);
            }
            this.audioPlayer.setOnCompletionListener(this.completionListener);
          }
          else
          {
            this.audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.audioPlayer.setDataSource(getApplicationContext(), uri);
            this.audioPlayer.prepare();
          }
          this.audioPlayer.start();
          this.audioPlaying.set(true);
        }
        catch (IllegalStateException localIllegalStateException)
        {
          localIllegalStateException.printStackTrace();
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
        }
      }
    }
  }
  
  @Override
  public final void onPageScrollStateChanged(int state)
  {
    // bool1 records whether no swipe direction was known at entry; it becomes the load flag for
    // selectAnimation at idle.
    boolean bool1 = this.swipeDirection == PageScrollDirection.NONE;
    int i = viewPager.getCurrentItem();
    this.scrollState = state;
    if (state == ViewPager.SCROLL_STATE_DRAGGING)
    {
      // During a drag the neighbour in the swipe direction is loaded ahead: a left swipe from page
      // 3 preloads page 4, a right swipe page 2.
      if (this.swipeDirection != PageScrollDirection.NONE)
      {
        int n = i + (this.swipeDirection == PageScrollDirection.LEFT ? 1 : -1);
        // lastPendingPage keeps repeated drag events from starting the same load again.
        if (this.lastPendingPage != n)
        {
          AnimationPlayer localAnimationPlayer = playerMap.get(n);
          if (localAnimationPlayer != null)
          {
            currentPlayer = localAnimationPlayer;
            new AnimationLoadTask(this, localAnimationPlayer, n).execute(new Void[0]);
          }
        }
        this.lastPendingPage = n;
        Log.i("AlbumActivity", "onPageScrollStateChanged.SCROLL_STATE_DRAGGING, newPosition=" + n);
      }
    }
    else if (state == ViewPager.SCROLL_STATE_SETTLING)
    {
      // When the pager settles, the page it settles on is loaded unless the drag already did so.
      if (this.lastPendingPage != i)
      {
        AnimationPlayer localAnimationPlayer = playerMap.get(i);
        if (localAnimationPlayer != null)
        {
          currentPlayer = localAnimationPlayer;
          new AnimationLoadTask(this, localAnimationPlayer, i).execute(new Void[0]);
        }
        this.lastPendingPage = i;
        Log.i("AlbumActivity", "onPageScrollStateChanged.SCROLL_STATE_SETTLING, newPosition=" + i);
      }
    }
    else if (state == ViewPager.SCROLL_STATE_IDLE)
    {
      // At idle the landed page becomes the selection only when it differs from currentIndex;
      // otherwise only the swipe bookkeeping is reset.
      AnimationPlayer localAnimationPlayer = playerMap.get(i);
      if ((localAnimationPlayer != null) && (currentIndex != i))
      {
        currentPlayer = localAnimationPlayer;
        // Set before selecting so a thumbnail selection caused by the scroll does not move the
        // pager back.
        this.ignoreNextSelection = true;
        instance.selectAnimation(i, bool1);
        playAudio();
        int m = i + (this.swipeDirection == PageScrollDirection.LEFT ? 1 : -1);
        int k;
        if (this.swipeDirection == PageScrollDirection.LEFT) {
          k = 1;
        } else {
          k = -1;
        }
        int i2 = 0;
        // The target thumbnail is the one beyond the landed page, clamped to the cached range:
        // landing on page 0 with a right swipe gives -1, clamped to 0.
        int i1 = Math.min(-1 + thumbnailMap.size(), Math.max(0, m));
        ImageView localImageView = thumbnailMap.get(i1);
        if (localImageView != null)
        {
          if (this.swipeDirection == PageScrollDirection.LEFT) {
            // The step centres the target thumbnail: with a 600 px strip, a thumbnail at left 400
            // and 100 px wide, a left swipe gives -300 + 400 - 50 = 50.
            i2 = -this.gallery.getWidth() / 2 + localImageView.getLeft() - localImageView.getWidth() / 2;
          } else {
            i2 = this.gallery.getWidth() / 2 - localImageView.getLeft() - 3 * localImageView.getWidth() / 2;
          }
          // simulate a fling so the thumbnail strip follows the pager
          MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), 100L + SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0F, 0.0F, 0);
          MotionEvent moveEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), 100L + SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, k * i2, 0.0F, 0);
          // A fling at 200 px/s against the swipe direction and a scroll by the step move the
          // strip with the pager.
          this.gallery.onFling(downEvent, moveEvent, -k * 200, 0.0F);
          this.gallery.onScroll(downEvent, moveEvent, k * i2, 0.0F);
          downEvent.recycle();
          moveEvent.recycle();
        }
        Log.i("AlbumActivity", "onPageScrollStateChanged.SCROLL_STATE_IDLE, newPosition=" + i);
        Log.i("AlbumActivity", "onPageScrollStateChanged.SCROLL_STATE_IDLE, step=" + i2);
      }
      // The swipe bookkeeping is reset only at idle, whether or not the page changed.
      this.lastPendingPage = -1;
      this.scrollState = -1;
      this.ignoreNextSelection = false;
    }
  }
  
  /**
   * Page selection is handled in onPageScrollStateChanged at idle, so nothing happens here.
   */
  @Override
  public final void onPageSelected(int position) {}
  
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    switch (event.getAction())
    {
    // A press starts a new gesture with no direction.
    case MotionEvent.ACTION_DOWN: 
      this.swipeDirection = PageScrollDirection.NONE;
      this.touchStartX = ((int)event.getX());
      break;
    case MotionEvent.ACTION_MOVE: 
    {
      // Direction comes from the latest step of the finger: moving from x 100 to 95 is -5, so
      // LEFT; within 2 px either way it is NONE.
      int i = (int)event.getX();
      if (i - this.touchStartX > 2) {
        this.swipeDirection = PageScrollDirection.RIGHT;
      } else if (i - this.touchStartX < -2) {
        this.swipeDirection = PageScrollDirection.LEFT;
      } else {
        this.swipeDirection = PageScrollDirection.NONE;
      }
      // The start point follows the finger, so each move is compared with the previous one, not
      // with the press.
      this.touchStartX = i;
      break;
    }
    default: 
      break;
    }
    // Returning false leaves the touch to the pager, which still scrolls normally.
    return false;
  }
  
  static AccessToken loadTwitterAccessToken()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fotodanzApplication.getContext());
    String token = prefs.getString("twitter_oauth_token", null);
    String secret = prefs.getString("twitter_oauth_token_secret", null);
    // A token is rebuilt only when both the token and its secret are stored; otherwise null means
    // no saved Twitter login.
    return (token != null) && (secret != null) ? new AccessToken(token, secret) : null;
  }
}
