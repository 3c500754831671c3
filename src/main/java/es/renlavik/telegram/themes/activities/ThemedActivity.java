package es.renlavik.telegram.themes.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import es.renlavik.telegram.themes.ThemeHelper;

/**
 * Activity that takes the user's colours and night mode from ThemeHelper before its views are
 * made.
 */
public class ThemedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
    }
}
