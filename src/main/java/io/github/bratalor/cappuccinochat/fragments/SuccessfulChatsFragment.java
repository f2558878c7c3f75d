/*
 * Lists the user's chat contacts from two array fields of the Firestore user document: pending
 * chats, then successful chats. onCreateView binds an initially empty adapter to the list and
 * calls updateUI. updateUI clears the adapter and rebuilds it. Pending entries get only a first
 * name, type 0 and an empty fbID. Successful entries get the full name, type 1 and their fbID. A
 * text message replaces the list when no entries result.
 */
package io.github.bratalor.cappuccinochat.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;

import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.Web.HandleSuccessfulChatsResponse;
import io.github.bratalor.cappuccinochat.Web.HandleSuccessfulChatsService;
import io.github.bratalor.cappuccinochat.adapters.SuccessfullChatsAdapter;
import io.github.bratalor.cappuccinochat.models.SuccessfulChatElement;
import io.github.bratalor.cappuccinochat.utilities.FireStoreUtilities;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Retrofit;

public class SuccessfulChatsFragment extends Fragment {
    private FirebaseUser firebaseUser;
    private String UID;
    FireStoreUtilities fireStoreUtilities;
    DocumentSnapshot userDocument;
    /**
     * Raw field values from the user document: each element is a map keyed by "ID", "first_name"
     * and, for successful chats, "last_name" and "fbID".
     */
    ArrayList<Map<String,String>> pendingChats;
    ArrayList<Map<String,String>> successfulChats;
    private ListView successfulChatsListView;
    SuccessfullChatsAdapter successfullChatsAdapter;

    /* http responses retrofit2 service */
    SharedPreferences pref;
    Retrofit retrofit;
    HandleSuccessfulChatsService handleSuccessfulChatsService;
    private HandleSuccessfulChatsResponse handleSuccessfulChatsResponse;
    private TextView infoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View successfulView = inflater.inflate(R.layout.fragment_successful_chats, container, false);
        // The adapter starts empty; updateUI fills it once the user document is available.
        ArrayList<SuccessfulChatElement> emptyArrayList = new ArrayList<>();

        successfulChatsListView = (ListView) successfulView.findViewById(R.id.successfulChatsListView);
        successfullChatsAdapter = new SuccessfullChatsAdapter(getContext(),emptyArrayList);
        successfulChatsListView.setAdapter(successfullChatsAdapter);
        // The adapter itself handles item taps.
        successfulChatsListView.setOnItemClickListener(successfullChatsAdapter);

        infoText = (TextView) successfulView.findViewById(R.id.textNoChats);

        updateUI();
        return successfulView;
    }

    /**
     * Returns early when detached or when FireStoreUtilities has no user document yet, leaving the
     * list as it was.
     */
    public void updateUI(){
        if (getActivity() == null)
            return;
        fireStoreUtilities = FireStoreUtilities.getInstance(getActivity().getApplicationContext());
        userDocument = fireStoreUtilities.getUserDocument();

        if (userDocument == null)
            return;
        // Clearing first means repeated calls rebuild the list instead of appending duplicates.
        successfullChatsAdapter.clear();

        // A missing field gives null here, which the checks below skip.
        pendingChats = (ArrayList<Map<String,String>>) userDocument.get("pendingChats");
        successfulChats = (ArrayList<Map<String, String>>) userDocument.get("successfulChats");

        if (pendingChats != null){
            for (int i = 0; i < pendingChats.size(); i++) {
                // Pending chats carry only the first name, type 0 and an empty string in place of
                // the fbID.
                SuccessfulChatElement element =
                        new SuccessfulChatElement(pendingChats.get(i).get("ID"),
                                pendingChats.get(i).get("first_name"),0,"");
                successfullChatsAdapter.add(element);
            }
        }

        if (successfulChats != null){
            for (int i = 0; i < successfulChats.size(); i++) {
                Map<String, String> auxMap = successfulChats.get(i);
                String name = auxMap.get("first_name");
                // The display name is first_name, a space, then last_name.
                name = name.concat(" ");
                name = name.concat(auxMap.get("last_name"));

                // Successful chats are marked with type 1 and carry the fbID.
                SuccessfulChatElement element =
                        new SuccessfulChatElement(auxMap.get("ID"),
                                name,1, auxMap.get("fbID"));
                successfullChatsAdapter.add(element);
            }
        }
        // The count is zero when both fields are missing or empty, and then the message is shown.
        if (successfullChatsAdapter.getCount() == 0){
            infoText.setText("You don't have a match yet");
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }

    }

}
