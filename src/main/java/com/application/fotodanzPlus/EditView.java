/*
 * Displays one frame buffer fitted into the view and lets the user trace closed selection polygons
 * over it, with zoom and pan. onLayout works out the fit scale and a clip rectangle in frame
 * pixels. onDraw scales the canvas by fit times zoom, draws the pixels shifted by the pan offset,
 * then draws the trace in progress and the saved area paths. On lift, a trace with more than ten
 * points is closed and stored as a pair of point arrays plus a Path, as long as there are fewer
 * than six areas. The owning activity reads these point lists to build its selection extras.
 */
package com.application.fotodanzPlus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.Toast;

import com.application.common.FrameBuffer;
import com.application.widgets.AnimationPlayer;

import java.util.ArrayList;
import java.util.Arrays;

public class EditView extends ImageView 
{
	// *********************************************************************************
	// Constants
	// *********************************************************************************
	final private int strokeWidth = 4;		// Selection stroke width
		
    // =================================================================================
	// @Method:         Constructor:
	// =================================================================================
	public EditView(Context context) 
	{
		super(context);
		init(context);
	}

	public EditView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public EditView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

	// *********************************************************************************
	// Private Variables
	// *********************************************************************************
	private FrameBuffer 	m_FrameBuffer;
	/**
	 * Screen density in dpi, set by the activity.
	 */
	int 					m_Density;
	
	private Paint      		m_SelectionPaint;			// Reusable stroke paint
	private Paint      		m_FillPaint;				// Reusable fill paint
	private Paint      		m_GridPaint;
		
	/**
	 * Number of areas drawn. Index i pairs m_SelectionsX/Y[i] with m_Paths[i]. The lists can hold
	 * more entries than this count when the activity appends a rectangle.
	 */
	int 					m_SelectionCount;
	/**
	 * Points held in the trace in progress, including index 0; a value of 1 means only the start
	 * slot. onDraw draws one segment for each consecutive pair.
	 */
	int 					m_PointCount;

	/**
	 * Fixed 2048-slot buffers. Closing writes one extra point at index m_PointCount, so a trace
	 * has to stay under 2048 points.
	 */
	short [] 				m_PointsX;
	short [] 				m_PointsY;	
	
	ArrayList <short[]> 	m_SelectionsX;
	ArrayList <short[]> 	m_SelectionsY;

	float 					m_fTouchStartX;
	float 					m_fTouchStartY;
	/**
	 * m_fScale is the fit from onLayout and m_fZoom is the user zoom; onDraw multiplies them.
	 */
	float                   m_fScale=1.0f;
	float                   m_fZoom=1.0f;
	
	ArrayList<Path>			m_Paths;
	
	// Drawing clip rect coordinates
	int 					m_ClipLeft;
	/**
	 * Drawn area in frame pixels at zoom 1, set in onLayout; onDraw divides these values by
	 * m_fZoom.
	 */
	int 					m_ClipTop;	
	int 					m_ClipRight;
	int 					m_ClipBottom;
	
	private boolean 		m_bLayoutDone;
			
	// Gesture detector
	private GestureDetector m_GestureDetector;

	// App context
	Context 				m_Context;

	// Boundary point spacing params
	int 					m_PointIncrement;
	/**
	 * Both are derived in onLayout from the clip size.
	 */
	int 					m_StepSize;

	private int				m_LastX=0;
	private int             m_LastY=0;
	/**
	 * Pan offset in frame pixels. onDraw starts the bitmap at this pixel and shifts the traces by
	 * the same amount.
	 */
	int                     m_OffsetX;
	int                     m_OffsetY;
		
	// Panning mode: a long press while zoomed sets it, PanningOffRunnable clears it
	boolean                 m_bPanning;
	private boolean         m_bRedrawScheduled;
	
	// Handler for postponed operations
	Handler                 m_Handler;
	PanningOffRunnable      m_PanningOffTask;
	
	// Limits value to the range [min, max]
	static int clamp(int min, int value, int max)
	{
		// Returns min when value is below min, max when value is above max, and otherwise value.
		// So clamp(0, 15, 10) is 10 and clamp(0, -3, 10) is 0.
		if (value >= min)
		{
			if (value > max)
				min = max;
			else
				min = value;
		}
		return min;
	}
	
