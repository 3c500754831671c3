/*
 * Switch preference whose bound row lets the title wrap onto several lines and caps the summary at
 * three lines; all other behaviour comes from SwitchPreference.
 */
package es.renlavik.telegram.themes.objects;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MoreLinesSwitchPreference extends SwitchPreference {

    public MoreLinesSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MoreLinesSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // The views are adjusted only after super has bound them.
        super.onBindView(view);
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        // The null checks cover row layouts that lack a title or summary view.
        if (textView != null) {
            textView.setSingleLine(false);
        }
        textView = (TextView) view.findViewById(android.R.id.summary);
        if (textView != null) {
            textView.setMaxLines(3);
        }
    }
}
