/*
 * Shows two groups of radio buttons inflated from one layout, five for an effect and four for a
 * mode, and keeps the chosen index and button for each group. Clicks go to two shared listeners
 * built with a reference to this view. setEffectIndex and setModeIndex move the check mark and
 * record the index. Both indexes start at 0, and effect index 0 matches the button with id
 * effect_normal.
 */
package com.application.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.application.fotodanzPlus.R;

public class FilterOptionsView extends LinearLayout {
    int effectIndex;
    /**
     * Kept in layout-id order, which differs from the index order that setEffectIndex uses.
     */
    RadioButton[] effectButtons = new RadioButton[5];
    /**
     * Field initializers run before the constructor body, so both listeners exist before initViews
     * attaches them.
     */
    View.OnClickListener effectClickListener = new EffectClickListener(this);
    RadioButton[] modeButtons = new RadioButton[4];
    View.OnClickListener modeClickListener = new ModeClickListener(this);
    int modeIndex;
    RadioButton selectedEffectButton;
    RadioButton selectedModeButton;

    public FilterOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // With a null parent, the inflated root's own layout attributes are not applied, and
        // addView then gives it this LinearLayout's default layout parameters.
        addView(LayoutInflater.from(context).inflate(R.layout.filter_options, null, false));
        setGravity(Gravity.CENTER);
        this.effectIndex = 0;
        this.modeIndex = 0;
        this.effectButtons[0] = (RadioButton) findViewById(R.id.effect_bw);
        this.effectButtons[1] = (RadioButton) findViewById(R.id.effect_cool);
        this.effectButtons[2] = (RadioButton) findViewById(R.id.effect_normal);
        this.effectButtons[3] = (RadioButton) findViewById(R.id.effect_sepia);
        this.effectButtons[4] = (RadioButton) findViewById(R.id.effect_warm);
        this.modeButtons[0] = (RadioButton) findViewById(R.id.mode_1);
        this.modeButtons[1] = (RadioButton) findViewById(R.id.mode_2);
        this.modeButtons[2] = (RadioButton) findViewById(R.id.mode_3);
        this.modeButtons[3] = (RadioButton) findViewById(R.id.mode_4);
        for (int i = 0; i < 5; i++) {
            this.effectButtons[i].setOnClickListener(this.effectClickListener);
        }
        for (int i = 0; i < 4; i++) {
            this.modeButtons[i].setOnClickListener(this.modeClickListener);
        }
        // The selection fields are set here but no button is checked; only setEffectIndex and
        // setModeIndex call setChecked.
        this.selectedEffectButton = this.effectButtons[2];
        this.selectedModeButton = this.modeButtons[0];
    }

    public final int getEffectIndex() {
        return this.effectIndex;
    }

    public final int getModeIndex() {
        return this.modeIndex;
    }

    // Maps an effect index to its button, which follow a different order in the layout
    public final void setEffectIndex(int index) {
        // Unchecking all five buttons first leaves only the selected button checked.
        for (int i = 0; i < 5; i++) {
            this.effectButtons[i].setChecked(false);
        }
        // For example, index 1 selects effectButtons[0], the button with id effect_bw. An index
        // outside 0 to 4 matches no case, so the previous button is checked again while
        // effectIndex still takes the new value.
        switch (index) {
            case 0:
                this.selectedEffectButton = this.effectButtons[2];
                break;
            case 1:
                this.selectedEffectButton = this.effectButtons[0];
                break;
            case 2:
                this.selectedEffectButton = this.effectButtons[4];
                break;
            case 3:
                this.selectedEffectButton = this.effectButtons[1];
                break;
            case 4:
                this.selectedEffectButton = this.effectButtons[3];
                break;
        }
        this.selectedEffectButton.setChecked(true);
        this.effectIndex = index;
    }

    public final void setModeIndex(int index) {
        for (int i = 0; i < 4; i++) {
            this.modeButtons[i].setChecked(false);
        }
        // index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException after every
        // mode button has already been unchecked.
        this.selectedModeButton = this.modeButtons[index];
        this.selectedModeButton.setChecked(true);
        this.modeIndex = index;
    }

}
