/*
 * Lists pending chats and matches from one ArrayList and tells them apart by type: type 0 shows
 * accept and delete buttons that open confirmation dialogs, and any other type hides them. Each
 * dialog gets the chat ID, the row position and this adapter. As the list's click listener it
 * opens ChatActivity only for type 1, with success true. The context must be an Activity, because
 * the dialogs are shown through its fragment manager.
 */
package io.github.bratalor.cappuccinochat.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.github.bratalor.cappuccinochat.Dialogs.AcceptChatDialogFragment;
import io.github.bratalor.cappuccinochat.Dialogs.DeleteChatDialogFragment;
import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.activities.ChatActivity;
import io.github.bratalor.cappuccinochat.models.SuccessfulChatElement;

import java.util.ArrayList;

/**
 * Rows of the pending chats (type 0), which offer accept and delete, and of the matches (type 1),
 * which open their chat without the countdown when tapped.
 */
public class SuccessfullChatsAdapter extends ArrayAdapter<SuccessfulChatElement> implements AdapterView.OnItemClickListener {

    public SuccessfullChatsAdapter(Context context, ArrayList<SuccessfulChatElement> elements) {
        super(context, 0, elements);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_successful_chat, parent, false);
        }
        final SuccessfulChatElement element = getItem(position);
        ((TextView) convertView.findViewById(R.id.successfulChatName)).setText(element.getName());
        View acceptButton = convertView.findViewById(R.id.acceptChatButton);
        View deleteButton = convertView.findViewById(R.id.deleteChatButton);
        // Visibility is set on every bind, not only on inflation, because recycled rows can switch
        // between pending and match rows; for example, a type 1 row that reuses a type 0 view
        // hides both buttons.
        int pendingVisibility = element.getType() == 0 ? View.VISIBLE : View.GONE;
        acceptButton.setVisibility(pendingVisibility);
        deleteButton.setVisibility(pendingVisibility);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position passed here is the one captured when this row was bound; the tag
                // names the dialog in the fragment manager.
                AcceptChatDialogFragment.newInstance(element.getID(), position, SuccessfullChatsAdapter.this)
                        .show(((Activity) getContext()).getFragmentManager(), "acceptChat");
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteChatDialogFragment.newInstance(element.getID(), position, SuccessfullChatsAdapter.this)
                        .show(((Activity) getContext()).getFragmentManager(), "deleteChat");
            }
        });
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SuccessfulChatElement element = getItem(position);
        // Pending rows (type 0), and any type other than 1, ignore taps; their actions go through
        // the buttons.
        if (element.getType() != 1) {
            return;
        }
        Intent intent = new Intent(getContext(), ChatActivity.class);
        intent.putExtra("matchID", element.getID());
        // Success true is the opposite of ChatListAdapter's false and is what marks this chat as a
        // match rather than a current chat.
        intent.putExtra("success", true);
        intent.putExtra("matchName", element.getName());
        intent.putExtra("matchFBID", element.getFbID());
        getContext().startActivity(intent);
    }
}
