/*
 * Robolectric tests of TabMenuActivity: what the profile tab shows and the preferences it writes,
 * a picture served from the cache, tutorial dialogs that repeat until accepted, keeping the age
 * range across recreation, and sign-out when the Facebook token is cleared. Before each test,
 * setUp calls the AppHost helpers to build a Facebook account, sign it in and get its UID and that
 * UID's preferences. Each test then writes the user document and opens the tabs before it drives
 * views and checks the preferences and dialogs.
 */
package io.github.bratalor.cappuccinochat;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;

import io.apptik.widget.MultiSlider;
import io.github.bratalor.cappuccinochat.activities.TabMenuActivity;
import io.github.bratalor.cappuccinochat.utilities.ImageUtilities;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static io.github.bratalor.cappuccinochat.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Set again by setUp before every test, together with uid and pref.
     */
    private JSONObject account;
    private String uid;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        reset();
        account = account("1001", "Ana", "Lopez", "05/20/1995", "female");
        uid = signIn(account);
        pref = prefs(uid);
    }

    /**
     * If the id is not in the tree, findViewById gives null and this throws NullPointerException;
     * a view that is not a TextView throws ClassCastException.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsNameAgeAndKeepsPreferences() throws Exception {
        userDocument(uid, account);
        TabMenuActivity activity = openTabs(0);
        // Only the prefix is checked, so the text after the comma is not asserted.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.UsernameTextView).startsWith("Ana Lopez, "));
        // No range has been chosen yet, so the whole span 18 to 60+ is shown.
        assertEquals("Age range: 18-60+", text(activity.getWindow().getDecorView(), R.id.ageRangeTextView));
        // Picture downloaded, made round and cached under the Facebook id.
        waitFor("the picture", () -> ImageUtilities.loadBitmap(activity, "1001") != null);

        ((Switch) activity.findViewById(R.id.womenSwitch)).setChecked(true);
        // The switch stores the string "true", not a boolean, so it is read with getString.
        assertEquals("true", pref.getString("CHATFEMALEPREF", null));
        // The default "false" lets this pass whether the male key is missing or set to "false".
        assertEquals("false", pref.getString("CHATMALEPREF", "false"));
        MultiSlider slider = activity.findViewById(R.id.ageSelectorSlider);
        slider.getThumb(1).setValue(40);
        slider.getThumb(0).setValue(25);
        // Thumb 1 holds the upper bound and thumb 0 the lower one, which gives 25-40 here.
        assertEquals("Age range: 25-40", text(activity.getWindow().getDecorView(), R.id.ageRangeTextView));
        assertEquals(25, pref.getInt("LOWER_RANGE_KEY", 0));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Turning to page 2 and reading again shows that leaving the profile page neither drops
        // nor overwrites the stored range.
        assertEquals(25, pref.getInt("LOWER_RANGE_KEY", 0));
        assertEquals(40, pref.getInt("UPPER_RANGE_KEY", 0));
    }

    @Test
    public void cachedPictureIsShownWithoutDownload() throws Exception {
        userDocument(uid, account);
        // A 7x7 bitmap is cached under the Facebook id before the tabs open, so a width of 7 at
        // the check below can only come from the cache.
        ImageUtilities.saveBitmap(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888), "1001");
        TabMenuActivity activity = openTabs(0);
        ImageView picture = activity.findViewById(R.id.profilePictureImageView);
        assertEquals(7, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tutorialsShowUntilAccepted() throws Exception {
        // All preferences are cleared except UID, so both tutorial flags start unset while the UID
        // is still stored.
        pref.edit().clear().putString("UID", uid).commit();
        userDocument(uid, account);
        TabMenuActivity activity = openTabs(0);
        Dialog profileTutorial = ShadowDialog.getLatestDialog();
        profileTutorial.findViewById(R.id.accept_btn).performClick();
        // The default true means a missing flag counts as not accepted; only a stored false
        // passes.
        assertFalse(pref.getBoolean("profile_tutorial", true));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Dialog chatTutorial = ShadowDialog.getLatestDialog();
        assertNotNull(chatTutorial.findViewById(R.id.accept_btn));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The chat tutorial was left unaccepted, so returning to page 1 shows a new dialog.
        assertTrue(ShadowDialog.getLatestDialog() != chatTutorial);
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_btn).performClick();
        assertFalse(pref.getBoolean("chats_tutorial", true));

        Robolectric.buildActivity(TabMenuActivity.class).setup();
        // Three dialogs were shown: the profile tutorial and the chat tutorial twice. The new
        // activity adds none because both flags are now false.
        assertTrue(ShadowDialog.getShownDialogs().size() == 3);
    }

    @Test
    public void recreatedTabsKeepTheAgeRangeAndSignOutOnce() throws Exception {
        userDocument(uid, account);
        ActivityController<TabMenuActivity> tabs = Robolectric.buildActivity(TabMenuActivity.class).setup();
        tabs.recreate();
        ((ViewPager) tabs.get().findViewById(R.id.pager)).setCurrentItem(1);
        // The default 0 would fail here, so 18 shows the lower bound was stored and survived
        // recreation.
        assertEquals(18, pref.getInt("LOWER_RANGE_KEY", 0));
        AccessToken.setCurrentAccessToken(null);
        assertNotNull(shadowOf(tabs.get()).getNextStartedActivity());
        // The second read gives null, so clearing the token started only one activity even though
        // the activity was recreated.
        assertNull(shadowOf(tabs.get()).getNextStartedActivity());
    }

    @Test
    public void losingTheFacebookTokenSignsOut() throws Exception {
        userDocument(uid, account);
        TabMenuActivity activity = openTabs(0);
        // Waiting until the picture is cached makes the null below show that sign-out removed it,
        // not that it was never saved.
        waitFor("the cached picture", () -> ImageUtilities.loadBitmap(activity, "1001") != null);
        AccessToken.setCurrentAccessToken(null);
        assertNull(ImageUtilities.loadBitmap(activity, "1001"));
        assertNull(pref.getString("UID", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
