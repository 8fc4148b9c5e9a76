/*
 * Shows messages to the user. It can show a one-button alert dialog built from string resources,
 * or a full-width colored toast pinned to the top of the screen for error, warning or info text.
 * Callers can hand toasts to a static list so that a later call cancels them all at once and
 * empties the list.
 */
package com.zalreria.antterminalManagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreria.antterminal.R;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {
    /**
     * Shared across the app process; toasts stay referenced here until
     * hideAndRemoveAllToastsInGarbage runs.
     */
    private static List<Toast> toastGarbage = new ArrayList<>();

    public static void showSimpleAlertDialog(Context context, int title, int message) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The empty listener still produces an OK button, and the dialog is dismissed when it is
        // tapped.
        dialogBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // A title of 0 means no title resource, so the dialog shows only the message.
        if (title != 0) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public static void addToGarbage(Toast toast) {
        toastGarbage.add(toast);
    }


    public static void hideAndRemoveAllToastsInGarbage() {
        for (Toast toast : toastGarbage) {
            toast.cancel();
        }
        toastGarbage.clear();
    }

    private static Toast showToastMessage(Activity activity, CharSequence text, MessageType type, int duration) {
        UIManager.getScreenSize(activity);

        // Every MessageType sets both colors. This matters because Color.parseColor throws on
        // these initial values.
        String backgroundColor = "";
        String textColor = "";
        switch (type) {
            case ERROR:
                backgroundColor = "#FF8800";
                textColor = "#FFFFFF";
                break;
            case INFO:
                backgroundColor = "#99CC00";
                textColor = "#FFFFFF";
                break;
            case WARNING:
                backgroundColor = "#FF4444";
                textColor = "#FFFFFF";
                break;
            default:
                break;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, so the root's layout parameters from XML are not applied.
        View layout = inflater.inflate(R.layout.toast_message, null);

        layout.setBackgroundColor(Color.parseColor(backgroundColor));
        TextView textView = (TextView) layout.findViewById(R.id.toast_message_text);

        textView.setText(text);
        textView.setTextColor(Color.parseColor(textColor));

        Toast toast = new Toast(activity.getApplicationContext());
        // TOP combined with FILL_HORIZONTAL stretches the toast across the full width at the top
        // edge, with zero offsets.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
        // Returned so callers can pass it to addToGarbage and cancel it before its long duration
        // ends.
        return toast;
    }

    public static Toast showErrorMessage(Activity activity, CharSequence text) {
        return showToastMessage(activity, text, MessageType.ERROR, Toast.LENGTH_LONG);
    }

    public static Toast showWarningMessage(Activity activity, CharSequence text) {
        return showToastMessage(activity, text, MessageType.WARNING, Toast.LENGTH_LONG);
    }

    public static Toast showInfoMessage(Activity activity, CharSequence text) {
        return showToastMessage(activity, text, MessageType.INFO, Toast.LENGTH_LONG);
    }

    /**
     * Private, so only the three public helpers choose a type and its colors.
     */
    private static enum MessageType {
        ERROR, WARNING, INFO;
    }
}