	// *********************************************************************************
	// init()
	// *********************************************************************************
	private void init(Context context) 
	{ 
		m_FrameBuffer = null; 

		// Store application context
		m_Context = context;
		
		// Selection stroke paint
		m_SelectionPaint = new Paint();
		m_SelectionPaint.setColor(Color.RED);
		m_SelectionPaint.setAntiAlias(true);
		m_SelectionPaint.setDither(true);
		m_SelectionPaint.setStyle(Paint.Style.STROKE);
		m_SelectionPaint.setStrokeJoin(Paint.Join.ROUND);
		m_SelectionPaint.setStrokeCap(Paint.Cap.ROUND);
		m_SelectionPaint.setStrokeWidth(strokeWidth);
		
		m_bLayoutDone = false;
		
		// Create gesture detector
		m_GestureDetector = new GestureDetector(m_Context, new EditViewGestureListener(this));
	
		// Initialize counts and pointers
		m_SelectionCount = 0;
		// Starts at one point, because slot 0 holds the start point that the closing step copies.
		m_PointCount = 1; 
		m_SelectionsX = new ArrayList<short[]>();
		m_SelectionsY = new ArrayList<short[]>();
		m_PointsX = new short[2048];
		m_PointsY = new short[2048];
		m_fTouchStartX = 0;
		m_fTouchStartY = 0;
		
		m_GridPaint = new Paint();
		m_GridPaint.setColor(Color.LTGRAY);
		m_GridPaint.setAntiAlias(true);
		m_GridPaint.setDither(true);
		m_GridPaint.setStyle(Paint.Style.STROKE);
		m_GridPaint.setStrokeJoin(Paint.Join.ROUND);
		m_GridPaint.setStrokeCap(Paint.Cap.ROUND);
		m_GridPaint.setStrokeWidth(2.0f);
		
		m_FillPaint = new Paint();
		m_FillPaint.setColor(Color.DKGRAY);
		m_FillPaint.setAntiAlias(true);
		m_FillPaint.setStyle(Paint.Style.FILL);
		m_FillPaint.setAlpha(160);
		
		m_Paths = new ArrayList<Path>();

        m_scaleDetector = new ScaleGestureDetector(m_Context, new EditViewScaleListener(this));
         
        m_Handler = new Handler();
        m_PanningOffTask = new PanningOffRunnable(this);
		
        setDrawingCacheEnabled(true);
        setKeepScreenOn(false);
	}

	// =================================================================================
	// @Method:       setFrame()
	// 
	// @Descr:        sets the frame buffer to display
	// =================================================================================
	public final void setFrame(FrameBuffer frame)
	{
	    // Keeps the caller's buffer itself. clearFrame and releaseFrame set its pixels to null,
	    // and the caller sees that change.
	    m_FrameBuffer = frame;	
        
        invalidate();
	}
	
	// =================================================================================
	// @Method:       setFrameBitmap()
	// 
	// @Descr:        convert bitmap to frame buffer
	// =================================================================================
	public final void setFrameBitmap(Bitmap bitmap)
	{
	    // Copies the bitmap's pixels into a new int buffer owned by this view. The requested
	    // layout refits only while m_bLayoutDone is false.
	    m_FrameBuffer = null;
		m_FrameBuffer = new FrameBuffer();
		m_FrameBuffer.x = 0;
		m_FrameBuffer.y = 0;
		
		m_FrameBuffer.width = bitmap.getWidth();
		m_FrameBuffer.height = bitmap.getHeight();
		m_FrameBuffer.pixels = new int[m_FrameBuffer.width * m_FrameBuffer.height];
	    bitmap.getPixels(m_FrameBuffer.pixels, 0, m_FrameBuffer.width, 0, 0, m_FrameBuffer.width, m_FrameBuffer.height);
        
        requestLayout();
        invalidate();
	}
	
	// =================================================================================
	// @Method:       setDensity()
	// =================================================================================
	public final void setDensity(int density)
	{
	    m_Density = density;
	}
	
	// =================================================================================
	// @Method:       setAnimationPlayer()
	// =================================================================================
    AnimationPlayer m_AnimationPlayer = null;
	public final void setAnimationPlayer(AnimationPlayer player)
	{
	    m_AnimationPlayer = player;
    }
    
