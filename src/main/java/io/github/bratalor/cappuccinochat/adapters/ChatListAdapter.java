/*
 * Shows each current chat as a row with its first name and, as the same list's click listener,
 * opens ChatActivity for the tapped chat with its match ID, name and Facebook ID and with success
 * set to false.
 */
package io.github.bratalor.cappuccinochat.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.activities.ChatActivity;
import io.github.bratalor.cappuccinochat.models.CurrentChat;

import java.util.ArrayList;

/**
 * Rows of the current chats, labelled "Name, age". A tap opens that chat with its countdown.
 */
public class ChatListAdapter extends ArrayAdapter<CurrentChat> implements AdapterView.OnItemClickListener {

    public ChatListAdapter(Context context, ArrayList<CurrentChat> chats) {
        super(context, 0, chats);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView inflates item_chat; recycled rows are reused as they come, so
        // the name must be set again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_chat, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.chatName)).setText(getItem(position).getFirst_name());
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CurrentChat chat = getItem(position);
        Intent intent = new Intent(getContext(), ChatActivity.class);
        // These keys must stay the same as the ones SuccessfullChatsAdapter sends, which passes
        // success as true for matches instead of false.
        intent.putExtra("matchID", chat.getID());
        intent.putExtra("success", false);
        intent.putExtra("matchName", chat.getFirst_name());
        intent.putExtra("matchFBID", chat.getFbID());
        getContext().startActivity(intent);
    }
}
