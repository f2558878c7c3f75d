/*
 * Shows a long toast whose view is the inflated custom_toast layout, with the given text placed in
 * its CustomToastText view.
 */
package io.github.bratalor.cappuccinochat.utilities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.github.bratalor.cappuccinochat.R;

public class ToastUtilities {
    public static void ShowToast(Activity activity, CharSequence text){
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, null);

        TextView toastText = (TextView) layout.findViewById(R.id.CustomToastText);
        toastText.setText(text);

        // makeText builds the toast, then setView replaces its default view with the custom
        // layout.
        Toast toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setView(layout);

        toast.show();
    }
}