    // =================================================================================
	// @Method:       clearFrame()
	// 
	// @Descr:        clear frame data
	// =================================================================================
	public final void clearFrame()
	{
		// Unlike releaseFrame, this leaves m_bLayoutDone set, so the existing fit stays.
		if ((m_FrameBuffer != null) && (m_FrameBuffer.pixels != null))
		{
			m_FrameBuffer.pixels = null;
			m_FrameBuffer = null;
		}
		
		invalidate();
	}
	
	// =================================================================================
	// @Method:       clearSelections()
	// 
	// @Descr:        remove all edit areas
	// =================================================================================
	public final void clearSelections()
	{
		// Works from the list size rather than m_SelectionCount, so a rectangle appended by the
		// activity without a Path is removed too. m_Paths is shortened only where an entry exists.
		m_SelectionCount = m_SelectionsX.size();
		for (int count = m_SelectionCount - 1; count >= 0; count--)
		{ 
			m_SelectionsX.remove(count);
			m_SelectionsY.remove(count);
			if (m_Paths.size() > count)
				m_Paths.remove(count);
		}
		m_SelectionCount = 0;
		m_PointCount = 1;
	}
	  
	// =================================================================================
	// @Method:       releaseFrame()
	// 
	// @Descr:        remove frame memory
	// =================================================================================
	public final void releaseFrame()
	{
		// Clears the layout flag so the next frame gets a new fit.
		m_bLayoutDone = false;

		if (m_FrameBuffer != null)
		{
			m_FrameBuffer.pixels = null;
			m_FrameBuffer = null;
		}
	}
	
	// =================================================================================
	// @Method:       resetEditState()
	// 
	// @Descr:        resets zoom and panning
	// =================================================================================
	public final void resetEditState()
	{
		m_fZoom = 1.0f;
		m_OffsetX = 0;
		m_OffsetY = 0;
		if (m_AnimationPlayer != null)
			m_AnimationPlayer.resetZoom();
		invalidate();
	}
	
	// =================================================================================
	// @Method:       release()
	// 
	// @Descr:        removes selection data
	// =================================================================================
	public final void release()
	{
		// Afterwards the lists, paints and detectors are null, so the view must not draw or take
		// touches again.
		clearSelections();

		releaseFrame();
		
		m_PointsX = null;
		m_PointsY = null;
		
		m_SelectionsX.trimToSize();
		m_SelectionsX = null;

		m_SelectionsY.trimToSize();
		m_SelectionsY = null;
		
		m_SelectionPaint = null;
		m_GridPaint = null;
		m_FillPaint = null;
		m_Paths.trimToSize();
		m_Paths = null;
		
		if (m_FrameBuffer != null)
		{
			m_FrameBuffer.pixels = null;
			m_FrameBuffer = null;
		}
		
		m_GestureDetector = null;
		m_scaleDetector = null;

		m_Handler = null;
		m_PanningOffTask= null;
		m_Path = null;
    }
	     
	// =================================================================================
	// @Method:       	onDraw()
	// @Params:       	Canvas
	// =================================================================================
	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		canvas.save();
		canvas.scale(m_fScale * m_fZoom, m_fScale * m_fZoom);
		
		// Clip to actual canvas
		Rect lpSrc = new Rect();
		// The clip is divided by zoom because the canvas scale already includes it; adding 0.5
		// rounds to the nearest pixel.
		lpSrc.set((int)(m_ClipLeft / m_fZoom + 0.5f),(int)(m_ClipTop / m_fZoom + 0.5f), (int)(m_ClipRight / m_fZoom + 0.5f), (int)(m_ClipBottom / m_fZoom + 0.5f));
		canvas.clipRect(lpSrc);
		
