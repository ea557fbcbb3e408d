package com.application.fotodanzPlus;

import android.content.DialogInterface;

/**
 * OK handler for the filter options dialog. Effects and modes share activeFilter as their index,
 * so each slot pairs one effect with one mode.
 */
final class FilterDialogClickListener implements DialogInterface.OnClickListener {
	final PreviewActivity activity;
	FilterDialogClickListener(PreviewActivity a) {
		activity = a;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    // Store the options dialog's values in the active filter's slot
	    activity.filterEffects[activity.activeFilter] = activity.filterOptionsView.getEffectIndex();
	    activity.filterModes[activity.activeFilter] = activity.filterOptionsView.getModeIndex();
	    // Apply the selected filter
	    PreviewActivity.applyFilterSelection(activity, activity.activeFilter);
    	PreviewActivity.finishFilterChange(activity);
	}
}
