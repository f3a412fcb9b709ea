/*
 * Applies the theme before the base onCreate so that it takes effect, then keeps the soft keyboard
 * hidden and hands the layout's text field to the base class.
 */
package com.zalvaza.hobbyfarmshow2;

import android.os.Bundle;
import android.view.WindowManager;

import core.HCActivity;

public class LaunchActivity extends HCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.main);
        setEditText(findViewById(R.id.edittext));
    }
}
