/*
 * Builds and shows a report dialog for a named item, then posts the chosen report to a server. The
 * constructor shows the dialog at once. showReportRadioDialog fills a radio group from a list of
 * seven report texts whose positions match the button positions, and a radio listener and a text
 * watcher together decide when OK is enabled. On OK, sendReportToServer posts the chosen index and
 * its text with the typed details, device and version data and two stored error strings. It also
 * logs an analytics event and reports the outcome with a toast.
 */
package es.renlavik.telegram.themes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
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

import com.google.firebase.analytics.FirebaseAnalytics;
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

public class ReportRadioDialog {

    private Context mContext;
    private String name;
    /**
     * Position of the checked radio button, which is also the index into stringList and is sent as
     * reportId; -1 means nothing has been checked yet.
     */
    private int radioGroupSelected;
    private List<String> stringList;

    public ReportRadioDialog(Context context, String name) {
        mContext = context;
        this.name = name;

        radioGroupSelected = -1;

        showReportRadioDialog();
    }

    /**
     * Returns "v<name> (<code>)", so name 2.1 and code 40 give "v2.1 (40)". If the package is not
     * found and its name lacks "beta", the lookup is retried once with a fixed beta package name,
     * which stops the recursion. If that lookup also fails, the result is "v (-1)".
     */
    private String getVersionInfo(String packageName) {
        String versionName = "";
        int versionCode;
        try {
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            versionName += pinfo.versionName;
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            if (!packageName.contains("beta"))
                return getVersionInfo("org.telegram.plus.beta");

            versionCode = -1;
        }

        return "v" + versionName + " (" + versionCode + ")";
    }

    private void sendReportToServer(String title, String msg, String report) {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("reportId", radioGroupSelected);
        params.put("report", report);
        params.put("msg", msg);
        params.put("id", Utility.getID(mContext));
        params.put("packageName", mContext.getPackageName());
        params.put("ver", getVersionInfo(mContext.getPackageName()));
        params.put("model", Build.BRAND + " " + Build.MODEL);
        params.put("aVer", Build.VERSION.RELEASE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The last stored download and apply error texts, or "-" when none has been saved.
        params.put("E0", prefs.getString("downloadError", "-"));
        params.put("E1", prefs.getString("applyError", "-"));

        Bundle analyticsParams = new Bundle();
        analyticsParams.putString("title", title);
        analyticsParams.putString("report", report);
        analyticsParams.putString("reportId", String.valueOf(radioGroupSelected));
        analyticsParams.putString("msg", msg);
        analyticsParams.putString("id", Utility.getID(mContext));
        // The analytics event is logged before the request is sent, so it is recorded whether or
        // not the post later succeeds.
        FirebaseAnalytics.getInstance(mContext).logEvent("Report", analyticsParams);

        try {
            PackageInfo thatPkg = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the hash code of the first signing certificate is sent. If the package lookup
            // fails or the signatures array is null, the hashcode field is left out and the report
            // is still posted.
            String sig = "" + thatPkg.signatures[0].hashCode();
            params.put("hashcode", sig);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        AsyncHttpClient httpHandler = new AsyncHttpClient();
        httpHandler.post(Security.getReportURL(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                try {
                    String _response = new String(response, "UTF-8");

                    try {
                        JSONObject jsonObj = new JSONObject(_response);
                        // The server sends its success code as a string plus a reason. 1 with
                        // reason "ok" shows the success toast, 0 shows the failure toast and -1
                        // shows the server's own reason text; any other code shows nothing.
                        String success = jsonObj.getString("success");
                        String reason = jsonObj.getString("reason");
                        int successInt = Integer.parseInt(success);
                        if (successInt == 1) {
                            if (reason.equals("ok"))
                                Toast.makeText(mContext, mContext.getString(R.string.checktoast_success), Toast.LENGTH_SHORT).show();
                        } else if (successInt == 0) {
                            Toast.makeText(mContext, mContext.getString(R.string.checktoast_failed), Toast.LENGTH_SHORT).show();
                        } else if (successInt == -1) {
                            Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Non-success responses and connection failures land here; only 404 and 500 get
                // their own messages.
                if (statusCode == 404) {
                    Toast.makeText(mContext, "Requested resource not found", Toast.LENGTH_SHORT).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mContext, "Something went wrong at server end", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    public void showReportRadioDialog() {
        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.content_report, null);

        final EditText userInput = promptsView.findViewById(R.id.reportEditText);

        RadioGroup radioGroup = promptsView.findViewById(R.id.reportRadioGroup);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(mContext.getString(R.string.report_details_hint));
        alertDialogBuilder.setMessage(name);

        alertDialogBuilder
                .setPositiveButton(R.string.btnOK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String msgText = userInput.getText().toString();
                                // options from index 4 on need written details
                                if (radioGroupSelected > -1 && radioGroupSelected < 4 || radioGroupSelected >= 4 && msgText.length() > 4) {
                                    String report = stringList.get(radioGroupSelected);
                                    sendReportToServer(name, msgText, report);
                                } else {
                                    Toast.makeText(mContext, "Please add report details", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton(R.string.btnCancel, null);

        // The dialog is created before the listeners are attached so they can reach its OK button,
        // which they only look up after the dialog is showing.
        final AlertDialog dialog = alertDialogBuilder.create();
        userInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enables OK only once the details hold at least five characters, the same bound
                // the OK handler checks before sending.
                if (editable.length() > 4) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // The order fixes what each index means: entries 0 to 3 can be sent alone, entries 4 to 6
        // need typed details, and the last entry gets its own hint.
        stringList = new ArrayList<>();
        stringList.add(mContext.getString(R.string.report_item_p1));
        stringList.add(mContext.getString(R.string.report_item_p2));
        stringList.add(mContext.getString(R.string.report_item_p3));
        stringList.add(mContext.getString(R.string.report_item_p4));
        stringList.add(mContext.getString(R.string.report_item_v1));
        stringList.add(mContext.getString(R.string.report_item_v2));
        stringList.add(mContext.getString(R.string.report_item_o1));

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = group.findViewById(checkedId);
                // The child position is used rather than the view id because the buttons are
                // created in code in stringList order, so the position equals the list index.
                radioGroupSelected = group.indexOfChild(radioButton);

                // OK is enabled only while the details hold more than 4 characters; the text
                // watcher follows later edits.
                if (radioGroupSelected >= 4) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(userInput.getText().length() > 4);
                    userInput.setVisibility(View.VISIBLE);
                    userInput.requestFocus();
                    if (group.getChildCount() - 1 == radioGroupSelected)
                        userInput.setHint(R.string.report_details_hint2);
                    else
                        userInput.setHint(R.string.report_details_hint1);
                } else {
                    userInput.setVisibility(View.GONE);
                    if (radioGroupSelected > -1)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        // Removes any buttons already in the layout, so the group holds only the generated ones
        // and child positions line up with stringList.
        radioGroup.removeAllViews();

        for (int i = 0; i < stringList.size(); i++)
        {
            RadioButton newRadioButton = new RadioButton(mContext);
            newRadioButton.setText(stringList.get(i));
            radioGroup.addView(newRadioButton);
        }

        dialog.show();
        // OK starts disabled until a choice is made. This call comes after show because the
        // dialog's buttons only exist once it has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
