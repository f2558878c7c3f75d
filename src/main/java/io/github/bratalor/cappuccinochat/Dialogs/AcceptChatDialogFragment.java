/*
 * Shows a yes/no confirmation for accepting a matched chat. On yes, it posts the stored UID and
 * the match ID to the acceptChat endpoint. newInstance fills the fields that the dialog and its
 * callbacks read later, so the fragment should be created through it. The request runs
 * asynchronously through Retrofit. A failed call or a response without a body is reported with a
 * toast built by ShowToast on the adapter's context.
 */
package io.github.bratalor.cappuccinochat.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.Web.AcceptChatRequest;
import io.github.bratalor.cappuccinochat.Web.AcceptChatResponse;
import io.github.bratalor.cappuccinochat.Web.AcceptChatService;
import io.github.bratalor.cappuccinochat.adapters.SuccessfullChatsAdapter;
import io.github.bratalor.cappuccinochat.utilities.RetrofitClientInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AcceptChatDialogFragment extends DialogFragment {

    /**
     * Sent as the match to accept; it is read when yes is clicked, not when the dialog is built.
     */
    String matchID;
    /**
     * Provides the Context that ShowToast inflates and shows with, so it must be set before a
     * request can fail.
     */
    SuccessfullChatsAdapter successfullChatsAdapter;
    int elementI;

    /**
     * Sets the fields directly rather than through setArguments, so the values live only on this
     * instance; a fragment the system rebuilds with its no-argument constructor starts with them
     * unset.
     */
    public static AcceptChatDialogFragment newInstance(String matchID, int elementI, SuccessfullChatsAdapter successfullChatsAdapter){
        AcceptChatDialogFragment acceptChatDialogFragment = new AcceptChatDialogFragment();

        acceptChatDialogFragment.matchID = matchID;
        acceptChatDialogFragment.elementI = elementI;
        acceptChatDialogFragment.successfullChatsAdapter = successfullChatsAdapter;

        return acceptChatDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once per dialog creation and captured as final by the click listener, so the UID
        // stored at that moment is the one sent.
        final String UID = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("UID", "");

        // Built on the hosting activity so the dialog takes the activity's theme and window.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.accept_chat_message_id))
                .setPositiveButton(getString(R.string.yes_id), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Send accept chat request (error -1 means success)
                        AcceptChatRequest acceptChatRequest = new AcceptChatRequest(UID, AcceptChatDialogFragment.this.matchID);
                        // enqueue returns at once and the POST runs off the main thread, so the
                        // dialog closes on click without waiting; Retrofit on Android delivers the
                        // callbacks on the main thread, where the toast can be shown.
                        RetrofitClientInstance.getRetrofitInstance()
                                .create(AcceptChatService.class)
                                .acceptChatResponseCall(acceptChatRequest)
                                .enqueue(new Callback<AcceptChatResponse>() {
                                    @Override
                                    public void onResponse(Call<AcceptChatResponse> call, Response<AcceptChatResponse> response) {
                                        // An HTTP error status has no body and is reported as a
                                        // failure.
                                        if(response.body() == null){
                                            // Reuses the failure path so both cases show the same
                                            // toast; null is passed as the Throwable, which
                                            // onFailure never reads.
                                            onFailure(call, null);
                                        }else if(response.body().getError() == -1){
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<AcceptChatResponse> call, Throwable t) {
                                        // Reached for network or conversion errors, and through
                                        // the branch above for a response with no body.
                                        ShowToast("Error accepting chat, try again later");
                                    }
                                });
                    }
                })
                .setNegativeButton(getString(R.string.no_id), new DialogInterface.OnClickListener() {
                    // Only logs to standard output; an AlertDialog dismisses itself after either
                    // button, so nothing more is needed to close it.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        System.out.println("NO");
                    }
                });


        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Shows text as a short toast using the custom_toast layout. setView replaces the toast's
     * default view, so the layout's TextView is what appears. It uses the adapter's context,
     * because the dialog has closed by the time a request fails.
     */
    private void ShowToast(CharSequence text) {
        LayoutInflater inflater = LayoutInflater.from(successfullChatsAdapter.getContext());
        View layout = inflater.inflate(R.layout.custom_toast, null);
        // custom_toast must contain a TextView with id CustomToastText, otherwise findViewById
        // returns null and setText throws.
        TextView toastText = (TextView) layout.findViewById(R.id.CustomToastText);
        toastText.setText(text);
        int duration = Toast.LENGTH_SHORT;

        // makeText here mainly supplies the context and the LENGTH_SHORT duration for the toast.
        Toast toast = Toast.makeText(successfullChatsAdapter.getContext(), text, duration);
        toast.setView(layout);
        toast.show();

    }
}
