/*
 * Copies the bundled parameter plist from assets into private storage on the first start, then,
 * once mainContainer has been laid out, puts a new SOSFragment into it. The fragments call back
 * into the activity: addModal and addModal2 stack a fragment into the two upper containers with an
 * opening transition, and removeModal takes one out of whichever container holds it. decodeFile
 * loads PNG images from assets/data, and checkGooglePlayAvailability hands the Play services
 * result to the map. showMenu and onFragmentChanged share the one menu dialog, and back_locked
 * gates the back key; no transaction here goes on the back stack.
 */
package jp.selmetia.app.Selmetia0015;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The app's start. It holds three stacked containers: the screen in mainContainer, the report form
 * in modalContainer above it, and the map in modalContainer2 on top.
 */
public class MainActivity extends FragmentActivity {
    public FrameLayout mainContainer, modalContainer, modalContainer2;
    /**
     * Maps a key to a file name that is used both under assets/data and in private storage; only
     * "data_parameter" is put here.
     */
    public HashMap<String, String> fileNames = new HashMap<>();
    // Set while a photo is being processed; the back key does nothing then.
    public boolean back_locked = false;

    private AlertDialog menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainContainer = findViewById(R.id.main_container);
        modalContainer = findViewById(R.id.modal_container);
        modalContainer2 = findViewById(R.id.modal_container2);

        // The app data ships in assets/data and is read from the app's files.
        fileNames.put("data_parameter", "data_parameter.plist");
        String name = fileNames.get("data_parameter");
        // The copy runs only when the private file is missing, so a file already there is kept on
        // every later start, even if the asset has changed.
        if (!getFileStreamPath(name).exists()) {
            // Both streams are closed on leaving the try, whether the copy finished or not.
            try (InputStream input = getAssets().open("data/" + name); FileOutputStream output = openFileOutput(name, MODE_PRIVATE)) {
                byte[] buffer = new byte[8192];
                int length;
                // read gives -1 at the end of the asset, which ends the loop; each pass copies at
                // most one 8192-byte chunk.
                while ((length = input.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
            }
            catch (IOException e) {
            }
        }

        // Posted so that the container is laid out first: the screens scale by its width.
        mainContainer.post(new Runnable() {
            @Override
            public void run() {
                showSOS();
            }
        });
    }

    /**
     * replace drops whatever fragment mainContainer holds, so every call builds a fresh
     * SOSFragment, and the menu entry uses it to reset the screen.
     */
    private void showSOS() {
        getSupportFragmentManager().beginTransaction().replace(mainContainer.getId(), new SOSFragment()).commit();
    }

    /**
     * Takes a name without extension: "x" reads assets/data/x.png. A missing asset throws
     * IOException, and data BitmapFactory cannot decode gives null.
     */
    public Bitmap decodeFile(String name) throws IOException {
        try (InputStream input = getAssets().open("data/" + name + ".png")) {
            return BitmapFactory.decodeStream(input);
        }
    }

    public void addModal(Fragment fragment) {
        // add, not replace, so a new fragment lies over any that is already there; because nothing
        // goes on the back stack, the back key never removes it and the fragment must call
        // removeModal itself.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(modalContainer.getId(), fragment).commit();
    }

    public void removeModal(Fragment fragment) {
        // Removal works by instance rather than by container, which is why removeModal2 can simply
        // delegate here.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragment).commit();
    }

    public void addModal2(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(modalContainer2.getId(), fragment).commit();
    }

    public void removeModal2(Fragment fragment) {
        removeModal(fragment);
    }

    /**
     * Called by SOSMapFragment once its view exists: the map shows only where Google Play services
     * is available.
     */
    public void checkGooglePlayAvailability() {
        // Any result other than SUCCESS counts as unavailable.
        boolean available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        // Gives the fragment most recently added to modalContainer2; when that is absent or not a
        // map, nothing is called.
        Fragment fragment = getSupportFragmentManager().findFragmentById(modalContainer2.getId());
        if (fragment instanceof SOSMapFragment) {
            ((SOSMapFragment)fragment).initialize(available);
        }
    }

    public void showMenu() {
        // The single entry has index 0, which is the only value the click handler acts on.
        CharSequence[] items = {"不法投棄の通報"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("メニュー");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showSOS();
                }
            }
        });
        // The dialog is kept so that onFragmentChanged can close it later.
        menu = builder.show();
    }

    public void onFragmentChanged() {
        // The null check makes repeated calls harmless, and clearing the field stops a closed
        // dialog from being dismissed again.
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (back_locked) {
            return;
        }
        // With an empty back stack the default behaviour finishes the activity, as
        // MainActivityTest checks.
        super.onBackPressed();
    }
}