		// Draw frame background
		if ((m_FrameBuffer != null) && (m_FrameBuffer.pixels != null))
		{
			int FrameOffset = 0;
			int FrameWidth = m_FrameBuffer.width;
			// Index of the first pixel shown, at row m_OffsetY and column m_OffsetX. For example,
			// offset (10, 5) in a 640-wide frame gives 5*640+10 = 3210. Negative results are
			// raised to 0.
			FrameOffset = m_OffsetY * FrameWidth + m_OffsetX;
			FrameOffset = Math.max(0, FrameOffset);
	        try
	        {
				// Rows keep the full frame stride while the drawn size shrinks by the offset, so
				// the last pixel read is the frame's last. Errors are logged and drawing
				// continues.
				canvas.drawBitmap(m_FrameBuffer.pixels, FrameOffset, m_FrameBuffer.width, (float)(m_ClipLeft / m_fZoom), (float)(m_ClipTop / m_fZoom), m_FrameBuffer.width - m_OffsetX, m_FrameBuffer.height - m_OffsetY, true, null);
	        }
	        catch (Exception e)
	        {
	            Log.e("EditView.onDraw", e.getMessage());
	        }
		}
		
		// Compute coordinate offsets
		int xpos = (int)(-m_OffsetX + m_ClipLeft/m_fZoom);
		int ypos = (int)(-m_OffsetY + m_ClipTop/m_fZoom);
		
		// Show drawing process
		if(m_PointCount > 1)
		{
			for(int count = 1;count < m_PointCount; count++)
			{ 
				canvas.drawLine(m_PointsX[count-1] + xpos, m_PointsY[count-1] + ypos, m_PointsX[count] + xpos, m_PointsY[count] + ypos, m_SelectionPaint);
			}
		}

		// Draw selection areas
		for(int count = 0; count < m_SelectionCount; count++)
		{
			Path path = m_Paths.get(count);
			// Paths are stored in frame coordinates; each one is shifted for drawing and then
			// shifted back unchanged.
			path.offset(xpos, ypos);
			canvas.drawPath(path, m_GridPaint);
			canvas.drawPath(path, m_FillPaint);
			path.offset(-xpos, -ypos);
		}
		
