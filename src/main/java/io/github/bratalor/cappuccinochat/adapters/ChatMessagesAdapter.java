/*
 * Draws each message of a room, comparing its sender with the UID given at construction to pick
 * side and colour: own messages sit at the end on colorOwnMessage, all others at the start on
 * colorCream.
 */
package io.github.bratalor.cappuccinochat.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.models.ChatMessage;

import java.util.ArrayList;

/**
 * Message bubbles of a chat room: the user's own messages, sent by UID, on the right in one
 * colour, the match's on the left in another.
 */
public class ChatMessagesAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * UID of the signed-in user; getView calls equals on it for every row, so it must not be null.
     */
    private final String UID;

    public ChatMessagesAdapter(Context context, ArrayList<ChatMessage> messages, String UID) {
        super(context, 0, messages);
        this.UID = UID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);
        }
        ChatMessage message = getItem(position);
        // A null sender gives false here, so such a message is drawn as the match's.
        boolean own = UID.equals(message.getSender());
        TextView messageText = (TextView) convertView.findViewById(R.id.messageText);
        messageText.setText(message.getMessage());
        // Background and gravity are both set on every call so that a recycled row from the other
        // side loses its old look; the root of item_message must be a LinearLayout for the cast
        // below.
        messageText.setBackgroundResource(own ? R.color.colorOwnMessage : R.color.colorCream);
        ((LinearLayout) convertView).setGravity(own ? Gravity.END : Gravity.START);
        return convertView;
    }
}
