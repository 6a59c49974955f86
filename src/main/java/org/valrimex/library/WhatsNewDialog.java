/*
 * Shows a dialog with release notes taken from the asset changelog.txt, followed by the text of
 * eula.txt, both rendered as one HTML page in a WebView. show compares the app's version code with
 * the one stored in a private preferences file and opens the dialog once per version unless the
 * "not again" box was ticked. The box's state is written back when the dialog is dismissed, and
 * forceShow skips both checks. getHTMLChangelog feeds the changelog line by line to parseLine,
 * which gathers one version block in a ParserBuffer and emits it as HTML when a blank line ends
 * it.
 */
package org.valrimex.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WhatsNewDialog {
    private static final String TAG = "ChangeLogDialog";
    private static final String WHATS_NEW_LAST_SHOWN = "whats_new_last_shown";
    private static final String WHATS_NEW_NOT_AGAIN = "whats_new_not_again";
    private final SharedPreferences whatsNewPrefs;
    /**
     * Read once in the constructor, so a change saved when the dialog closes affects show only on
     * a new instance.
     */
    private final boolean notAgainStatus;

    private final Activity mContext;

    /**
     * CSS placed in the head of the generated page; setStyle replaces it as a whole.
     */
    private String mStyle = "h1 { margin-left: 0px; font-size: medium; color: #2D9EDF;}" +
            "li { margin-left: 0px; }" +
            "ul { padding-left: 20px; }" +
            ".summary { font-size: 9pt; color: #606060; display: block; clear: left; }" +
            ".date { font-size: 9pt; color: #606060;  display: block; }";

    /**
     * Holds the version block being parsed; versions counts how many blocks have been written out.
     */
    class ParserBuffer {
        int versions = 0;
        String version = null;
        String date;
        String summary;
        ArrayList<String> changes = new ArrayList<String>();
    }

    public WhatsNewDialog(Activity context) {
        this.mContext = context;
        this.whatsNewPrefs = PreferenceWrapper.getSharedPreferences(context, "whatsnew", Context.MODE_PRIVATE);
        notAgainStatus = whatsNewPrefs.getBoolean(WHATS_NEW_NOT_AGAIN, false);
    }

    private int getAppVersionCode() {
        // Stays 0 when the package lookup fails; with no stored value, which also defaults to 0,
        // show then never opens the dialog.
        int versionCode = 0;

        try {
            versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    protected Activity getContext() {
        return mContext;
    }

    private String getAppVersion() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            // An empty version name leaves the title ending in a bare "v".
            return "";
        }
    }

    private String parseDate(String dateToParse) {
        SimpleDateFormat simpleUSFormat = new SimpleDateFormat("MM/dd/yyyy");
        String date = dateToParse;

        try
        {
            Date parsed = simpleUSFormat.parse(dateToParse);
            date = DateFormat.getDateFormat(getContext()).format(parsed);
        } catch(ParseException e) {
            // ignore
        }

        return date;
    }

    private void parseLine(StringBuilder str, String line, ParserBuffer buffer) {
        // A blank or null line ends the block; if a version heading was seen, the block is written
        // as heading, summary, then a list of changes, whatever their order in the file.
        if (line == null || line.equals("")) {
            if (buffer.version != null) {
                str.append("<h1>").append(buffer.version).append("</h1>");

                if (buffer.date != null) {
                    str.append("<span class='date'>").append(buffer.date).append("</span>");
                }

                if (buffer.summary != null) {
                    str.append("<span class='summary'>").append(HtmlTools.stringToHTMLString(buffer.summary)).append("</span>");
                }

                if (buffer.changes.size() > 0) {
                    str.append("<ul class='log'>");
                    for (int i = 0; i < buffer.changes.size(); i++) {
                        str.append("<li>" + HtmlTools.stringToHTMLString(buffer.changes.get(i)) + "</li>");
                    }
                    str.append("</ul>");
                }
                buffer.versions++;
            }

            // Fields are reset even when no version was pending, so consecutive blank lines
            // produce nothing.
            buffer.version = null;
            buffer.date = null;
            buffer.summary = null;
            buffer.changes.clear();
        } else {
            // In a block, the first line is the version heading. Lines starting with +, -, * or !
            // are changes with their first two characters dropped and trimmed, so "+ Fix crash"
            // becomes "Fix crash". Any other line is appended to the summary with no separator.
            if (buffer.version == null) {
                buffer.version = line;
            } else if (line.matches("^[\\+\\-\\*\\!].*")) {
                // Math.min keeps a one-character line such as "+" from throwing; it yields an
                // empty item.
                buffer.changes.add(line.substring(Math.min(2, line.length())).trim());
            } else {
                if (buffer.summary == null) {
                    buffer.summary = "";
                }
                buffer.summary += line;
            }
        }
    }

    private String getStyle() {
        return String.format("<style type=\"text/css\">%s</style>", mStyle);
    }

    public void setStyle(String style) {
        mStyle = style;
    }

    /**
     * Each line is HTML-escaped and followed by a line break. A read failure leaves whatever was
     * read, but the surrounding page is always returned.
     */
    private String getHTMLEULA() {
        StringBuilder eula = new StringBuilder();
        eula.append("<html><head>");
        eula.append(getStyle());
        eula.append("</head><body>");
        eula.append("<h1>EULA</h1><pre>");
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(mContext.getAssets().open("eula.txt")));
            String line = in.readLine();
            while (line != null) {
                eula.append(HtmlTools.stringToHTMLString(line) + "<br>");
                line = in.readLine();
            }
            in.close();
        } catch (IOException e) {
        }
        eula.append("</pre></body></html>");
        return eula.toString();
    }

    private String getHTMLChangelog(int versionMax) {
        StringBuilder str = new StringBuilder();
        str.append("<html><head>");
        str.append(getStyle());
        str.append("</head><body>");
        ParserBuffer buffer = new ParserBuffer();
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(mContext.getAssets().open("changelog.txt")));
            String line = in.readLine();
            while (line != null) {
                parseLine(str, line, buffer);
                // A positive versionMax stops reading once that many blocks are written; with 2,
                // the loop breaks right after the second blank line. Zero or less reads the whole
                // file.
                if ((versionMax > 0) && (buffer.versions >= versionMax)) {
                    break;
                }
                line = in.readLine();
            }
            in.close();
        } catch (IOException e) {
        }
        // Flushes a last block that no blank line ended; after an early break the buffer was
        // already reset, so nothing more is emitted.
        parseLine(str, null, buffer);
        str.append("</body></html>");
        // Without at least one version block, the changelog part is dropped entirely.
        return buffer.versions > 0 ? str.toString() : "";
    }

    public void show(int versionMax) {
        int appVersion = getAppVersionCode();
        int versionLast = whatsNewPrefs.getInt(WHATS_NEW_LAST_SHOWN, 0);

        // The version code is stored as soon as the dialog is requested, so it counts as seen even
        // if showDialog returns early.
        if (versionLast != appVersion && notAgainStatus == false) {
            showDialog(versionMax);
            SharedPreferences.Editor editor = whatsNewPrefs.edit();
            editor.putInt(WHATS_NEW_LAST_SHOWN, appVersion);
            PreferenceWrapper.apply(editor);
        }
    }

    public void forceShow(int versionMax) {
        showDialog(versionMax);
    }

    protected void showDialog(int versionMax) {
        Resources resources = null;
        String packageName = mContext.getPackageName();
        try {
            // Strings come from the resources of the app's own package; if that lookup fails, no
            // dialog is shown.
            resources = mContext.getPackageManager().getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        String title = String.format("%s v%s", new Object[]{
                resources.getString(R.string.title_changelog),
                getAppVersion()
        });

        String changelog = getHTMLChangelog(versionMax);

        String eula = getHTMLEULA();

        String html = changelog + eula;

        String ok = resources.getString(android.R.string.ok);
        if (html.length() != 0) {
            View view = mContext.getLayoutInflater().inflate(R.layout.changelog, null, false);
            WebView web = view.findViewById(R.id.webview);
            web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            final CheckBox notAgain = view.findViewById(R.id.not_again);
            notAgain.setChecked(notAgainStatus);
            final AlertDialog d = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setView(view)
                    .setPositiveButton(ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface di) {
                                    di.dismiss();
                                }
                            })
                    .create();

            // OK and back both end in dismissal, so this is the one place the checkbox is saved,
            // and only when its value changed.
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (notAgain.isChecked() != notAgainStatus) {
                        SharedPreferences.Editor editor = whatsNewPrefs.edit();
                        editor.putBoolean(WHATS_NEW_NOT_AGAIN, notAgain.isChecked());
                        PreferenceWrapper.apply(editor);
                    }
                }
            });

            d.show();
        }
    }
}
