/*
 * Builds the SOS start screen: it scales the inflated layout to the container width, fills its
 * texts and images from a parameter plist kept in app files, and sends taps to the host activity.
 * The SOS button opens an SOSDetailFragment as a modal, and the menu button asks the activity to
 * show its menu. Both buttons share a 500 ms lock, so repeated taps are dropped. The host must be
 * a MainActivity, which onAttach captures, and its main container must already be measured when
 * the view is created.
 */
package jp.selmetia.app.Selmetia0015;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class SOSFragment extends Fragment implements View.OnTouchListener {
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the view setup
     * can read the container size and the file names from it.
     */
    private MainActivity mainActivity;
    /**
     * True for 500 ms after a handled tap; see setLock.
     */
    private boolean locked = false;

    private HashMap<String, String> fileNames;
    private HashMap<String, Object> paramDict;

    private int width, height;
    private float factor;

    /**
     * Cleared to null when the view is created and again before each detail modal opens.
     */
    public LatLng latLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup.LayoutParams params;
        ImageButton menuButton;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sos, container, false);

        // The container must already be laid out: before layout both values are 0, which makes
        // factor 0 and shrinks every scaled size to nothing.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Ratio of the container width to a 320-unit design width. A 1080 px wide container gives
        // 1080 / 320 = 3.375, so a 44 px toolbar height becomes 148 px, and every text size and
        // padding below is scaled the same way.
        factor = width / 320.0f;

        TextView label = view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the scaled value is set back in COMPLEX_UNIT_PX to avoid
        // applying screen density a second time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
        FrameLayout toolbar = view.findViewById(R.id.toolbar);
        // Only the height is scaled; the width is kept as the layout declares it.
        params = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(params);

        LinearLayout headerView = view.findViewById(R.id.header_view);
        params = new LinearLayout.LayoutParams(headerView.getLayoutParams().width, (int)(headerView.getLayoutParams().height * factor));
        headerView.setLayoutParams(params);

        LinearLayout sosView = view.findViewById(R.id.sos_view);
        params = new LinearLayout.LayoutParams(sosView.getLayoutParams().width, (int)(sosView.getLayoutParams().height * factor));
        sosView.setLayoutParams(params);

        label = view.findViewById(R.id.name_label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
        TextView sosLabel = view.findViewById(R.id.sos_label);
        sosLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sosLabel.getTextSize() * factor);
        Button sosButton = view.findViewById(R.id.sos_button);
        sosButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sosButton.getTextSize() * factor);
        label = view.findViewById(R.id.privacy_label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

        ImageView imageView = view.findViewById(R.id.sos_image_view);

        latLng = null;

        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore taps while the lock from an earlier tap is still held.
                if (locked) {
                    return;
                }

                setLock();

                latLng = null;

                SOSDetailFragment fragment = new SOSDetailFragment();
                mainActivity.addModal(fragment);
            }
        });

        menuButton = view.findViewById(R.id.menu_button);
        // onTouch restores this same tint on ACTION_UP.
        menuButton.setColorFilter(getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
        // The menu button's width and side paddings are scaled by factor, while its height fills
        // the toolbar.
        params = new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        menuButton.setLayoutParams(params);
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        // The touch listener only tints the icon and returns false, so the click listener below
        // still receives the tap.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }

                setLock();
                mainActivity.showMenu();
            }
        });

        fileNames = mainActivity.fileNames;
        try {
            // The plist name is looked up under the data_parameter key. An IOException or
            // NullPointerException from here on skips the rest of the block, and the labels and
            // images stay as inflated.
            InputStream input = mainActivity.openFileInput(fileNames.get("data_parameter"));
            paramDict = (HashMap<String, Object>)new PlistParser().parse(input);

            getResources().getAssets();
            sosLabel.setText((String)paramDict.get("sos"));
            label = view.findViewById(R.id.privacy_label);
            label.setText((String)paramDict.get("privacy"));
            // Phone numbers in the privacy text become tappable links, colored with the same tint
            // as the menu icon.
            Linkify.addLinks(label, Linkify.PHONE_NUMBERS);
            label.setLinkTextColor(getResources().getColor(R.color.tint));

            imageView.setImageBitmap(mainActivity.decodeFile("image_sos"));
            menuButton.setImageBitmap(mainActivity.decodeFile("icon_menu@2x"));
        }
        catch (NullPointerException e) {
        }
        catch (IOException e) {
        }

        mainActivity.onFragmentChanged();

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the new screen in from the right and pushes the old one out to the left.
        // Closing mirrors this, and any other transit uses the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Holds the tap lock for 500 ms. The Handler binds to the calling thread's looper, here the
     * main thread, so the reset runs on the same thread that reads locked.
     */
    private void setLock() {
        locked = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While the icon is pressed, a translucent black filter darkens it; on release the tint
        // comes back.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView)view).setColorFilter(getResources().getColor(R.color.tint), PorterDuff.Mode.SRC_IN);
        }

        return false;
    }
}
