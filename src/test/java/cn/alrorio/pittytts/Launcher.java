package cn.alrorio.pittytts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.alrorio.pittytts.service.PittyTTSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric (not a test; run it with mvn -B test -Dtest=Launcher):
 * creates the TTS engine service, brings MainActivity up through create, start and resume, and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Robolectric.buildService(PittyTTSService.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(activity.getWindow().getDecorView());
    }

    private static void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
        String shows = v instanceof SeekBar ? " " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax()
                : v instanceof Spinner ? " \"" + ((Spinner) v).getSelectedItem() + "\""
                : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " (x)" : " ( )")
                : v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !shows.isEmpty()) System.out.println(v.getClass().getSimpleName() + id + shows);
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
        }
    }
}
