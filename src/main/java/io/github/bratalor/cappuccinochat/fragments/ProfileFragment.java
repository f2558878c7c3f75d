/*
 * Shows the signed-in user's profile screen and keeps the user's chat-partner preferences in the
 * app's default shared preferences. onCreateView loads these preferences: the two gender switches
 * and the age-range slider. It also shows the round profile picture and fills in the name and age.
 * Each control writes its change back at once. The picture comes from a local bitmap saved under
 * the user id when one exists; otherwise it is downloaded, cropped to a circle and saved for next
 * time. onAttach shows a one-time tutorial dialog.
 */
package io.github.bratalor.cappuccinochat.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.firebase.firestore.DocumentSnapshot;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import io.apptik.widget.MultiSlider;
import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.utilities.FireStoreUtilities;
import io.github.bratalor.cappuccinochat.utilities.ImageUtilities;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ProfileFragment extends Fragment {
    private TextView usernameTextView;
    TextView ageRangeTextView;
    /**
     * Default shared preferences, assigned in onCreateView; the switch, slider and tutorial-dialog
     * listeners all write through it.
     */
    SharedPreferences pref;

    private String age;
    private DocumentSnapshot userDocument;
    /**
     * Age bounds in years, mirrored to LOWER_RANGE_KEY and UPPER_RANGE_KEY; an upper value of 60
     * is shown as open-ended.
     */
    private int upperAgeRange, lowerAgeRange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View profileView = inflater.inflate(R.layout.fragment_profile, container, false);
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        usernameTextView = (TextView) profileView.findViewById(R.id.UsernameTextView);

        /* Load our profile picture */
        updateProfilePicture(profileView);

        Switch menSwitch = profileView.findViewById(R.id.menSwitch);
        // The preference is stored as the string "true" or "false", not as a boolean; a missing
        // key reads as "false", so the switch starts off.
        if(pref.getString("CHATMALEPREF","false").equals("true")){
            menSwitch.setChecked(true);
        } else{
            menSwitch.setChecked(false);
        }

        // The listener is attached only after setChecked, so restoring the saved state does not
        // fire it and rewrite the preference.
        menSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String isTrue = isChecked ? "true" : "false";
                pref.edit().putString("CHATMALEPREF",isTrue).apply();
            }
        });

        Switch womenSwitch = profileView.findViewById(R.id.womenSwitch);
        if(pref.getString("CHATFEMALEPREF","false").equals("true")){
            womenSwitch.setChecked(true);
        } else {
            womenSwitch.setChecked(false);
        }

        womenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String isTrue = isChecked ? "true" : "false";
                pref.edit().putString("CHATFEMALEPREF",isTrue).apply();
            }
        });

        // Without saved values the range defaults to 18 to 60.
        setLowerAgeRange(pref.getInt("LOWER_RANGE_KEY",18));
        setUpperAgeRange(pref.getInt("UPPER_RANGE_KEY",60));

        /* Display age range */
        ageRangeTextView = (TextView) profileView.findViewById(R.id.ageRangeTextView);

        // For example, lower 25 and upper 60 shows the prefix followed by "25-60+", while upper 45
        // shows "25-45".
        if(upperAgeRange==60) {
            ageRangeTextView.setText(
                    getString(R.string.age_range_id) + getLowerAgeRange() + "-" + getUpperAgeRange() + "+"
            );
        }
        else {
            ageRangeTextView.setText(
                    getString(R.string.age_range_id) + getLowerAgeRange() + "-" + getUpperAgeRange()
            );
        }

        MultiSlider ageRangeSlider = profileView.findViewById(R.id.ageSelectorSlider);

        // Thumb 0 is the lower bound and thumb 1 the upper, matching the index checks in the
        // listener below.
        ageRangeSlider.getThumb(0).setValue(getLowerAgeRange());
        ageRangeSlider.getThumb(1).setValue(getUpperAgeRange());

        ageRangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {

                // The range is saved at once, so it is kept however the user leaves. The label is
                // redrawn with the same rule that 60 means open-ended.
                if(thumbIndex==0) setLowerAgeRange(value);
                else if(thumbIndex==1) setUpperAgeRange(value);
                // Both keys are written on every change, even when only one thumb moved.
                pref.edit().putInt("LOWER_RANGE_KEY",getLowerAgeRange()).putInt("UPPER_RANGE_KEY",getUpperAgeRange()).apply();

                if(upperAgeRange==60) {
                    ageRangeTextView.setText(
                            "Age range: " + getLowerAgeRange() + "-" + getUpperAgeRange() + "+"
                    );
                }
                else {
                    ageRangeTextView.setText(
                            "Age range: " + getLowerAgeRange() + "-" + getUpperAgeRange()
                    );
                }

            }
        });

        /* Show the user's name and age */
        updateUI();
        return profileView;
    }

    public int getLowerAgeRange() {
        return lowerAgeRange;
    }

    public void setLowerAgeRange(int lowerAgeRange) {
        this.lowerAgeRange = lowerAgeRange;
    }

    public int getUpperAgeRange() {
        return upperAgeRange;
    }

    public void setUpperAgeRange(int upperAgeRange) {
        this.upperAgeRange = upperAgeRange;
    }

    /**
     * Uses the bitmap saved under the current access token's user id when loadBitmap finds one.
     * Otherwise Picasso fetches the Graph API picture, and the transformation below saves its
     * result so later calls skip the download. A current access token must exist, since getUserId
     * is called on it.
     */
    private void updateProfilePicture(View profileView){
        Bitmap bm = ImageUtilities.loadBitmap(getActivity().getBaseContext(),
                AccessToken.getCurrentAccessToken().getUserId());
        ImageView profilePictureImageView = (ImageView) profileView.findViewById(R.id.profilePictureImageView);

        if (bm == null){
            Picasso.get()
                    .load("https://graph.facebook.com/v3.0/"
                            + AccessToken.getCurrentAccessToken().getUserId()
                            + "/picture?height=120&type=normal")
                    .transform(new Transformation() {
                        @Override
                        public Bitmap transform(Bitmap source) {
                            // Crops the centre square. For example, a 120x160 source gives size
                            // 120, x 0 and y 20, so the middle 120x120 region is kept.
                            int size = Math.min(source.getWidth(), source.getHeight());

                            int x = (source.getWidth() - size) / 2;
                            int y = (source.getHeight() - size) / 2;

                            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
                            // createBitmap can return the source itself; recycling it in that case
                            // would destroy the bitmap still needed below.
                            if (squaredBitmap != source) {
                                source.recycle();
                            }

                            Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

                            Canvas canvas = new Canvas(bitmap);
                            Paint paint = new Paint();
                            // CLAMP never shows in the output, because the circle lies entirely
                            // inside the size-by-size square being drawn.
                            BitmapShader shader = new BitmapShader(squaredBitmap,
                                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                            paint.setShader(shader);
                            paint.setAntiAlias(true);

                            // The circle is centred in the square and touches its edges: for size
                            // 120, r is 60 and the centre is at (60, 60); the corners stay
                            // transparent only if the config supports alpha.
                            float r = size / 2f;
                            canvas.drawCircle(r, r, r, paint);

                            // The circle has already been drawn into bitmap, so the square copy is
                            // no longer needed.
                            squaredBitmap.recycle();
                            ImageUtilities.saveBitmap(getActivity().getBaseContext(),bitmap,
                                    AccessToken.getCurrentAccessToken().getUserId());
                            return bitmap;
                        }

                        @Override
                        public String key() {
                            // Picasso includes this key in its cache key, so the circular result
                            // is cached apart from an untransformed load of the same URL.
                            return "circle";
                        }
                    })
                    .into(profilePictureImageView);
        } else
            profilePictureImageView.setImageBitmap(bm);
    }

    /**
     * Fills the name-and-age line from the user document held by FireStoreUtilities. It does
     * nothing when the fragment is detached or the document is not loaded yet, so it can be called
     * again later to fill the text in.
     */
    public void updateUI(){
        if (getActivity() == null)
            return;

        FireStoreUtilities fireStoreUtilities = FireStoreUtilities.getInstance(getActivity().getApplicationContext());
        userDocument = fireStoreUtilities.getUserDocument();
        if (userDocument == null )
            return;

        /* Set our username and our age */
        String userFirstName = userDocument.getString("first_name");
        String userLastName = userDocument.getString("last_name");
        String birthdayS = userDocument.getString("birthday");

        // The birthday must be a "MM/dd/yyyy" string; parseDateTime throws on any other layout.
        DateTimeFormatter inputDateTimeFormat = DateTimeFormat.forPattern("MM/dd/yyyy");
        // yearsBetween counts only whole years, so the age goes up only once the birthday has
        // passed in the current year.
        int birthYear = Years.yearsBetween(inputDateTimeFormat.parseDateTime(birthdayS),
                DateTime.now()).getYears();
        age = Integer.toString(birthYear);

        // Produces "first last, age", with a comma before the age.
        String usernameS = userFirstName + " " + userLastName + ", " + age;
        usernameTextView.setText(usernameS);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reads the same default preferences that pref points to, using the context passed in
        // because the fragment is still being attached.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true, so the dialog appears until the user accepts it once.
        if(sp.getBoolean("profile_tutorial",true)) {
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.profile_tutorial_dialog);
            dialog.setTitle("Welcome to Cappuccino Chat!");
            Button dialogButton = (Button) dialog.findViewById(R.id.accept_btn);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on pref, which onCreateView assigns after onAttach returns. The click
                    // can only happen after the dialog is showing.
                    pref.edit().putBoolean("profile_tutorial", false).apply();
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
}
