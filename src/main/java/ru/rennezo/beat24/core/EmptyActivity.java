/*
 * Activity that finishes itself as soon as it is created, showing nothing.
 */
package ru.rennezo.beat24.core;

import android.app.Activity;
import android.os.Bundle;

public final class EmptyActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
