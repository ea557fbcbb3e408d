/*
 * Hosts the edit screen, where a captured or album animation is trimmed, its motion areas are
 * circled, and the result is sent on to PreviewActivity. onCreate builds the views and reads the
 * launch extras, and leaves the buttons disabled. The first onGlobalLayout then starts one of two
 * tasks: PrepareEditTask for an album animation, or AntiShakeTask on the captured frames. Range,
 * delay and play-mode changes from the FrameEditor arrive through the FrameEventListener callbacks
 * and are passed to ImageManager and the AnimationPlayer. OK packs the EditView's selection
 * polygons into extras for PreviewActivity, and its result returns through onActivityResult.
 */
package com.application.fotodanzPlus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.common.AppPaths;
import com.application.common.FrameBuffer;
import com.application.common.HelpDialog;
import com.application.common.ImageManager;
import com.application.common.ImageUtils;
import com.application.common.PlayMode;
import com.application.listener.ButtonClickListener;
import com.application.listener.CompletionListener;
import com.application.listener.FrameEventListener;
import com.application.listener.ToggleListener;
import com.application.widgets.AnimationPlayer;
import com.application.widgets.FrameEditor;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;

import java.util.ArrayList;

public class EditActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, FrameEventListener, ButtonClickListener, CompletionListener, ToggleListener
{
	// =================================================================================
	// Globals
	// =================================================================================
	static Context			appContext = null;
	
	private Handler             m_handler;  
	
	EditView                    m_EditView;
	private FrameEditor			m_FrameEditor;
	/**
	 * Pixel copy of the reference frame, built in onStart from ImageManager's display size. onStop
	 * sets it to null, so each restart rebuilds it.
	 */
	FrameBuffer         		m_Frame = null;

	/**
	 * True until the first onResume or any activity result. It tells onResume whether to show the
	 * captured frame or reload the edited animation.
	 */
	private boolean 			m_bFromCapture;

	/**
	 * Set when OK is pressed with no traced area, which appends a whole-frame rectangle to the
	 * EditView's lists; onStart then clears those lists.
	 */
	private boolean             m_bFullFrame = false;
	private boolean             m_bShowHelp = false;
	/**
	 * Copy of the ShowHelp extra, forwarded to the first PreviewActivity launch only and then
	 * cleared.
	 */
	private boolean             m_bShowHelpPending = false;
	private boolean				m_bInit = false;
	
	private PushButton          m_CaptureButton;
	private SwitchButton        m_Button_Help;
	private PushButton          m_Button_OK;
	private SwitchButton        m_Button_EditFrames;
		
	private TextView			m_FrameNoText;
	
	AnimationPlayer				m_AnimationPlayer = null;
	/**
	 * Y position 20 dp below the EditView's top, offset by the layout's top; set in
	 * onGlobalLayout.
	 */
	int                         m_MessageY = 0;

	private HelpDialog  		m_HelpDialog=null;
    
	private boolean 			m_bLayoutDone = false;

	int							m_FrameCount;
	int							m_FrameWidth;
	int							m_FrameHeight;
	
	/**
	 * Used when the FrameDelay extra is missing. It is in the same unit as the FrameEditor
	 * position that onPositionChanged stores.
	 */
	private int         		m_DefaultFrameDelay = 33*2;
	int         				m_FrameDelay;
		
	PlayMode	    			m_AnimationMode = PlayMode.MODE_FORWARD;

	/**
	 * Inclusive trimmed range. onCreate sets it to every frame, 0 to m_FrameCount - 1, so a zero
	 * frame count gives an end of -1.
	 */
	int 						m_FrameStart;
	int							m_FrameEnd;
	/**
	 * Frame whose pixels form the still background. onFrameRangeChanged keeps it inside the range.
	 */
	int							m_RefFrameIndex;
	/**
	 * Lets onBackPressed open only one abort dialog. A Canceled extra of true suppresses the
	 * dialog from the start.
	 */
	boolean                     m_bCanceled = false;
	boolean						m_bAntiShake = true;
	boolean						m_FrameBrightnessOk = true;
	String						m_EditFileName = null;
	String						m_FrameRefPath = null;
	int							m_AnimationIndex;
	String						m_SourceMode = null;
	
