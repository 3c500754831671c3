/*
 * Builds and shows a report dialog as soon as it is constructed, then posts the chosen reason,
 * optional text and device details to a report endpoint. The constructor calls showReportDialog,
 * which fills the radio group from seven string resources. The radio listener writes
 * selectedIndex, which the OK handler later reads to pick the option text. Options at index 4 and
 * above reveal a text field and need more than four characters before sending. sendReport posts
 * asynchronously and shows a toast based on the server's JSON reply or the HTTP failure code.
 */
package es.renlavik.telegram.themes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.renlavik.telegram.themes.util.Security;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDialog {
    /**
     * Index of the checked radio button within the group, or -1 until the user picks one; it is
     * shared by the radio listener, the OK handler and the posted reportId.
     */
    private int selectedIndex;
    private Context context;
    private String title;
    private List<String> reportOptions;

    public ReportDialog(Context context, String title) {
        this.context = context;
        this.title = title;
        selectedIndex = -1;
        showReportDialog();
    }

    /**
     * Returns "v" + versionName + " (" + versionCode + ")". If the package is missing and its name
     * lacks "beta", it retries once with a fixed beta package name. That name contains "beta", so
     * recursion stops there, and a second miss returns "v (-1)" because ver keeps its empty
     * starting value.
     */
    private String getAppVersion(String nombrepaquete) {
        String ver = "";
        int ver_code;
        try {
            PackageInfo pi;

            PackageManager manager = context.getPackageManager();
            pi = manager.getPackageInfo(nombrepaquete, 0);
            ver = "" + pi.versionName;
            ver_code = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            if(!nombrepaquete.contains("beta")) {
                return getAppVersion("org.telegram.plus.beta");
            }
            ver_code = -1;
        }
        return "v" + ver + " (" + ver_code + ")";
    }

    /**
     * Every field goes into form-encoded request params; the two stored error strings fall back to
     * "-" when no value was saved.
     */
    private void sendReport(String title, String msg, String report) {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("reportId", selectedIndex);
        params.put("report", report);
        params.put("msg", msg);
        params.put("id", ThemeUtils.getAndroidId(context));
        params.put("packageName", context.getPackageName());
        params.put("ver", getAppVersion(context.getPackageName()));
        params.put("model", Build.BRAND + " " + Build.MODEL);
        params.put("aVer", Build.VERSION.RELEASE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        params.put("E0", sharedPreferences.getString("downloadError", "-"));
        params.put("E1", sharedPreferences.getString("applyError", "-"));
        // The signature hash is optional: if the package lookup fails or yields no signature
        // array, the exception is logged and the hashcode param is left out.
        try {
            params.put("hashcode", "" + context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode());
        } catch(PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Returning false from getUseSynchronousMode keeps the callbacks on the Looper thread that
        // started the request, such as the UI thread, so the Toasts inside them can be shown.
        httpClient.post(Security.getReportURL(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String s = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // The reply must be JSON with string fields success and reason. Success 1
                        // with reason "ok" shows the sent toast, 0 shows the generic error, and -1
                        // shows the server's reason text. Any other value, or 1 with a different
                        // reason, stays silent, and a missing field or non-JSON body is only
                        // logged.
                        String success = jsonObject.getString("success");
                        String reason = jsonObject.getString("reason");
                        switch (Integer.parseInt(success)) {
                            case 1:
                                if(reason.equals("ok")) {
                                    Toast.makeText(context, context.getString(R.string.ReportSent), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 0:
                                Toast.makeText(context, context.getString(R.string.ReportError), Toast.LENGTH_SHORT).show();
                                break;
                            case -1:
                                Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Non-2xx replies and connection failures land here: 404 and 500 get specific
                // texts, and every other code gets the generic message.
                if (statusCode == 404) {
                    Toast.makeText(context, "Requested resource not found", Toast.LENGTH_SHORT).show();
                } else if (statusCode == 500) {
                    Toast.makeText(context, "Something went wrong at server end", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * The listeners below capture the dialog created before them and use it to toggle the OK
     * button as the selection or text changes.
     */
    public void showReportDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.radiobutton_dialog,null);
        EditText editText = view.findViewById(R.id.editTextDialogUserInput);

        RadioGroup radio_g = view.findViewById(R.id.radio_group);
        // build alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(view);

        alertDialogBuilder.setTitle(context.getString(R.string.menu_item_report));
        alertDialogBuilder.setMessage(title);

        alertDialogBuilder
                .setPositiveButton(R.string.btnOK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                String msg = editText.getText().toString();
                                // Indices 0–3 send without text, while 4 and above need at least
                                // five characters; for example, index 5 with "abcd" is rejected
                                // and with "abcde" is sent. An index of -1 (nothing picked) fails
                                // both tests.
                                if((selectedIndex > -1 && selectedIndex < 4) || (selectedIndex >= 4 && msg.length() > 4)) {
                                    sendReport(title, msg, reportOptions.get(selectedIndex));
                                } else {
                                    Toast.makeText(context, "Please add report details", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = alertDialogBuilder.create();
        // Enables OK whenever the field holds more than four characters. Since this ignores the
        // selection, the click handler repeats the full check.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 4) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        reportOptions = new ArrayList<>();
        reportOptions.add(context.getString(R.string.Report1));
        reportOptions.add(context.getString(R.string.Report2));
        reportOptions.add(context.getString(R.string.Report3));
        reportOptions.add(context.getString(R.string.Report4));
        reportOptions.add(context.getString(R.string.Report5));
        reportOptions.add(context.getString(R.string.Report6));
        reportOptions.add(context.getString(R.string.Report7));

        // The listener is set before the buttons are added; adding unchecked RadioButtons does not
        // fire it, so selectedIndex stays -1 until the user taps one.
        radio_g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                View radioButton = radioGroup.findViewById(checkedId);
                // indexOfChild maps the checked view to its position, which matches the
                // reportOptions index because the buttons are added in list order after
                // removeAllViews.
                selectedIndex = radioGroup.indexOfChild(radioButton);
                if(selectedIndex >= 4) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    editText.setVisibility(View.VISIBLE);
                    editText.requestFocus();
                    // With seven options, index 6 is last and gets the more-details hint, while 4
                    // and 5 ask for a theme name.
                    if(radioGroup.getChildCount() - 1 == selectedIndex) {
                        //La ultima no lleva "otros"
                        editText.setHint(R.string.MoreDetails);
                    } else {
                        editText.setHint(R.string.NameOfOtherTheme);
                    }
                } else {
                    editText.setVisibility(View.GONE);
                    if(selectedIndex > -1) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            }
        });
        // Clears any children from the inflated layout so child positions start at 0 and line up
        // with reportOptions.
        radio_g.removeAllViews();
        for (int i = 0; i < reportOptions.size(); i++) {
            RadioButton rdbtn = new RadioButton(context);
            rdbtn.setText(reportOptions.get(i));
            radio_g.addView(rdbtn);
        }
        dialog.show();
        // AlertDialog buttons exist only after show(), so OK can be disabled only here; it stays
        // off until a radio choice or the text length enables it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
