/*
 * Robolectric tests of MainActivity: the first screen and its sizes, the menu that rebuilds that
 * screen, opening and closing the report form, and the back lock.
 */
package jp.selmetia.app.Selmetia0015;

import static jp.selmetia.app.Selmetia0015.Driver.*;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    @Config(qualifiers = "w640dp-h960dp-mdpi")
    public void startShowsTheSOSScreenScaledToTheContainerWithTheAppData() {
        MainActivity activity = start();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();

        assertEquals(88, screen.findViewById(R.id.toolbar).getHeight());
        assertEquals(34f, ((TextView)screen.findViewById(R.id.title_label)).getTextSize(), 0.01f);
        assertTrue(((TextView)screen.findViewById(R.id.sos_label)).getText().toString().startsWith("不法投棄を見つけたら"));
        TextView privacy = screen.findViewById(R.id.privacy_label);
        // getUrls lists the URL spans in the label; the first must be this tel: link.
        assertEquals("tel:0312345678", privacy.getUrls()[0].getURL());
        assertNotNull(((ImageView)screen.findViewById(R.id.sos_image_view)).getDrawable());
        assertNotNull(((ImageButton)screen.findViewById(R.id.menu_button)).getDrawable());
    }

    @Test
    public void menuButtonOpensTheMenuWhoseEntryShowsTheSOSScreenAgain() {
        MainActivity activity = start();
        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);

        tap(activity.findViewById(R.id.menu_button));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        chooseInDialog(0);

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof SOSFragment);
        // assertNotSame shows the menu replaced the screen with a new instance rather than keeping
        // the old one.
        assertNotSame(first, shown);
    }

    @Test
    public void sosButtonOpensOneFormWithItsTransitionAndItsBackButtonClosesIt() {
        MainActivity activity = start();
        View sosButton = activity.findViewById(R.id.sos_button);
        // performClick without waiting leaves the 500 ms lock running for the second click;
        // executePendingTransactions commits the add so the form and its animation can be read at
        // once.
        sosButton.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment form = activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
        assertTrue(form instanceof SOSDetailFragment);
        assertTrue(form.getView().getAnimation() instanceof TranslateAnimation);

        sosButton.performClick();
        idle();
        // Two fragments means the SOS screen and one form: the click inside the lock added none.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());

        // The lock must run out first, or the tap on the back button would be ignored.
        pass(500);
        tap(form.getView().findViewById(R.id.back_button));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.modal_container));
    }

    @Test
    public void backKeyDoesNothingWhileBackLocked() {
        MainActivity activity = start();
        // Set directly, as the form does while a photo is processed.
        activity.back_locked = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.back_locked = false;
        activity.onBackPressed();
        // Nothing is on the back stack, so the second press finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
