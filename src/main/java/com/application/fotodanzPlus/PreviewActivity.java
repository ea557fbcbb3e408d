/*
 * Previews an edited animation that sits in the temp folder and lets the user choose colour
 * filters before saving or cancelling. onCreate reads frame size, trim range, selection areas and
 * play mode from the intent extras and sets up the buttons and three filter wheels. Loading waits
 * for the first onGlobalLayout, which loads the temp file into the player and starts a render
 * unless the whole frame is used. Each finished wheel scroll writes a selected value, compares it
 * with the committed one and starts a preview render, with the atomic flags keeping one render at
 * a time and locking keys while a wheel moves. The static helpers take the activity as a parameter
 * and change its fields.
 */
package com.application.fotodanzPlus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.application.common.AppPaths;
import com.application.common.FilterOptionsView;
import com.application.common.HelpDialog;
import com.application.common.ImageUtils;
import com.application.common.PlayMode;
import com.application.listener.ActionListener;
import com.application.listener.ButtonClickListener;
import com.application.listener.CompletionListener;
import com.application.listener.EditableMarker;
import com.application.listener.ToggleListener;
import com.application.widgets.AnimationPlayer;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;
import com.application.widgets.TriToggleButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kankan.wheel.widget.WheelView;

/**
 * Shows the edited animation with filter options before saving
 *
 */
