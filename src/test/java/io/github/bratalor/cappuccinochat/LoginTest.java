package io.github.bratalor.cappuccinochat;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.synnapps.carouselview.CarouselView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherOpensTheLoginScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("io.github.bratalor.cappuccinochat");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        CarouselView carousel = activity.findViewById(R.id.carouselView);
        assertEquals(3, ((ViewPager) carousel.getChildAt(0)).getAdapter().getCount());
        assertNotNull(((TextView) activity.findViewById(R.id.termsTextView)).getText());
        assertEquals("Log in with Facebook", ((LoginButton) activity.findViewById(R.id.login_button)).getText());
    }
}
