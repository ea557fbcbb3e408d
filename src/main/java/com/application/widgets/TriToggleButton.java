package com.application.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Кнопка с тремя состояниями, переключаемыми по кругу при нажатии. */
public class TriToggleButton extends ImageButton
{
    private String tag = "CustomButtonExample";
	// Текущее логическое состояние (0..2)
    private int toggleState = 0;
    
    // Переключение состояний по кругу: 0 -> 1 -> 2 -> 0
    @Override
    public boolean performClick()
    {
    	// Advances before super.performClick(), so click listeners already see the new value. 2
    	// wraps to 0.
    	toggleState++;
        if (toggleState > 2)
            toggleState = 0;

        return super.performClick();
    }
	
    // Задать извне текущее состояние
    public final void setState(int value)
    {
    	// Values outside 0..2 are ignored and the current state is kept.
    	if (value >= 0 && value < 3)
            toggleState = value;
    }
    
    // Получить текущее состояние
    public final int getState()
    {
    	return toggleState;
    }

	public TriToggleButton(Context context) {
		super(context);
	}
	
	public TriToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TriToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
