/*
 * Walks the Facebook login on MainActivity. LoginButton.setDeviceAccount fixes the account the
 * next click logs in as; the click starts sign-in and the profile checks, which end later, so each
 * test waits for the toast, closed dialog or finish that closes the flow. The cases are an adult's
 * first login writing the user document and opening TabMenuActivity, a refusal under 18, a profile
 * without a birthday, a Facebook error, and a returning user whose later starts skip the login
 * screen.
 */
package io.github.bratalor.cappuccinochat;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.auth.FirebaseAuth;
import com.synnapps.carouselview.CarouselView;

import io.github.bratalor.cappuccinochat.activities.TabMenuActivity;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static io.github.bratalor.cappuccinochat.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric builds the activities, toasts and dialogs inside the JVM, and the tests inspect them
 * through their shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherOpensTheLoginScreen() {
        // The activity is started with the action, category and package a launcher uses, and it
        // must then show the login screen rather than skip it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("io.github.bratalor.cappuccinochat");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        CarouselView carousel = activity.findViewById(R.id.carouselView);
        // The carousel's first child is its ViewPager, and its adapter must hold three pages.
        assertEquals(3, ((ViewPager) carousel.getChildAt(0)).getAdapter().getCount());
        assertNotNull(((TextView) activity.findViewById(R.id.termsTextView)).getText());
        assertEquals("Log in with Facebook", ((LoginButton) activity.findViewById(R.id.login_button)).getText());
    }

    private MainActivity logIn(JSONObject deviceAccount) throws Exception {
        // null as the device account makes the login fail, which is what facebookErrorShowsAToast
        // relies on.
        LoginButton.setDeviceAccount(deviceAccount);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click only starts the login; the results may come later, so callers wait on what the
        // flow shows.
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private String birthday(int yearsAgo, int daysAgo) {
        // Dates use the MM/dd/yyyy form that the other tests pass to account; for example
        // birthday(18, 0) is today's date 18 years back.
        return LocalDate.now().minusYears(yearsAgo).minusDays(daysAgo).toString("MM/dd/yyyy");
    }

    @Test
    public void firstLoginOfAnAdultWritesTheProfileAndOpensTheTabs() throws Exception {
        // 18 years old today is old enough.
        MainActivity activity = logIn(account("3003", "Carla", "Mendez", birthday(18, 0), "female"));
        // Finishing marks that the flow reached the tabs, so the document is read only after it.
        waitFor("the tabs", () -> activity.isFinishing());
        Map<String, Object> user = read("users/" + FirebaseAuth.getInstance().getUid());
        assertEquals("3003", user.get("fbToken"));
        assertEquals("Carla", user.get("first_name"));
        assertEquals("Mendez", user.get("last_name"));
        assertEquals("female", user.get("gender"));
        assertEquals(birthday(18, 0), user.get("birthday"));
        assertEquals(false, user.get("QUEUED"));
        assertEquals("3003", user.get("fbID"));
        assertEquals(TabMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * birthday(18, -1) calls minusDays(-1), which moves the date one day later, so the 18th
     * birthday is tomorrow and the age check must still refuse.
     */
    @Test
    public void anAccountUnder18IsRefused() throws Exception {
        // One day short of 18.
        MainActivity activity = logIn(account("3004", "Dani", "Ruiz", birthday(18, -1), "male"));
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You don't have the age to use Cappuccino :(", ShadowToast.getTextOfLatestToast());
        waitFor("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        // A refusal must leave the profile unwritten, so the document for the signed-in uid has no
        // first_name.
        assertNull(read("users/" + FirebaseAuth.getInstance().getUid()).get("first_name"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aProfileWithoutBirthdayLetsTheUserTryAgain() throws Exception {
        JSONObject noBirthday = account("3005", "Eli", "Paz", birthday(30, 0), "male");
        // The birthday key is removed outright rather than emptied, so the flow meets a missing
        // field instead of an age check.
        noBirthday.remove("birthday");
        MainActivity activity = logIn(noBirthday);
        waitFor("the toast", () -> "Error, try again later :(".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void facebookErrorShowsAToast() throws Exception {
        MainActivity activity = logIn(null);
        // Asserted without waiting, so the error toast must already be shown when performClick
        // returns.
        assertEquals("An error occurred, try again later", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void returningUserGoesStraightToTheTabs() throws Exception {
        JSONObject account = account("3005", "Eva", "Sol", "03/04/1992", "female");
        String uid = signIn(account);
        userDocument(uid, account);
        // Signing out and clearing the Facebook token make MainActivity show its login screen, so
        // this login meets a user document that already exists.
        FirebaseAuth.getInstance().signOut();
        AccessToken.setCurrentAccessToken(null);
        MainActivity activity = logIn(account);
        waitFor("the tabs", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TabMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Eva", read("users/" + uid).get("first_name"));

        // Later starts with a current Facebook token skip the login screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login above left a current token, which is why this start finishes at once.
        assertTrue(again.isFinishing());
        assertEquals(TabMenuActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