		canvas.restore();
	}

	// *********************************************************************************
	// getSelectionCount()
	// *********************************************************************************
	public final int getSelectionCount()
	{
		return m_SelectionCount;
	}

	// *********************************************************************************
	// getSelectionsX()
	// *********************************************************************************
	public final ArrayList<short[]> getSelectionsX()
	{
		// Returns the live list, so changes made by callers appear here and in clearSelections.
		return m_SelectionsX;
	}

	// *********************************************************************************
	// getSelectionsY()
	// *********************************************************************************
	public final ArrayList<short[]> getSelectionsY()
	{
		return m_SelectionsY;
	}

	// *********************************************************************************
	// Copies the first newLength values (fallback for API 8 and below)
	// *********************************************************************************
	private static short[] copyShorts(short[] original, int newLength) 
	{
        // Reads original[0..newLength-1], so newLength must not exceed original's length.
        short[] copy = new short[newLength];
        for (int i = 0; i < newLength; i++)
            copy[i] = original[i];
        
        return copy;
    }

	// *********************************************************************************
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
        super.onLayout(changed, left, top, right, bottom);

        // Runs once per frame until releaseFrame. Aspect ratios are compared by cross-multiplying,
        // with no floats. Offsets are taken within the view, wherever its parent places it. A
        // 1080x1200 view and a 640x480 frame give 518400 < 768000, so width limits: scale
        // 1080/640 = 1.6875, height 810, top offset 195.
        if (!m_bLayoutDone && (m_FrameBuffer != null) && (right != 0) && (bottom != 0)) 
        {
        	int Width = right - left;
        	int Height =  bottom - top;
        	// When the view is relatively wider, height limits the fit and the image is centred
        	// horizontally. A 1920x1080 view with a 640x480 frame gives 921600 >= 691200, so the
        	// width is 1440, left is 240, the scale is 2.25, and the clip runs from (106,0) to
        	// (746,480).
        	if (Width*m_FrameBuffer.height >= Height*m_FrameBuffer.width)
        	{
        		int ScaledWidth = Height*m_FrameBuffer.width/m_FrameBuffer.height;
        		Width = ScaledWidth;
        		left = (right - left - Width)/2;
        		top = (bottom - top - Height)/2;
        		m_fScale = (float)Height/(float)m_FrameBuffer.height;
        	}
        	else if (Width*m_FrameBuffer.height < Height*m_FrameBuffer.width)
        	{
        		int ScaledHeight = Width*m_FrameBuffer.height/m_FrameBuffer.width;
        		// Here width limits the fit, so left comes out as 0 and only the vertical position
        		// is centred.
        		left = (right - left - Width)/2;
        		Height = ScaledHeight;
        		top = (bottom - top - Height)/2;
        		m_fScale = (float)Width/(float)m_FrameBuffer.width;
        	}
        	m_ClipLeft = (int)(left / m_fScale);
        	m_ClipTop = (int)(top / m_fScale);
        	m_ClipRight = (int)((Width + left) / m_fScale);
        	m_ClipBottom = (int)((Height + top) / m_fScale);
	        
			// Point spacing relative to the clip area, wider on N7000/N7100 devices
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung") && (android.os.Build.MODEL.equalsIgnoreCase("N7100") || android.os.Build.MODEL.equalsIgnoreCase("N7000")))
				m_PointIncrement = (m_ClipRight - m_ClipLeft) * 6 / 100;
			else
				m_PointIncrement = (m_ClipRight - m_ClipLeft) * 4 / 100;
			// With the 640-by-480 clip above, integer division gives an increment of 25 and a step
			// of 9.
			m_StepSize = (m_ClipBottom - m_ClipTop) * 2 / 100;
			
			
	    	m_bLayoutDone = true;
        }
	}
	
	// =================================================================================
	// @Method:         onTouchEvent()
	// 
	// @Descr:			closes the traced selection area on touch up
	// =================================================================================
	Path m_Path;
	private ScaleGestureDetector m_scaleDetector;
	
	@SuppressLint("NewApi")
	@Override public boolean onTouchEvent(MotionEvent event) 
	{
		// Both detectors see every event before the action switch.
		m_scaleDetector.onTouchEvent(event);
		
		int xPos, yPos;
		
		m_GestureDetector.onTouchEvent(event);
		// Capture touch event coordinates
		xPos = (int) event.getX();
		yPos = (int) event.getY();
		

		switch (event.getAction())
		{
			case MotionEvent.ACTION_MOVE:
	    		m_LastX = xPos;
	    		m_LastY = yPos;
				break;
				
			// Action up
			case MotionEvent.ACTION_UP:
				// Schedules the delayed panning-off task two seconds after lift while panning.
				if (m_bPanning)
					m_Handler.postDelayed(m_PanningOffTask, 2000);
				
                // A trace becomes an area only if it has more than ten points and fewer than six
                // areas exist; otherwise it is dropped. Closing copies point 0 to the end, so 11
                // points become 12, and the stored arrays are cut to that length.
                if (m_SelectionCount < 6 && m_PointCount > 10)
				{
					// Add initial point to close polygon
					m_PointsX[m_PointCount] = m_PointsX[0];
					m_PointsY[m_PointCount] = m_PointsY[0];
					m_PointCount++;
					
					// Copy array elements
				    short [] dummyX, dummyY;
				    if (android.os.Build.VERSION.SDK_INT > 8)
				    {
					    dummyX = Arrays.copyOf(m_PointsX, m_PointCount);
					    dummyY = Arrays.copyOf(m_PointsY, m_PointCount);
				    }
				    else
				    {
				    	dummyX = copyShorts(m_PointsX, m_PointCount);
				    	dummyY = copyShorts(m_PointsY, m_PointCount);
				    }
					m_SelectionsX.add(dummyX);
					m_SelectionsY.add(dummyY);
					m_PointCount = 1;
					m_SelectionCount++;
				    // m_Paths keeps this Path object itself, so m_Path must be non-null when a
				    // trace closes.
				    m_Path.close();
				    m_Paths.add(m_Path);
 				    invalidate();
 				    
					// Display toast
					Toast tip = Toast.makeText(m_Context, "Double tap to redraw", Toast.LENGTH_SHORT);
					tip.setGravity(Gravity.TOP, 0, 100);
				    tip.show();
				}
				else
				{
					// Reset count
					m_PointCount = 1;
				    invalidate();	// Erase drawing
				}
				break;
		}
		
		// Returns true for every event so the view keeps receiving the rest of the gesture.
		return true;
	}

}
