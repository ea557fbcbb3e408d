/*
 * Callback interface that receives the clicked View through onBtnClick.
 */
package com.application.listener;

import android.view.View;

public interface ButtonClickListener {
    void onBtnClick(View v);
}
