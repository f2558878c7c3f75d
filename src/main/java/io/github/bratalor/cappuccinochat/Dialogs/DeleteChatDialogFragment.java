/*
 * Shows a yes/no confirmation for deleting a chat. On yes, it posts the stored UID and the match
 * ID to the rejectChat endpoint. newInstance fills the fields the callbacks read later, including
 * elementI, the adapter position that is removed when a response arrives. Only a failed call
 * leaves the list unchanged, and it shows a toast through ShowToast on the adapter's context.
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
import io.github.bratalor.cappuccinochat.Web.RejectChatRequest;
import io.github.bratalor.cappuccinochat.Web.RejectChatResponse;
import io.github.bratalor.cappuccinochat.Web.RejectChatService;
import io.github.bratalor.cappuccinochat.adapters.SuccessfullChatsAdapter;
import io.github.bratalor.cappuccinochat.utilities.RetrofitClientInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteChatDialogFragment extends DialogFragment {

    /**
     * Sent as the match to reject; it is read when yes is clicked.
     */
    String matchID;
    /**
     * Owns the list row being deleted and also supplies the Context for toasts.
     */
    SuccessfullChatsAdapter successfullChatsAdapter;
    /**
     * Position of the chat in the adapter, fixed when the fragment is created.
     */
    int elementI;

    /**
     * Sets the fields directly rather than through setArguments, so a fragment the system rebuilds
     * with its no-argument constructor has them unset.
     */
    public static DeleteChatDialogFragment newInstance(String matchID, int elementI, SuccessfullChatsAdapter successfullChatsAdapter){
        DeleteChatDialogFragment deleteChatDialogFragment = new DeleteChatDialogFragment();

        deleteChatDialogFragment.matchID = matchID;
        deleteChatDialogFragment.elementI = elementI;
        deleteChatDialogFragment.successfullChatsAdapter = successfullChatsAdapter;

        return deleteChatDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once per dialog creation and captured as final by the listener, so the UID stored
        // at that moment is the one sent.
        final String UID = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("UID", "");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_chat_message_id))
                .setPositiveButton(getString(R.string.yes_id), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Send rejectChatResponse
                        //Whatever the response, remove it
                        RejectChatRequest rejectChatRequest = new RejectChatRequest(UID, DeleteChatDialogFragment.this.matchID);
                        // enqueue returns immediately and the dialog closes without waiting;
                        // Retrofit on Android runs both callbacks on the main thread, where the
                        // adapter may be changed.
                        RetrofitClientInstance.getRetrofitInstance()
                                .create(RejectChatService.class)
                                .rejectChatResponseCall(rejectChatRequest)
                                .enqueue(new Callback<RejectChatResponse>() {
                                    @Override
                                    public void onResponse(Call<RejectChatResponse> call, Response<RejectChatResponse> response) {
                                        // Every HTTP status lands here, errors included. elementI
                                        // must still be the chat's position when the response
                                        // arrives. getItem turns the position into the item, and
                                        // remove then takes that item object.
                                        successfullChatsAdapter.remove(successfullChatsAdapter.getItem(elementI));
                                    }

                                    @Override
                                    public void onFailure(Call<RejectChatResponse> call, Throwable t) {
                                        // Reached only when no response came back, such as a
                                        // network or conversion error, so the row stays.
                                        ShowToast("Error deleting chat, try again later");
                                    }
                                });
                    }
                })
                .setNegativeButton(getString(R.string.no_id), new DialogInterface.OnClickListener() {
                    // Only logs; the dialog dismisses itself after either button.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        System.out.println("NO");
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Shows text as a short toast using the custom_toast layout. setView replaces the default
     * view. It uses the adapter's context, because the dialog has closed by the time a request
     * fails.
     */
    private void ShowToast(CharSequence text) {
        LayoutInflater inflater = LayoutInflater.from(successfullChatsAdapter.getContext());
        View layout = inflater.inflate(R.layout.custom_toast, null);
        // custom_toast must contain a TextView with id CustomToastText, or findViewById returns
        // null and setText throws.
        TextView toastText = (TextView) layout.findViewById(R.id.CustomToastText);
        toastText.setText(text);
        int duration = Toast.LENGTH_SHORT;

        // makeText mainly supplies the context and the short duration here.
        Toast toast = Toast.makeText(successfullChatsAdapter.getContext(), text, duration);
        toast.setView(layout);
        toast.show();

    }
}