	/**
	 * When this is false on a later resume of a capture edit, onResume reloads the animation from
	 * the work folder.
	 */
	boolean						m_AnimationReady = false;
	CancellableProgressDialog   m_AntiShakeDialog;
    
    // =================================================================================
	// @Method:        onCreate()
	// =================================================================================
	@SuppressLint("NewApi")
	@Override public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit);
               
        // The player joins the same layout as the EditView, and onGlobalLayout later gives it the
        // EditView's layout params so the two overlap.
        m_AnimationPlayer = new AnimationPlayer(this);
        ((RelativeLayout)findViewById(R.id.Edit_SelectRegion_Layout)).addView(m_AnimationPlayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // All three observers registered in onCreate call onGlobalLayout, and m_bLayoutDone makes
        // only the first call do work.
        m_AnimationPlayer.getViewTreeObserver().addOnGlobalLayoutListener(this);
 	      
        // Get display density
        WindowManager wm = getWindowManager();
        Display      display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int density = metrics.densityDpi;

        m_EditView = (EditView) findViewById(R.id.Edit_SelectRegion_FrameView);
        m_EditView.setDensity(density);
        m_EditView.setAnimationPlayer(m_AnimationPlayer);
        
        // Puts the traced selections above the player, which was added to the layout after
        // inflation.
        m_EditView.bringToFront();
		
		m_Button_OK = (PushButton) findViewById(R.id.Edit_Btn_OK);
		m_Button_OK.loadNormalAndPressed(R.drawable.save_btn_up, R.drawable.save_btn_dn); 
		m_Button_OK.setClickListener(this);

		m_CaptureButton = (PushButton) findViewById(R.id.Edit_Btn_Capture);
		m_CaptureButton.loadNormalAndPressed(R.drawable.camera_btn_up, R.drawable.camera_btn_dn); 
		m_CaptureButton.setClickListener(this);
        
		m_Button_EditFrames = (SwitchButton) findViewById(R.id.Edit_Btn_EditFrames);
		m_Button_EditFrames.loadBitmaps(R.drawable.more_btn_up, R.drawable.more_btn_dn, R.drawable.more_btn_gray);
		m_Button_EditFrames.setStateListener(this);
		m_Button_EditFrames.setVisibility(View.VISIBLE);
		      
        m_Button_Help = (SwitchButton) findViewById(R.id.Edit_Btn_Help);
        m_Button_Help.loadOnOffBitmaps(R.drawable.help_btn_up, R.drawable.help_btn_dn);
        m_Button_Help.setStateListener(this);
        m_Button_Help.getViewTreeObserver().addOnGlobalLayoutListener(this);
                
        m_FrameNoText = (TextView) findViewById(R.id.Edit_FrameNo_TextView);
        
        // Retrieve intent
        Bundle extras = getIntent().getExtras();   
        if (extras != null) 
        {
            m_FrameCount = extras.getInt("FrameCount", 0);
            m_FrameDelay = extras.getInt("FrameDelay", m_DefaultFrameDelay);
     		m_bShowHelp = extras.getBoolean("ShowHelp", false);
     		extras.putBoolean("ShowHelp", false);
     		// ShowHelp is removed from the launch intent so that only this read acts on it.
     		getIntent().removeExtra("ShowHelp");
     		m_bShowHelpPending = m_bShowHelp;
     		m_bAntiShake = extras.getBoolean("AntishakeRequired", true);
    		m_bCanceled = extras.getBoolean("Canceled", false);
    		m_FrameBrightnessOk = extras.getBoolean("FrameBrightnessOK", true);
    		m_EditFileName = extras.getString("EditAnimationPath", null);
    		m_FrameRefPath = extras.getString("FrameRefPath", null);
    		m_AnimationIndex = extras.getInt("AnimationIndex", 0);
    		// A path to an existing animation means the edit came from the album, and no path
    		// means it came from capture. This choice sets the abort dialog's wording.
    		if (m_EditFileName != null)
    		   	m_SourceMode = "Album";
    		else
        		m_SourceMode = "Capture";

            extras.clear();	
        }
        
		m_HelpDialog = new HelpDialog();
		m_HelpDialog.setListener(this);
		
		m_bFromCapture = true;
            
        m_handler = new Handler();
			
		// The FrameEditor starts hidden; the EditFrames toggle shows it.
		m_FrameEditor = new FrameEditor(this, m_FrameCount);
		((RelativeLayout)findViewById(R.id.Edit_SelectRegion_Layout)).addView(m_FrameEditor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		m_FrameEditor.getViewTreeObserver().addOnGlobalLayoutListener(this);
		m_FrameEditor.setListener(this);
		m_FrameEditor.setVisibility(View.INVISIBLE);
		        		
        m_FrameStart = 0;
        m_FrameEnd = m_FrameCount - 1;
        m_RefFrameIndex = 0;
        
        appContext = this;
        // ImageManager receives the starting reference frame before any task runs.
        ImageManager.setRefFrame(m_RefFrameIndex);
        
		// The buttons stay off until enableControls or refreshControls turns them on.
		setControlsEnabled(false);
		// Create inter Activity finish receiver
		IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.application.fotodanz.FINISH_EDIT_ACTIVITY");
	    // Lets another activity close this one by a local broadcast of the FINISH_EDIT_ACTIVITY
	    // action. onDestroy unregisters it.
	    LocalBroadcastManager.getInstance(this).registerReceiver(m_FinishReceiver, intentFilter);
	} 
	
	@Override 
	public void onStart()
    {
	    super.onStart();
    
	   	// Retrieve the reference frame when not editing an album animation
	    if (m_EditFileName == null)
	    {	    	
	    	if (m_Frame == null)
	    	{
		        // properties[2] and properties[3] are read as the display buffer's width and
		        // height.
		        int [] properties = new int [4];
		        ImageManager.getDisplayProperties(properties);

	        	m_Frame = new FrameBuffer();
	        	m_Frame.x = 0;
	        	m_Frame.y = 0;
	        	m_Frame.width = properties[2];
	        	m_Frame.height = properties[3];
	        	m_Frame.pixels = new int[m_Frame.width*m_Frame.height]; 
	    	}
        	m_FrameWidth = m_Frame.width;
        	m_FrameHeight = m_Frame.height;

	        // Copies the reference frame's pixels into m_Frame, whose array is sized width*height.
	        ImageManager.getDisplayBuffer(m_RefFrameIndex, m_Frame.pixels);
	        	        
	        m_EditView.setFrame(m_Frame);
	    }
	    
	    // After OK with no selections, the whole-frame rectangle sits in the EditView's own lists;
	    // clearing here removes it before any new tracing.
	    if (m_bFullFrame)
	    {
	    	m_EditView.clearSelections();
	    	m_bFullFrame=false;
	    }
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
                
        // Player bitmaps are freed on every resume, and the branch below reloads them when needed.
        if (m_AnimationPlayer != null)
        	m_AnimationPlayer.recycle();

        if (m_EditFileName == null)
        {
	        if (m_bFromCapture)
	        {
	        	m_EditView.setFrame(m_Frame);
	        	m_bFromCapture = false;
		        Log.i("EditActivity", "Entered m_bFromCapture");
	        }
	        else
			{
		        // On returning from preview in a capture edit, the still frame is cleared and the
		        // player reloads the saved edit with the current range, delay and mode.
		        if ((m_AnimationPlayer != null) && (m_AnimationReady == false))
		        {
		        	m_EditView.clearFrame();
		        	m_AnimationPlayer.stop();
		        	m_AnimationPlayer.load(AppPaths.workFolder + "edit");
		         	m_AnimationPlayer.setRange(m_FrameStart, m_FrameEnd);
		         	m_AnimationPlayer.setFrameDelay(m_FrameDelay);
		         	m_AnimationPlayer.setPlayMode(m_AnimationMode);
		         	
		        	Log.i("EditActivity", "Entered m_AnimationPlayer != null");
		        }
			}
        }
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        
        // Frame memory is freed on every stop, and m_Frame is set to null so that onStart rebuilds
        // it.
        m_EditView.releaseFrame();
        m_Frame = null;
    }
    
    @Override
    public void onDestroy()
    {
    	if (m_EditView != null)
    	{
        	m_EditView.release();
        	m_EditView = null;
    	}
    	
    	if (m_Button_Help != null)
    	{	
    		m_Button_Help.recycleBitmaps();
    		m_Button_Help = null;
    	}

    	m_CaptureButton.recycleBitmaps();
		m_CaptureButton = null;
		
    	if (m_Button_OK != null)
    	{	
			m_Button_OK.recycleBitmaps();
			m_Button_OK = null;
    	}
    		   	
	 	if (m_AnimationPlayer != null)
	 		m_AnimationPlayer.recycle();
	 	m_AnimationPlayer = null;
	 	
	 	if (m_FrameEditor != null)
	 	{
	 		m_FrameEditor = null;
	 	}
	 	
	 	LocalBroadcastManager.getInstance(this).unregisterReceiver(m_FinishReceiver);
	 	appContext = null;			
		
		super.onDestroy();		
    }

	// =================================================================================
    // @Method:         setControlsEnabled()
	// @Params:         Enable
	// =================================================================================
    private void setControlsEnabled(boolean Enable)
	{		
		// Switches all four buttons together. The FrameEditor and EditView touch handling are left
		// as they are.
		m_Button_EditFrames.setEnabled(Enable); 
		m_CaptureButton.setEnabled(Enable); 
		m_Button_Help.setEnabled(Enable);
		m_Button_OK.setEnabled(Enable);
	}

	// =================================================================================
	// @Method:        onActivityResult()
	// =================================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any result means the captured frame was already shown, so onResume takes the reload
    	// branch.
    	m_bFromCapture = false;
    	
    	switch(requestCode)
    	{
    		// Request 2 is the PreviewActivity started by OK. Result 0 with data brings back the
    		// play mode chosen there, and result 1 is passed to this activity's caller before
    		// finishing.
    		case 2:
    			switch (resultCode)
    			{
    				case 0:
    					if (data != null)
    					{
    				        m_AnimationMode = (PlayMode) data.getSerializableExtra("AnimationMode");
    				        m_FrameEditor.setPlayMode(m_AnimationMode);
    				        m_AnimationPlayer.setPlayMode(m_AnimationMode);
    					}
    			        break;

    				case 1:
    					// Pass the result on to the caller
    					setResult(1);
    					finish();    					
    			        break;
    			}
    	}
	}	

	// =================================================================================
	// @Method:        onBackPressed()
	// 
	// @Descr:			Override back key
	// =================================================================================
    @Override
    public void onBackPressed() 
    {    
    	// The flag is set before the dialog is built, so repeated back presses open only one
    	// dialog. No and cancel share one listener, while Yes goes to ModeChoiceClickListener.
    	if (!m_bCanceled)
    	{
    		m_bCanceled = true;
    		String Message;
    		if ("Album".equals(m_SourceMode))
    			Message = "Abort your edits and return to Album Mode?";
    		else
        		Message = "Abort your edits and return to Capture Mode?";

    		CancelFlagClickListener clearFlag = new CancelFlagClickListener(this);
    		(new AlertDialog.Builder(EditActivity.this))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(Message)
				 .setTitle("fotodanz+")
				 .setPositiveButton(R.string.alert_dialog_yes, new ModeChoiceClickListener(this))
				 .setNegativeButton(R.string.alert_dialog_no, clearFlag)
				 .setCancelable(true)
				 .setOnCancelListener(clearFlag)
				 .create()
				 .show();
    	}
    }

    // =================================================================================
	// @Method:        onBtnClick()
	// =================================================================================
	@Override public void onBtnClick(View v) 
	{
		switch (v.getId())
		{	        
			// Returns result 0 to the caller and closes without saving.
			case R.id.Edit_Btn_Capture:
    	        setResult(0);
	        	finish();
				break;

	        case R.id.Edit_Btn_OK:
		        // Zoom and pan go back to scale 1 in both the view and the player before leaving.
		        m_EditView.resetEditState();
		        int SelectionCount = m_EditView.getSelectionCount();
		        
		        // These are the EditView's own lists, so a rectangle added below remains in them
		        // afterwards.
		        ArrayList<short[]> xarray = m_EditView.getSelectionsX();
		        ArrayList<short[]> yarray = m_EditView.getSelectionsY();
		        // With no traced area, the selection becomes a closed rectangle inset one pixel
		        // from the edges. For 640x480 it runs (1,1), (639,1), (639,479), (1,479) and back
		        // to (1,1). No Path is added and the view's selection count is unchanged, so the
		        // view does not draw it.
		        if (SelectionCount == 0)
		        {
		        	// No selection: use the whole frame
		        	short [] dummy = new short[5];
		        	short [] dummyy = new short[5];
		        	dummy[0] = 1;
		        	dummyy[0] = 1;
		        	dummy[1] = (short)(m_Frame.width - 1);
		        	dummyy[1] = 1;
		        	dummy[2] = (short)(m_Frame.width - 1);
		        	dummyy[2] = (short)(m_Frame.height - 1);
		        	dummy[3] = 1;
		        	dummyy[3] = (short)(m_Frame.height - 1);
		        	dummy[4] = 1;
		        	dummyy[4] = 1;
		        	xarray.add(dummy);
		        	yarray.add(dummyy);

		        	SelectionCount++;
		        	m_bFullFrame = true;
		        }
		        else
		        	m_bFullFrame = false;
		        
	    		Intent intent = new Intent();
	    		intent.setClass(EditActivity.this, PreviewActivity.class);

    			intent.putExtra("FrameCount", m_FrameCount);

    			intent.putExtra("FrameWidth", m_Frame.width);
    			intent.putExtra("FrameHeight", m_Frame.height);
    			intent.putExtra("FrameDelay", m_FrameDelay);
    			intent.putExtra("RefFrameIndex", m_RefFrameIndex);
    			intent.putExtra("SelectionAreasCount", SelectionCount);

    			// Each polygon goes into its own pair of extras, SelectionPointsX_n and
    			// SelectionPointsY_n, for n from 0 to SelectionAreasCount - 1.
    			for (int count = 0; count < SelectionCount; count++)
    			{
    				short [] Xpoints = xarray.get(count);
    				short [] Ypoints = yarray.get(count);

    				intent.putExtra("SelectionPointsX_" + count, Xpoints);
    				intent.putExtra("SelectionPointsY_" + count, Ypoints);
    			}
    			intent.putExtra("FullFrame", m_bFullFrame ? 1:0);
    			intent.putExtra("ShowHelp", m_bShowHelpPending);
    			intent.putExtra("FrameStart", m_FrameStart);
    			intent.putExtra("FrameEnd", m_FrameEnd);
    	        intent.putExtra("AnimationMode", m_AnimationMode);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivityForResult(intent, 2);
				// Help is forwarded to the first preview only.
				m_bShowHelpPending = false;
				
    			// Clearing the album paths makes later onStart calls build m_Frame from
    			// ImageManager, as in a capture edit.
    			m_EditFileName = null;
    			m_FrameRefPath = null;
    			
    			m_EditView.setFrame(m_Frame);
    			// The base bitmap survives the recycle and is restored when the player had one.
    			Bitmap tmp = m_AnimationPlayer.getBaseBitmap();
    			m_AnimationPlayer.recycle();
    			if (tmp != null)
    				m_AnimationPlayer.setBaseBitmap(tmp);
    				
    		break;
	        	
		}
	}
	
	// =================================================================================
	// @Method:       onToggleOn()
	// 
	// @Descr:			Toggle button on
	// =================================================================================
	@Override public void onToggleOn(View v)
	{
		switch (v.getId())
		{	        
			case R.id.Edit_Btn_Help:
	        	m_HelpDialog.show(this, R.string.help_edit_plus, 0);	
				break;
				
			// Shown with the latest mode and delay, since preview may have changed the mode.
			case R.id.Edit_Btn_EditFrames:
				m_FrameEditor.setPlayMode(m_AnimationMode);
				m_FrameEditor.setFrameDelay(m_FrameDelay);
				m_FrameEditor.setVisibility(View.VISIBLE);
				break;
		}
	}

	// =================================================================================
	// @Method:       onToggleOff()
	// 
	// @Descr:			Toggle button off
	// =================================================================================
	@Override public void onToggleOff(View v)
	{
		switch (v.getId())
		{	        
			case R.id.Edit_Btn_EditFrames:
				m_FrameEditor.setVisibility(View.INVISIBLE);
				break;
		}
	}
    
    // =================================================================================
	// @Method:       onGlobalLayout()
	// =================================================================================
	@Override public void onGlobalLayout() 
	{             
		// Sized once: setting the layout params below starts another layout pass.
		if (m_bLayoutDone)
			return;
		RelativeLayout.LayoutParams params;
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.Edit_SelectRegion_Layout);

		params = (RelativeLayout.LayoutParams) m_EditView.getLayoutParams();
        // The player takes the EditView's layout params so it covers the same area.
        m_AnimationPlayer.setLayoutParams(params);
        
        m_MessageY = m_EditView.getTop() + layout.getTop() + ImageUtils.dpToPx(20, this);
        TextView helpTextCapture = (TextView)findViewById(R.id.editTextEditMessage);
        helpTextCapture.setText("Circle motion areas, trim frames and/or press OK to animate");        

        ImageUtils.dpToPx(210, this);				
		// The FrameEditor spans the layout: its top margin is the layout's top, its height is the
		// layout's height, and its bottom margin is the EditView's bottom.
		params = (RelativeLayout.LayoutParams) m_FrameEditor.getLayoutParams();
		params.bottomMargin = m_EditView.getBottom(); 
		params.topMargin = layout.getTop();
		params.height = layout.getHeight();
		m_FrameEditor.setLayoutParams(params);

		// An album edit with a reference image decodes that image into the EditView and runs
		// PrepareEditTask. Every other case shows m_Frame and runs AntiShakeTask.
		if (!m_bInit)
		{
			m_bInit = true;

			if ((m_EditFileName != null) && (m_FrameRefPath != null))
			{
				Bitmap bm = BitmapFactory.decodeFile(m_FrameRefPath);
				m_EditView.setFrameBitmap(bm);
				
				PrepareEditTask editTask = new PrepareEditTask(this);
				editTask.execute();
			}
			else
			{
				m_EditView.setFrame(m_Frame);
				AntiShakeTask task = new AntiShakeTask(this);
				task.execute();
			}
		}
		m_bLayoutDone = true;
	}
	
	/**
	 * Created as a field initialiser, so it exists before onCreate registers it.
	 */
	private BroadcastReceiver m_FinishReceiver = new FinishEditReceiver(this); 

	// =================================================================================
	// @Method:       onComplete()
	// =================================================================================	
	@Override public final void onComplete()
	{
        // Registered in onCreate as the help dialog's listener; turns the help toggle back off
        // when the dialog completes.
        m_Button_Help.switchOff(false);
	}

	@Override
	protected void onPause() 
	{
	   	super.onPause();
	}

    // =================================================================================
	// @Method:       onFrameRangeChanged()
    // =================================================================================
	@Override public final void onFrameRangeChanged(int Start, int Stop, int RefFrame)
	{
		m_FrameStart = Start;
		m_FrameEnd = Stop;
		m_RefFrameIndex = RefFrame;
		// A reference frame outside the new range moves to the range's start, so Start 3, Stop 10,
		// RefFrame 1 gives 3. ImageManager gets both the reference and the range, while the player
		// gets only the range.
		if ((m_RefFrameIndex < m_FrameStart) || (m_RefFrameIndex > m_FrameEnd))
			m_RefFrameIndex = m_FrameStart;
		ImageManager.setRefFrame(m_RefFrameIndex);
		ImageManager.setFramesRange(m_FrameStart, m_FrameEnd);
		m_AnimationPlayer.setRange(Start, Stop);
	}
    
	// =================================================================================
	// @Method:       onFrameSelected()
    // =================================================================================
	@Override public final void onFrameSelected(int Index)
	{
		m_AnimationPlayer.seekToFrame(Index);
	}
	
	// =================================================================================
	// @Method:       onPositionChanged()
    // =================================================================================
	@Override public final void onPositionChanged(int Position)
	{
		// The FrameEditor's position is used directly as the frame delay.
		m_FrameDelay = Position;
		m_AnimationPlayer.setFrameDelay(m_FrameDelay);
	}
    
	// =================================================================================
	// @Method:       onDataReady()
    // =================================================================================
	@Override public final void onDataReady(PlayMode mode)
	{
		m_AnimationMode = mode;
		m_AnimationPlayer.setPlayMode(m_AnimationMode);
	}

	// =================================================================================
	// Helpers used by the dialog listeners, the finish receiver and the edit tasks
	// =================================================================================
	void superOnBackPressed()
	{
		// Gives helpers access to Activity.onBackPressed, which skips this class's abort dialog.
		super.onBackPressed();
	}

	void showAntiShakeDialog()
	{
		// Any open dialog is dismissed first, so at most one is showing. A new one is made only
		// when anti-shake is required and the frames were bright enough.
		if (m_AntiShakeDialog != null)
			m_AntiShakeDialog.dismiss();
		m_AntiShakeDialog = null;
		if (m_bAntiShake && m_FrameBrightnessOk)
		{
			m_AntiShakeDialog = new CancellableProgressDialog(this, this, "Applying anti-shake...");
			m_AntiShakeDialog.show();
		}
	}

	void enableControls()
	{
		setControlsEnabled(true);
	}

	static void applyFrameCount(EditActivity activity)
	{
		activity.m_FrameEditor.setFrameCount(activity.m_FrameCount);
	}

	static void applyFrameRange(EditActivity activity)
	{
		// Runs the stored range back through onFrameRangeChanged so that ImageManager and the
		// player match the fields.
		activity.onFrameRangeChanged(activity.m_FrameStart, activity.m_FrameEnd, activity.m_RefFrameIndex);
	}

	static void refreshControls(EditActivity activity)
	{
		// Turns the four buttons on.
		activity.enableControls();
		// Help asked for with ShowHelp opens once its button works.
		if (activity.m_bShowHelp)
		{
			activity.m_bShowHelp = false;
			activity.m_Button_Help.switchOn(false);
		}
	}

	static void updateEditControls(EditActivity activity)
	{
		// Brings the FrameEditor up to date with the current mode and delay.
		activity.m_FrameEditor.setPlayMode(activity.m_AnimationMode);
		activity.m_FrameEditor.setFrameDelay(activity.m_FrameDelay);
	}

	static void onEditPrepared(EditActivity activity)
	{
		// The reference frame of the album animation, as onStart reads it after a capture.
		ImageManager.getDisplayBuffer(activity.m_RefFrameIndex, activity.m_Frame.pixels);
	}

	static void onMotionDetectionStart(EditActivity activity)
	{
		activity.showAntiShakeDialog();
	}

	static void restartCapture(EditActivity activity)
	{
		// Leaves through the default back handling, with no abort dialog.
		activity.superOnBackPressed();
	}

	/**
	 * Performs the same action as Yes in the abort dialog, unless the activity is already
	 * finishing.
	 */
	static void onEditCancelled(EditActivity activity)
	{
		// Nothing is left to edit: back to the capture or the album.
		if (!activity.isFinishing())
			new ModeChoiceClickListener(activity).onClick(null, 0);
	}
}
