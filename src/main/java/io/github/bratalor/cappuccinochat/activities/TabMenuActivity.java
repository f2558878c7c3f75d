/*
 * Hosts the main three-tab pager (profile, chat, matches) and gives the same fragment instances to
 * the FireStoreUtilities singleton, which holds the tabs this screen shows. Changing tabs saves
 * the profile's age range to shared preferences, and on the chat tab it shows a tutorial until
 * that is accepted. A Facebook access token tracker runs while the activity exists. When the token
 * goes away, it clears local data, signs out of Firebase and restarts at MainActivity. Location
 * permission results are forwarded to the chat fragment.
 */
package io.github.bratalor.cappuccinochat.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import io.github.bratalor.cappuccinochat.MainActivity;
import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.fragments.ChatFragment;
import io.github.bratalor.cappuccinochat.fragments.ProfileFragment;
import io.github.bratalor.cappuccinochat.fragments.SuccessfulChatsFragment;
import io.github.bratalor.cappuccinochat.utilities.FireStoreUtilities;
import io.github.bratalor.cappuccinochat.utilities.ImageUtilities;
import io.github.bratalor.cappuccinochat.utilities.Strings;

import java.util.ArrayList;
import java.util.List;

public class TabMenuActivity extends AppCompatActivity {
    /**
     * Kept so the tutorial Dialog can be built inside the page listener.
     */
    Activity activity;
    AccessTokenTracker accessTokenTracker;
    private ChatFragment chatFragment;
    private SuccessfulChatsFragment successfulChatsFragment;
    SharedPreferences pref;
    private DocumentSnapshot userDocument;
    private ProfileFragment profileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: the pager would reuse them while the fields below and
        // FireStoreUtilities hold the new ones made here.
        super.onCreate(null);
        setContentView(R.layout.activity_tab_menu);
        activity = this;
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Fragments are created before the adapter and FireStoreUtilities receive them. The
        // addFragment order below sets tab positions, and position 1 must stay the chat tab for
        // the tutorial check.
        setProfileFragment(new ProfileFragment());
        chatFragment = new ChatFragment();
        successfulChatsFragment = new SuccessfulChatsFragment();

        adapter.addFragment(getProfileFragment(), getString(R.string.profile_name));
        adapter.addFragment(chatFragment, "Chat");
        adapter.addFragment(successfulChatsFragment, "Matches");

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Saved on every tab change, not only when leaving the profile tab, from the
                // profile fragment's current range values.
                pref.edit().putInt("LOWER_RANGE_KEY",getProfileFragment().getLowerAgeRange())
                        .putInt("UPPER_RANGE_KEY",getProfileFragment().getUpperAgeRange())
                        .apply();
                // chats_tutorial defaults to true and only the accept button sets it false.
                // Closing the dialog any other way leaves it true, so it appears again on the next
                // visit to the chat tab.
                if(position==1 && pref.getBoolean("chats_tutorial",true)){
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.chat_tutorial_dialog);
                dialog.setTitle("Welcome to Cappuccino Chat!");

                 Button acceptBtn = (Button) dialog.findViewById(R.id.accept_btn);
                 acceptBtn.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         pref.edit().putBoolean("chats_tutorial",false).apply();
                         dialog.dismiss();

                     }
                 });

                dialog.show();}
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        FireStoreUtilities firestoreUtils= FireStoreUtilities.getInstance(getApplicationContext());

        // These are the same instances the pager shows.
        firestoreUtils.setSuccessfulChatsFragment(successfulChatsFragment);
        firestoreUtils.setChatFragment(chatFragment);
        firestoreUtils.setProfileFragment(profileFragment);
        // The tracker starts on construction and is stopped in onDestroy. It acts only when the
        // token becomes null; a token changed to another token is ignored.
        accessTokenTracker=new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if(currentAccessToken==null){
                    handleSignout();
                    Intent intent=new Intent(getApplicationContext(),MainActivity.class);
                    // CLEAR_TOP with NEW_TASK removes activities above an existing MainActivity,
                    // and finish closes this one, so Back does not return to the tabs.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        };
    }
    /**
     * Fragments and titles sit in two parallel lists where index i in both is one tab, so they
     * must be added together through addFragment.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public DocumentSnapshot getUserDocument() {
        return userDocument;
    }

    private void UpdateUserDocument(){
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults){
        switch(requestCode){
            // PERMISSIONS_ID is the location permission request from the chat fragment.
            // grantResults is empty when the request was interrupted, hence the length check.
            case Strings.PERMISSIONS_ID:
                // A denial also dismisses the chat fragment's queueAlertDialog, so that dialog
                // must exist before the permission request.
                if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    chatFragment.getLastKnownLocation();
                }else{
                    chatFragment.ShowToast("Without knowing location we can't ensure our users enjoy a local chat experience, please enable Location permissions :(");
                    chatFragment.queueAlertDialog.dismissWithAnimation();
                }
        }
    }
    private void handleSignout(){
        // commit writes synchronously, so the preferences are cleared before MainActivity starts;
        // the image cache and Firebase session are cleared after.
        pref.edit().clear().commit();
        ImageUtilities.clearImageCache(getBaseContext());
        FirebaseAuth.getInstance().signOut();

    }

}