public class PreviewActivity extends Activity implements View.OnClickListener
	, View.OnTouchListener
	, ViewTreeObserver.OnGlobalLayoutListener
	, ButtonClickListener
	, ActionListener
	, CompletionListener
	, EditableMarker
	, ToggleListener, kankan.wheel.widget.OnWheelScrollListener
{
	/**
	 * Static, so one value is shared by every instance; only setFlagged sets it.
	 */
	static boolean flagged = false;
	Context context;
	Toast toast;
	PlayMode animationMode;
	/**
	 * Read from the intent extras; each stays 0 when the extras bundle is absent.
	 */
	private int frameWidth, frameHeight, frameCount;
	/**
	 * frameDelay falls back to 66 when the extra is missing; selectionAreaCount is how many X/Y
	 * array pairs onCreate reads and how many entries onDestroy removes.
	 */
	int frameDelay, selectionAreaCount;
	int refFrameIndex = 0;
	/**
	 * Parallel lists: entry j of the X list and entry j of the Y list form one selection area,
	 * filled from the extras "SelectionPointsX_j" and "SelectionPointsY_j".
	 */
	ArrayList<short[]> selectionPointsX, selectionPointsY;
	AnimationPlayer animationPlayer;
	private SwitchButton helpButton;
	PushButton saveButton,filterSettingsButton;
	private PushButton cancelButton;
	private SwitchButton moreButton;
	/**
	 * Keeps the first-layout work in onGlobalLayout to one run; onResume also waits for it before
	 * playing.
	 */
	private boolean layoutReady;
	private boolean exiting = false;
	boolean overlayShown = false, viewsReady, saving = false, fullFrame = false, applyingFilter = false, paused = false, filterChanged = false, settingsApplied = false, helpShown = false;
	/**
	 * Zero means the toast has not been built yet; onGlobalLayout computes the offset and creates
	 * the toast once.
	 */
	int toastOffsetY;
	/**
	 * A position in filterIdMap, used by applyColorFilter to pick the active filter id.
	 */
	int selectedIndex;

	/**
	 * Index 0 is forced to effect 0 and mode 0. Ids 1 to 11 default to mode 2, id 12 defaults to
	 * mode 1, and ids 13 to 16 keep the 0 they got when the array was created. Keys are the filter
	 * name plus " effect" or " mode", so id 8 reads "Soft effect" and "Soft mode". Renaming an
	 * entry of filterNames therefore orphans its stored values.
	 */
	private void loadFilterSettings() {
		filterEffects[0] = 0;
		filterModes[0] = 0;
		SharedPreferences prefs = getSharedPreferences("FilterPrefs", MODE_PRIVATE);
		for (int i = 1; i < 12; i++) {
			filterEffects[i] = prefs.getInt(filterNames[i] + " effect", 0);
			filterModes[i] = prefs.getInt(filterNames[i] + " mode", 2);
		}
		filterEffects[12] = prefs.getInt(filterNames[12] + " effect", 0);
		filterModes[12] = prefs.getInt(filterNames[12] + " mode", 1);
	}
	/**
	 * The filter settings dialog
	 */
	final void showFilterSettings() {
		// Only filter ids 8 and above have settings; for lower ids the call does nothing.
		if (activeFilter >= 8) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The Ok button is handled by FilterDialogClickListener; Cancel has no listener, so it
			// only dismisses the dialog.
			builder.setPositiveButton("Ok",	new FilterDialogClickListener(this));
			builder.setNegativeButton("Cancel", null);
			String title = filterNames[activeFilter] + " settings";
			builder.setTitle(title);
			builder.setIcon(android.R.drawable.ic_menu_preferences);
			AlertDialog dialog = builder.create();
			// A new options view is built for each dialog and preset with the stored effect and
			// mode of the active filter.
			filterOptionsView = new FilterOptionsView(this, null);
			dialog.setView(filterOptionsView);
			filterOptionsView.setEffectIndex(filterEffects[activeFilter]);
			filterOptionsView.setModeIndex(filterModes[activeFilter]);
			dialog.show();
		}
	}

	/**
	 * Holds the options view of the most recently opened settings dialog.
	 */
	FilterOptionsView filterOptionsView;
	/**
	 * A filter id (an index into filterNames and the per-filter arrays), not a wheel position.
	 */
	int activeFilter;
	/**
	 * Each array has one slot per filter id 0 to 16, in the same order as filterNames.
	 */
	boolean[] filterEnabled = new boolean[17];
	int[] filterEffects = new int[17]
			,filterModes = new int[17];

	/**
	 * Maps a position to a filter id. For example, applyColorFilter with selectedIndex 2 gets id
	 * 0, whose name in filterNames is "Black and White".
	 */
	final Integer[] filterIdMap = {
			4,1,0,3,2,//regular filters BW=0,Warm=1,Normal=2,Cool=3,Sepia=4
			//premium filters
			7,//Vintage=7
			8,9,10,11,12,13,//Soft=8,Focus=9, Vignette=10, Sobel=11, HDR=12, Cartoon=13
			16,14,15//Oil_Paint=16, Orton=14,Old_Film=15
	};
	/**
	 * Indexed by filter id. The entries also serve as the SharedPreferences key prefixes used by
	 * loadFilterSettings and saveFilterSettings.
	 */
	final String[] filterNames = {"Black and White", "Warm", "Normal", "Cool", "Sepia", "Saturation"
			,"Tone S-Curve","Vintage","Soft","Focus","Vignette","Sobel","HDR","Cartoon","Orton","Old Film","Oil Paint"};;

	/**
	 * Maps a regular-wheel position to the value stored in selectedFilter. indexOf(0) is 2, so the
	 * wheel starts at position 2.
	 */
	private final Integer[] regularFilterMap = {4,1,0,3,2,7};//regular filters BW=0,Warm=1,Normal=2,Cool=3,Sepia=4
	/**
	 * Six names, parallel to the six icons below and to the six entries of regularFilterMap.
	 */
	final String[] legacyFilterNames = new String[] {"Sepia","B&W","Normal","Cool","Warm","Vintage"};
	final Integer[] legacyFilterIcons = new Integer[] {
			R.drawable.filter_sepia
			,R.drawable.filter_bw
			,R.drawable.filter_normal
			,R.drawable.filter_cool
			,R.drawable.filter_warm
			,R.drawable.filter_warm
	};

	//premium filters
	private final Integer[] premiumFilterMap = {8,9,12,0,11,10,13,16,15};
	/**
	 * Parallel to premiumFilterMap. Position 3, "---", maps to 0, which means no premium filter,
	 * and onCreate starts the premium wheel there through indexOf(0).
	 */
	final String[] premiumFilterNames = new String[] {"Soft","Focus","HDR","---","Sobel","Vignette","Cartoon","Oil Paint","Old Film"};
	final Integer[] premiumFilterIcons = new Integer[] {
			R.drawable.filter_soft
			,R.drawable.filter_focus
			,R.drawable.filter_hdr
			,R.drawable.filter_normal
			,R.drawable.filter_sobel
			,R.drawable.filter_vignette
			,R.drawable.filter_sobel
			,R.drawable.filter_sobel
			,R.drawable.filter_normal
	};

	/**
	 * Identity map, so a wheel position equals its mode value. The start value 2 is position 2,
	 * the "---" entry.
	 */
	private final Integer[] modeMap = {0,1,2,3};
	String[] modeNames = new String[] {"Lower","Low","---","High"};


	/**
	 * A result with request code 4 is acted on only while this is true.
	 */
	private boolean awaitingResult;

	// renders the given view into a new bitmap
	static Bitmap captureViewBitmap(View view) {
		// The view is measured with UNSPECIFIED specs so it takes its natural size, then laid out
		// at the origin so the cache has a size to draw into. The bitmap is taken from the cache
		// before the cache is turned off.
		view.setDrawingCacheEnabled(true);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}

	static void saveFilterSettings(PreviewActivity activity, int filterIndex) {
		// Writes the same two keys that loadFilterSettings reads; commit writes synchronously
		// before returning.
		SharedPreferences.Editor editor = activity.getSharedPreferences("FilterPrefs", MODE_PRIVATE).edit();
		editor.putInt(activity.filterNames[filterIndex] + " effect", activity.filterEffects[filterIndex]);
		editor.putInt(activity.filterNames[filterIndex] + " mode", activity.filterModes[filterIndex]);
		editor.commit();
	}

	static void showFilterLabels(PreviewActivity activity, boolean hideFilterType) {
		View filterTypeLabel = activity.findViewById(R.id.Preview_Lbl_FilterType);
		// The info label is always made visible; only the filter-type label depends on the flag.
		if (hideFilterType) {
			filterTypeLabel.setVisibility(View.GONE);
		} else {
			filterTypeLabel.setVisibility(View.VISIBLE);
		}
		activity.findViewById(R.id.Preview_Layout_InfoLabel).setVisibility(View.VISIBLE);
	}

	static void applyColorFilter(PreviewActivity activity) {
		// Playback stops before the filter id is changed. Positions 0 to 4 (ids 4, 1, 0, 3, 2)
		// have no settings, so the settings button is disabled for them; at position 5 (id 7) the
		// button is left as it was.
		activity.animationPlayer.stop();
		activity.activeFilter = activity.filterIdMap[activity.selectedIndex];
		if (activity.selectedIndex < 5) {
			activity.filterSettingsButton.setEnabled(false);
		}
		// Save stays disabled and the loop button hidden while the filter task runs.
		activity.saveButton.setEnabled(false);
		activity.loopButton.setVisibility(View.INVISIBLE);
		try {
			new ApplyColorFilterTask(activity).execute();
		} catch (Exception e) {
			Log.e("ApplyColorFilter task", e.getMessage());
		}
	}

	/**
	 * Always returns true, which matches the value just stored.
	 */
	static boolean setFlagged() {
		flagged = true;
		return true;
	}

	// moves the temporary file into the output folder under a time-stamped name
	static void moveToOutputFolder(PreviewActivity activity) {
		// The temp folder path and the file name are joined as plain strings. Nothing is moved
		// when the temp file is absent.
		String tempPath = AppPaths.tempDir + activity.currentFileName;
		File tempFile = new File(tempPath);
		if (tempFile.exists()) {
			String outputDir = AppPaths.outputDir;
			// The name is "FD", then year, month and day, an underscore, hour, minute and second,
			// then ".png".
			String fileName = "FD" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
			String outputPath = outputDir + fileName;
			tempFile.renameTo(new File(outputPath));
		}
	}

	/**
	 * Always returns false, the value just stored; the two setters below likewise always return
	 * true.
	 */
	static boolean clearApplyingFilter(PreviewActivity activity) {
		activity.applyingFilter = false;
		return false;
	}

	static boolean setFilterChanged(PreviewActivity activity) {
		activity.filterChanged = true;
		return true;
	}

	static boolean setSettingsApplied(PreviewActivity activity) {
		activity.settingsApplied = true;
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because everything below looks up views in it.
		setContentView(R.layout.preview);

		selectionPointsX  = new ArrayList<short[]>();
		selectionPointsY  = new ArrayList<short[]>();

		context = this;

		Bundle extras = getIntent().getExtras();
		// Without extras, the frame values stay 0 and animationMode stays null. The later call to
		// animationMode.ordinal() makes this extra a requirement.
		if (extras != null) {
			frameCount = extras.getInt("FrameCount", 0);
			frameWidth = extras.getInt("FrameWidth", 0);
			frameHeight = extras.getInt("FrameHeight", 0);
			frameDelay = extras.getInt("FrameDelay", 66);
			refFrameIndex = extras.getInt("RefFrameIndex", 0);

			selectionAreaCount = extras.getInt("SelectionAreasCount", 0);
			short[] xVals = null;
			short[] yVals = null;
			// Area j is read from keys ending in j; a missing array adds null to the list.
			for (int j=0;j<selectionAreaCount;j++) {
				xVals = extras.getShortArray("SelectionPointsX_"+j);
				yVals = extras.getShortArray("SelectionPointsY_"+j);
				selectionPointsX.add(xVals);
				selectionPointsY.add(yVals);
			}

			fullFrame = extras.getInt("FullFrame", 0) == 1;
			showHelp = extras.getBoolean("ShowHelp", false);
			// Clearing the flag on the intent with removeExtra stops a later read of getIntent
			// from showing the help again.
			extras.putBoolean("ShowHelp", false);
			getIntent().removeExtra("ShowHelp");
			helpShown = showHelp;
			frameStart = extras.getInt("FrameStart", 0);
			// Defaults to the last frame index; with 0 frames this is -1.
			frameEnd = extras.getInt("FrameEnd", frameCount-1);
			animationMode = (PlayMode)extras.getSerializable("AnimationMode");
			extras.clear();
		}

		animationPlayer = (AnimationPlayer)findViewById(R.id.Preview_AnimationPlayer);
		// Loading the animation waits for onGlobalLayout, which this registers.
		animationPlayer.getViewTreeObserver().addOnGlobalLayoutListener(this);
		animationPlayer.setFrameListener(this);
		layoutReady = false;

		helpButton = (SwitchButton)findViewById(R.id.Help_Button);
		helpButton.loadOnOffBitmaps(R.drawable.help_btn_up, R.drawable.help_btn_dn);
		helpButton.setStateListener(this);

		findViewById(R.id.Preview_Btn_Inapp).setVisibility(View.GONE);

		moreButton = (SwitchButton)findViewById(R.id.Preview_Btn_More);
		moreButton.loadOnOffBitmaps(R.drawable.more_btn_up, R.drawable.more_btn_dn);
		// The More button is placed left of the Help button at runtime, not in the layout file.
		RelativeLayout.LayoutParams lpm = (RelativeLayout.LayoutParams)moreButton.getLayoutParams();
		 lpm.addRule(RelativeLayout.LEFT_OF,R.id.Help_Button);
		 moreButton.setLayoutParams(lpm);
		moreButton.setStateListener(this);
		findViewById(R.id.Preview_More_Layout_Main).setVisibility(View.INVISIBLE);

		 filterSettingsButton = (PushButton) findViewById(R.id.Preview_Btn_FilterSettings);
		 filterSettingsButton.loadBitmaps(R.drawable.settings_btn_up,R.drawable.settings_btn_dn, R.drawable.settings_btn_gray);
		 filterSettingsButton.setClickListener(this);
		 // Starts disabled; the premium wheel enables it when the chosen filter id is 8 or higher.
		 filterSettingsButton.setEnabled(false);

		loopButton = (TriToggleButton)findViewById(R.id.Preview_YoYoButton);
		loopButton.setImageResource(R.drawable.fwd_btn_dn);
		loopButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The button state is the ordinal of the play mode passed in.
		loopButton.setState(animationMode.ordinal());
		loopButton.setOnClickListener(loopClickListener);

		// Save Button
		saveButton = (PushButton) findViewById(R.id.Preview_Save_Button);
		saveButton.loadBitmaps(R.drawable.save_btn_up,R.drawable.save_btn_dn, R.drawable.save_btn_gray);
		saveButton.setClickListener(this);
		saveButton.setEnabled(true);

		// Cancel Button
		cancelButton = (PushButton) findViewById(R.id.Preview_Cancel_Button);
		cancelButton.loadNormalAndPressed(R.drawable.cancel_btn_up,R.drawable.cancel_btn_dn);
		cancelButton.setClickListener(this);

		findViewById(R.id.Preview_AnimationPlayer).setOnTouchListener(this);
		findViewById(R.id.Preview_Lbl_FilterType).setOnTouchListener(this);		
		
		// filters
		selectedIndex = 2;
		activeFilter = 0;
		loadFilterSettings();
		viewsReady = false;

		// All 17 filter ids start enabled; onActivityResult reads this array by premium filter id.
		for (int i=0;i<17;i++) {
			filterEnabled[i] = true;
		}

		hideFilterLabels();


		tipPresenter = new HelpDialog();
		tipPresenter.setListener(this);


		findViewById(R.id.Preview_Spinner_Processing).setVisibility(View.GONE);

		syncLock = new Object();

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// find out whether this is a large tablet
		if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM && metrics.widthPixels >= 600) {
			largeTablet = true;
		} else largeTablet = false;

		wheelsPanel = findViewById(R.id.Wheels_Layout_Panel);
		wheelsPanel.setVisibility(View.GONE);

		PushButton btnsetup = (PushButton) findViewById(R.id.Wheels_Btn_ShowWheels);
		btnsetup.loadNormalAndPressed(R.drawable.filters_btn_up,R.drawable.filters_btn_dn);
		btnsetup.setClickListener(this);

		ImageButton btnacceptwheels = (ImageButton) findViewById(R.id.Wheels_Btn_HideWheels);
		btnacceptwheels.setOnClickListener(this);

		int initialRegularIdx = Arrays.asList(regularFilterMap).indexOf(0);
		regularFilterWheel = (WheelView) findViewById(R.id.Wheel_RegularFilter);
		regularFilterWheel.a();
		regularFilterWheel.setViewAdapter(new FilterAdapter(this,this));
		regularFilterWheel.setCurrentItem(initialRegularIdx);
		regularFilterWheel.addScrollingListener(this);

		int initialPremiumIdx = Arrays.asList(premiumFilterMap).indexOf(0);
		premiumFilterWheel = (WheelView) findViewById(R.id.Wheel_PremiumFilter);
		premiumFilterWheel.a();
		premiumFilterWheel.setViewAdapter(new FilterPreviewAdapter(this,this));
		premiumFilterWheel.setCurrentItem(initialPremiumIdx);
		premiumFilterWheel.addScrollingListener(this);
		
		int initialModeIdx = Arrays.asList(modeMap).indexOf(2);
		filterModeWheel = (WheelView) findViewById(R.id.Wheel_FilterMode);
		filterModeWheel.a();
		filterModeWheel.setViewAdapter(new ModeWheelAdapter(this,this));
		filterModeWheel.setCurrentItem(initialModeIdx);
		filterModeWheel.addScrollingListener(this);

		// These atomics exist only between onCreate and onDestroy. onDestroy sets them to null, so
		// wheel or key callbacks after that point would fail.
		keysLocked = new AtomicBoolean(false);
		wheelUpdating = new AtomicBoolean(false);
		wheelUpdatePending = new AtomicBoolean(false);
		selectionChanged = false;
		processingBusy = new AtomicBoolean(false);

		// selected* holds what the wheels show. committed* holds the value the last preview render
		// was started for. current* is the baseline that onTouch compares against and
		// resetWheelSelection restores.
		selectedFilter = new AtomicInteger(0);
		committedFilter = new AtomicInteger(0);
		currentFilter = 0;
		
		selectedPremiumFilter = new AtomicInteger(0);
		committedPremiumFilter = new AtomicInteger(0);
		currentPremiumFilter = 0;
		
		// Modes start at 2, the start position of the mode wheel.
		selectedFilterMode = new AtomicInteger(2);
		committedFilterMode = new AtomicInteger(2);
		selectedPremiumMode = new AtomicInteger(2);
		committedPremiumMode = new AtomicInteger(2);
		currentPremiumMode = 2;
		
		// Name of the animation file inside the temp folder. The trim range is applied only while
		// it is "edit".
		currentFileName = "edit";
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing here pairs with onResume, which resumes only after the first layout and when the
		// user has not paused.
		if (animationPlayer != null) animationPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (animationPlayer != null && !paused && layoutReady) animationPlayer.play();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// The layout listener is removed with removeGlobalOnLayoutListener below API 16 and with
		// removeOnGlobalLayoutListener from API 16 on.
		if (animationPlayer != null) {
			animationPlayer.recycle();
			if (android.os.Build.VERSION.SDK_INT < 16) {
				animationPlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				animationPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

		}
		if (helpButton != null) {
			helpButton.recycleBitmaps();
			helpButton = null;
		}
		if (cancelButton != null) {
			cancelButton.recycleBitmaps();
			cancelButton = null;
		}
		if (saveButton != null) {
			saveButton.recycleBitmaps();
			saveButton = null;
		}
		if (filterSettingsButton != null) {
			filterSettingsButton.recycleBitmaps();
			filterSettingsButton = null;
		}

		if (selectionPointsX != null) {
			// Entries are removed from the end backwards, starting at selectionAreaCount - 1, so
			// no index shifts during removal.
			for (int j=selectionAreaCount-1;j>=0;j--) {
				selectionPointsX.remove(j);
			}
			selectionPointsX.trimToSize();
			selectionPointsX = null;
		}
		if (selectionPointsY != null) {
			for (int j=selectionAreaCount-1;j>=0;j--) {
				selectionPointsY.remove(j);
			}
			selectionPointsY.trimToSize();
			selectionPointsY = null;
		}

		toast = null;
		if (animationPlayer != null) {
			animationPlayer.clearBaseBitmap();
			animationPlayer = null;
		}
	
		tipPresenter = null;
		syncLock = null;

		if (selectionPointsX != null) selectionPointsX.clear();
		selectionPointsX = null;
		if (selectionPointsY != null) selectionPointsY.clear();
		selectionPointsY = null;
		
		keysLocked = null;
		wheelUpdating = null;
		wheelUpdatePending = null;
		processingBusy = null;
		selectedFilter = null;
		committedFilter = null;

		selectedPremiumFilter = null;
		committedPremiumFilter = null;

		selectedFilterMode = null;
		committedFilterMode = null;
		selectedPremiumMode = null;
		committedPremiumMode = null;
		super.onDestroy();
	}

	/**
	 * Built as a field initializer, so it exists before onCreate wires it to the loop button.
	 */
	private View.OnClickListener loopClickListener = new PlayModeClickListener(this);

	String currentFileName;

	// key events are swallowed while the wheels are scrolling
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While keysLocked is set, the key is consumed by returning true. onScrollingStarted sets the lock
		// and the wheel callback clears it.
		boolean locked = keysLocked.get();
		return !locked ? super.onKeyDown(keyCode, event) : locked;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean locked = keysLocked.get();
		return !locked ? super.onKeyUp(keyCode, event) : locked;
	}

	@Override
	public void onBackPressed() {
		// With the wheels open, Back cancels the wheel session and closes the panel instead of
		// leaving the activity.
		if (wheelsPanel.getVisibility()==View.VISIBLE) {
			new CancelTask(this).execute();
			wheelsPanel.setVisibility(View.GONE);
		} else {
			exiting = true;
			// delete any animated GIF files left in the temp folder
			String[] files = new File(AppPaths.tempDir).list();
			if (files != null) {
				for (int i=0;i<files.length;i++) {
					if (files[i].toLowerCase().endsWith(".gif")) new File(AppPaths.tempDir+files[i]).delete();
				}
			}
			

			Intent returnIntent = new Intent();
			// The caller gets back the play mode chosen here even though the result is
			// RESULT_CANCELED.
			returnIntent.putExtra("AnimationMode", animationMode);
			setResult(RESULT_CANCELED, returnIntent);
			super.onBackPressed();
		}
	}
	
	 
	private HelpDialog tipPresenter;

	boolean largeTablet;
	private int frameStart,frameEnd;
	private boolean showHelp;

	private boolean selectionChanged;

	private AtomicBoolean keysLocked;
	AtomicBoolean wheelUpdating, wheelUpdatePending, processingBusy;
	private View wheelsPanel;

	private WheelView regularFilterWheel;

	private WheelView premiumFilterWheel;
	
	private WheelView filterModeWheel;

	AtomicInteger selectedFilter,committedFilter;
	AtomicInteger selectedPremiumFilter,committedPremiumFilter;
	int currentFilter;
	AtomicInteger selectedFilterMode,committedFilterMode;
	int currentFilterMode;
	AtomicInteger selectedPremiumMode,committedPremiumMode;
	int currentPremiumMode;
	int currentPremiumFilter;

	Object syncLock;

	public boolean onTouch(View v, MotionEvent event) {
		// Acts only while the wheels panel is showing. If any selected filter or mode differs from
		// its current value, the animation is re-rendered; otherwise the existing temp file is
		// reloaded. Returns false, so the touch is not consumed. onClick calls this with a null
		// event, which is never read.
		switch (v.getId()) {
		case R.id.Preview_AnimationPlayer:
		case R.id.Preview_Lbl_FilterType: 
				if (wheelsPanel.getVisibility() != View.GONE) {
					if (currentFilter != selectedFilter.get()
							|| currentPremiumFilter != selectedPremiumFilter.get()
							|| currentFilterMode != selectedFilterMode.get()
							|| currentPremiumMode != selectedPremiumMode.get()
							) {
						new AnimationRenderTask(this).execute();
					} else {
						animationPlayer.load(AppPaths.tempDir+currentFileName);
					}
					wheelsPanel.setVisibility(View.GONE);
				}
		}
		return false;
	}

	@Override
	public void onBtnClick(View v) {
		
		switch (v.getId()) {
		case R.id.Preview_Save_Button:
			// The player is stopped and destroyed, but its base bitmap is taken out first and put
			// back, so the base image survives.
			saving = true;
			animationPlayer.stop();
			Bitmap baseBitmap = animationPlayer.getBaseBitmap();
			animationPlayer.destroy();
			animationPlayer.setBaseBitmap(baseBitmap);
			// Only a forward render is saved directly. Other modes, and the edit animation (which
			// holds neither the trim nor the delay), are rendered first.
			if (animationMode==PlayMode.MODE_FORWARD && !"edit".equals(currentFileName)) {
				new SaveTask(this).execute();
			} else {
				refreshPreview();
			}
			break;
		case R.id.Preview_Cancel_Button:
			// Every file other than "edit" in the temp folder is a render made here, so it is
			// deleted. The caller receives the custom result code 2.
			if (currentFileName!="edit") {
				File toDelete = new File(AppPaths.tempDir+currentFileName);
				if (toDelete.exists() && toDelete.isFile()) toDelete.delete();
			}
			setResult(2);
			finish();
			break;
		// Opens the wheels and renders a preview of the current selection.
		case R.id.Wheels_Btn_ShowWheels:
			wheelsPanel.setVisibility(View.VISIBLE);
			new PreviewRenderTask(this).execute();
			break;
		case R.id.Preview_Btn_FilterSettings:
			showFilterSettings();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on request code 4 with RESULT_OK while awaitingResult is set. filterEnabled is
		// indexed by the premium filter id held in selectedPremiumFilter.
		if (requestCode==4 && resultCode==RESULT_OK	&& awaitingResult ) {
			if (animationMode==PlayMode.MODE_FORWARD && filterEnabled[selectedPremiumFilter.get()]) {
				new SaveTask(this).execute();
			} else {
				refreshPreview();
			}
		}
    }

	@Override
	public void onToggleOn(View v) {
		switch (v.getId()) {
		case R.id.Help_Button:
			tipPresenter.show(this, com.application.fotodanzPlus.R.string.help_preview_plus, 0);
			break;
		case R.id.Preview_Btn_More:
			findViewById(R.id.Preview_More_Layout_Main).setVisibility(View.VISIBLE);
			// The toast is created in onGlobalLayout, so this branch needs the first layout to
			// have happened.
			if (!paused) {
				switch (animationMode) {
					// Each play mode sets its own loop-button image and toast text.
					case MODE_FORWARD: loopButton.setImageResource(R.drawable.fwd_btn_dn);toast.setText("Forward Looping is ON");break;
					case MODE_YOYO: loopButton.setImageResource(R.drawable.yo_btn_dn);toast.setText("YO-YO Looping is ON");break;
					case MODE_BACKWARD: loopButton.setImageResource(R.drawable.rev_btn_dn);toast.setText("Reverse Looping is ON");break;
				}
				toast.show();
			}
			break;
		}
	}

	@Override
	public void onToggleOff(View v) {
		switch (v.getId()) {
		
		case R.id.Preview_Btn_More:
			findViewById(R.id.Preview_More_Layout_Main).setVisibility(View.INVISIBLE);
			break;
		}
	}

	
	TriToggleButton loopButton;



	final void hideFilterLabels() {
		findViewById(R.id.Preview_Layout_InfoLabel).setVisibility(View.GONE);
		findViewById(R.id.Preview_Lbl_FilterType).setVisibility(View.GONE);
	}


	public final void onAction() {
		// Above API 8, the player's own base bitmap is set on it again.
		if (android.os.Build.VERSION.SDK_INT>8) {
			Bitmap currentBitmap = animationPlayer.getBaseBitmap(); 
			animationPlayer.setBaseBitmap(currentBitmap);
		}
	}
	private void refreshPreview() {
		// Playback stops before the render task is started.
		animationPlayer.stop();
		new AnimationRenderTask(this).execute();
	}
	public final void onComplete() {
		helpButton.switchOff(false);
	}
	@Override public final void onScrollingStarted(WheelView wheel) {
		// Locks key events until onScrollingFinished clears the lock.
		keysLocked.set(true);
	}

	public void onGlobalLayout() {
		// onGlobalLayout runs on every layout pass, so layoutReady limits the load, play mode,
		// delay and range setup to the first pass.
		if (!layoutReady) {
			layoutReady = true;
			animationPlayer.load(AppPaths.tempDir+currentFileName);
			if (showHelp) helpButton.switchOn(false);
			animationPlayer.setPlayMode(animationMode);
			animationPlayer.setFrameDelay(frameDelay);
			// The trim range applies only to the "edit" animation; other renders are expected to
			// have it built in.
			if (currentFileName=="edit") {
				animationPlayer.setRange(frameStart, frameEnd);
			}
			// When only part of the frame is used, a render replaces the plain loaded animation.
			if (!fullFrame) {
				animationPlayer.stop();
				new AnimationRenderTask(this).execute();
			}
		}
		if (toastOffsetY==0) {
			// Offset = top of the image layout + top of the player + 20 dp. With tops of 100 and
			// 10 px and 20 dp equal to 40 px, the toast sits 150 px from the top.
			toastOffsetY = findViewById(R.id.Preview_ImageView_Layout).getTop()+animationPlayer.getTop()+ImageUtils.dpToPx(20, this);
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, toastOffsetY);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		// Same action as the matching case in onBtnClick.
		case R.id.Wheels_Btn_ShowWheels:
			wheelsPanel.setVisibility(View.VISIBLE);
			new PreviewRenderTask(this).execute();
			break;
		case R.id.Wheels_Btn_HideWheels:
			// Hiding the wheels goes through the same path as touching the player.
			onTouch(animationPlayer, null);
			break;
		}
	}

	// the filter settings dialog: the effect is a regular filter, the mode the premium filter's mode
	static void applyFilterSelection(PreviewActivity activity, int filterIndex) {
		// Saves first, then feeds the dialog's effect into the regular-filter selection and its
		// mode into the premium-mode selection. The wheels are moved to match: effect 3 gives
		// regularFilterMap.indexOf(3) = 3, and mode 1 gives position 1. A value missing from a map
		// gives index -1.
		saveFilterSettings(activity, filterIndex);
		activity.selectedFilter.set(activity.filterEffects[filterIndex]);
		activity.selectedPremiumMode.set(activity.filterModes[filterIndex]);
		activity.regularFilterWheel.setCurrentItem(Arrays.asList(activity.regularFilterMap).indexOf(activity.filterEffects[filterIndex]));
		activity.filterModeWheel.setCurrentItem(Arrays.asList(activity.modeMap).indexOf(activity.filterModes[filterIndex]));
	}

	// renders the changed filter: one frame while the wheels show, else the animation
	static void finishFilterChange(PreviewActivity activity) {
		// The flags are set before a render starts. The render is one preview while the wheels
		// show, otherwise the full animation.
		setFilterChanged(activity);
		setSettingsApplied(activity);
		clearApplyingFilter(activity);
		if (activity.wheelsPanel.getVisibility() == View.VISIBLE) new PreviewRenderTask(activity).execute();
		else activity.refreshPreview();
	}

	// members of the older gallery filter path (PreviewLoadTask)
	static boolean filtersApplied;
	boolean effectApplied;

	static void finishLoading(PreviewActivity activity) {
		activity.findViewById(R.id.Preview_Spinner_Processing).setVisibility(View.GONE);
	}

	static void setFilterButtonsEnabled(PreviewActivity activity, boolean enabled) {
		activity.filterSettingsButton.setEnabled(enabled);
	}

	static void commitFilterSelection(PreviewActivity activity) {
		// Copies every selected value into its committed value.
		activity.committedFilter.set(activity.selectedFilter.get());
		activity.committedPremiumFilter.set(activity.selectedPremiumFilter.get());
		activity.committedFilterMode.set(activity.selectedFilterMode.get());
		activity.committedPremiumMode.set(activity.selectedPremiumMode.get());
	}

	// puts the wheels back to the committed filter and mode selection
	final void resetWheelSelection() {
		// Both selected and committed values go back to current, so the next scroll is compared
		// against the restored baseline. wheelUpdatePending is also cleared.
		selectedFilter.set(currentFilter);
		committedFilter.set(currentFilter);
		selectedPremiumFilter.set(currentPremiumFilter);
		committedPremiumFilter.set(currentPremiumFilter);
		selectedFilterMode.set(currentFilterMode);
		committedFilterMode.set(currentFilterMode);
		selectedPremiumMode.set(currentPremiumMode);
		committedPremiumMode.set(currentPremiumMode);
		selectionChanged = false;
		wheelUpdatePending.set(false);
		int regularIdx = Arrays.asList(regularFilterMap).indexOf(currentFilter);
		regularFilterWheel.setCurrentItem(regularIdx);
		int premiumIdx = Arrays.asList(premiumFilterMap).indexOf(currentPremiumFilter);
		premiumFilterWheel.setCurrentItem(premiumIdx);
		int modeIdx = Arrays.asList(modeMap).indexOf(currentPremiumMode);
		filterModeWheel.setCurrentItem(modeIdx);
	}

	@Override
	public final void onScrollingFinished(WheelView wheel) {
		// The wheel position is mapped to a value through the map for that wheel. For an id not
		// handled below, val and currentVal both stay 0, so target is never used.
		int selIdx = wheel.getCurrentItem();
		int val = 0,currentVal=0;
		AtomicInteger target=null;

		switch (wheel.getId()) {

		case R.id.Wheel_RegularFilter:
			val = regularFilterMap[selIdx];
			selectedFilter.set(val);
			currentVal = committedFilter.get();
			target = committedFilter;
			selectionChanged = currentFilter!=val;
			break;

		case R.id.Wheel_PremiumFilter:
			val = premiumFilterMap[selIdx];
			selectedPremiumFilter.set(val);
			currentVal = committedPremiumFilter.get();
			target = committedPremiumFilter;
			selectionChanged = currentPremiumFilter!=val;
			// Example: premium position 4 maps to id 11 ("Sobel"). The settings button is enabled
			// because 11 >= 8, and the mode wheel is handled again so its value moves to the
			// premium mode. That nested call may start its own render.
			activeFilter = val;
			filterSettingsButton.setEnabled(val >= 8);
			onScrollingFinished(filterModeWheel);
			break;

		case R.id.Wheel_FilterMode:
			val = modeMap[selIdx];
			// With no premium filter (0), the mode wheel sets the regular filter mode; otherwise
			// it sets the premium filter mode.
			if (selectedPremiumFilter.get()==0) {
				selectedFilterMode.set(val);
				currentVal = committedFilterMode.get();
				target = committedFilterMode;
				selectionChanged = currentFilterMode!=val;
			} else {
				selectedPremiumMode.set(val);
				currentVal = committedPremiumMode.get();
				target = committedPremiumMode;
				selectionChanged = currentPremiumMode!=val;
			}
			break;
		}

		// only do something if value has actually changed
		if (val != currentVal) {
			// While a render is running, the change is only marked pending and the committed value
			// is not updated, so the next finished scroll compares against the old committed
			// value.
			if (wheelUpdating.get()) wheelUpdatePending.set(true);
			else {
				wheelUpdating.set(true);
				target.set(val);
				new PreviewRenderTask(this).execute();
			}
		} else wheelUpdatePending.set(false);
		
		// Unlocks key events after every finished scroll, whether or not a render started.
		keysLocked.set(false);
	}

}
