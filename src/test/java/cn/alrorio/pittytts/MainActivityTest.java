/*
 * Drives MainActivity under Robolectric against a real VoiceStore on the test application, so data
 * seeded with addVoice before launch shows up in the created activity. Helpers lay out the
 * RecyclerView to reach rows, answer the document pickers the activity starts with content URIs
 * backed by in-memory streams, and read toasts, dialogs and TextToSpeech state through Robolectric
 * shadows. The tests cover the list and empty hint, selecting and deleting voices, importing valid
 * and invalid zips, export filtering and round trip, the parameter controls, the test button and
 * the system settings button.
 */
package cn.alrorio.pittytts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.alrorio.pittytts.data.Voice;
import cn.alrorio.pittytts.data.VoiceImporter;
import cn.alrorio.pittytts.data.VoiceImporterTest;
import cn.alrorio.pittytts.data.VoiceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Entry name and YAML body of a minimal microsoft pack; the param line holds voice name and
     * license separated by a newline, which voiceName() later returns as "Xiaoxiao".
     */
    private static final String MS_PACK = "config.yaml";
    private static final String MS_CONFIG =
            "microsoft:\n- code: zh-CN-XiaoxiaoNeural\n  name: 晓晓\n  param: \"Xiaoxiao\\nkey\"\n";

    private VoiceStore store;

    @Before
    public void setUp() {
        // Shares storage with the activity, since both use the same application context.
        store = new VoiceStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Seeds the store directly; an activity that is already running does not see the voice until
     * something triggers its refresh.
     */
    private void addVoice(String code, String group) {
        Voice v = new Voice();
        v.code = code;
        v.name = code + " name";
        v.group = group;
        v.locale = "zh-CN";
        store.upsert(List.of(v));
    }

    private static MainActivity launch() {
        // setup() runs create, start, resume and visible; the looper is then drained so posted
        // work is done before asserting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The RecyclerView only creates child views after a measure and layout pass; 1000 by 1000
     * pixels is enough for the few rows used here, so child index equals adapter position.
     */
    private static View row(MainActivity activity, int position) {
        RecyclerView rv = activity.findViewById(R.id.rv_voices);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        return rv.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Answers the picker that the last click started with the given document. */
    private static void pick(MainActivity activity, String action, Uri uri) {
        // Takes the intent the last click started for a result, checks its action and feeds back
        // RESULT_OK with the URI, which runs onActivityResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static void importZip(MainActivity activity, byte[] zip) {
        Uri uri = Uri.parse("content://docs/pack.zip");
        // Registers the zip bytes under the URI so getContentResolver().openInputStream returns
        // them.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(zip));
        activity.findViewById(R.id.fab_import).performClick();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, uri);
    }

    @Test
    public void listShowsVoicesOrTheEmptyHint() {
        MainActivity empty = launch();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_hint).getVisibility());

        // A second launch is needed because the first activity only reads the store in onCreate.
        addVoice("a", "microsoft");
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_hint).getVisibility());
        assertEquals("a name", text(row(activity, 0), R.id.tv_name));
        assertEquals("zh-CN", text(row(activity, 0), R.id.tv_locale));
    }

    @Test
    public void tappingARowMakesItActive() {
        addVoice("a", "microsoft");
        addVoice("b", "microsoft");
        MainActivity activity = launch();
        // Tapping row 1 stores "b" as active; reading the rows again afterwards picks up the
        // refreshed binding.
        row(activity, 1).performClick();
        assertEquals("b", store.activeVoice().code);
        assertTrue(((RadioButton) row(activity, 1).findViewById(R.id.rb_active)).isChecked());
        assertFalse(((RadioButton) row(activity, 0).findViewById(R.id.rb_active)).isChecked());
    }

    @Test
    public void longPressDeletesAfterConfirmation() {
        addVoice("a", "microsoft");
        MainActivity activity = launch();
        row(activity, 0).performLongClick();
        // The delete confirmation is the last dialog shown; the voice must still be there until OK
        // is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.confirm_delete), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(store.listVoices().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_hint).getVisibility());
    }

    @Test
    public void importsAPickedVoicePack() throws Exception {
        MainActivity activity = launch();
        // Imports through the whole UI path: click, picker, content resolver and onActivityResult.
        importZip(activity, VoiceImporterTest.zip(MS_PACK, MS_CONFIG,
                "microsoft/zh-CN-XiaoxiaoNeural/model.bin", "model"));
        assertEquals(string(R.string.import_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("zh-CN-XiaoxiaoNeural", store.listVoices().get(0).code);
        assertTrue(new File(activity.getFilesDir(), "microsoft/zh-CN-XiaoxiaoNeural/model.bin").isFile());
        assertEquals("晓晓", text(row(activity, 0), R.id.tv_name));
    }

    @Test
    public void aZipThatIsNoVoicePackShowsTheInvalidZipDialog() throws Exception {
        MainActivity activity = launch();
        // A zip with no known config must raise InvalidZipException, shown as the invalid_zip
        // dialog, and store nothing.
        importZip(activity, VoiceImporterTest.zip("readme.txt", "hi"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.import_fail_title), shadowOf(dialog).getTitle().toString());
        assertEquals(string(R.string.invalid_zip), shadowOf(dialog).getMessage().toString());
        assertTrue(store.listVoices().isEmpty());
    }

    @Test
    public void exportsMicrosoftVoicesToAReimportableZip() throws Exception {
        MainActivity activity = launch();
        importZip(activity, VoiceImporterTest.zip(MS_PACK, MS_CONFIG,
                "microsoft/zh-CN-XiaoxiaoNeural/model.bin", "model"));
        // An iss voice that the export must leave out, which is why only one voice comes back.
        addVoice("iss-voice", "iss");
        Uri uri = Uri.parse("content://docs/out.zip");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        activity.findViewById(R.id.btn_export).performClick();
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, uri);
        assertEquals(string(R.string.export_ok), ShadowToast.getTextOfLatestToast());

        // Importing the written bytes again checks that the voice and its model file both survive
        // the round trip.
        List<Voice> back = VoiceImporter.importZip(new ByteArrayInputStream(out.toByteArray()),
                new File(activity.getCacheDir(), "again"));
        assertEquals(1, back.size());
        assertEquals("Xiaoxiao", back.get(0).voiceName());
        assertTrue(new File(activity.getCacheDir(), "again/microsoft/zh-CN-XiaoxiaoNeural/model.bin").isFile());
    }

    @Test
    public void exportNeedsMicrosoftVoices() {
        MainActivity activity = launch();
        // With no voices at all the export_empty toast comes first, before the group filter is
        // checked.
        activity.findViewById(R.id.btn_export).performClick();
        assertEquals(string(R.string.export_empty), ShadowToast.getTextOfLatestToast());
        addVoice("iss-voice", "iss");
        activity.findViewById(R.id.btn_export).performClick();
        assertEquals(string(R.string.no_ms_voices), ShadowToast.getTextOfLatestToast());
        // Neither refusal may start the create-document picker.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void seekBarsAndModeShowAndStoreTheParameters() {
        // Values stored before launch must appear as progress: speed 3.0 is 100, pitch 1.25 is
        // (1.25 - 0.5) / 1.5 * 100 = 50, volume 0.5 is 50.
        store.setSpeed(3.0f);
        store.setPitch(1.25f);
        store.setVolume(0.5f);
        store.setParamMode(VoiceStore.PARAM_MODE_BOTH);
        MainActivity activity = launch();
        SeekBar speed = activity.findViewById(R.id.seek_speed);
        assertEquals(100, speed.getProgress());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seek_pitch)).getProgress());
        SeekBar volume = activity.findViewById(R.id.seek_volume);
        assertEquals(50, volume.getProgress());
        Spinner mode = activity.findViewById(R.id.spinner_param_mode);
        assertEquals(VoiceStore.PARAM_MODE_BOTH, mode.getSelectedItemPosition());

        // The listener is called with fromUser true to stand for a drag: speed progress 0 stores
        // 0.5 and volume progress 100 stores 1.0.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 0, true);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 100, true);
        mode.setSelection(VoiceStore.PARAM_MODE_REQUEST);
        idle();
        assertEquals(0.5f, store.getSpeed(), 1e-6);
        assertEquals(1.0f, store.getVolume(), 1e-6);
        assertEquals(VoiceStore.PARAM_MODE_REQUEST, store.getParamMode());
    }

    @Test
    public void testButtonSpeaksTheTestTextThroughThisEngine() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_test).performClick();
        // Without an active voice no TextToSpeech is created at all.
        assertEquals(string(R.string.no_active_voice), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowTextToSpeech.getLastTextToSpeechInstance());

        addVoice("a", "microsoft");
        store.setActiveCode("a");
        activity.findViewById(R.id.btn_test).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is fired by hand; speaking happens only after it reports SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(string(R.string.test_text), shadowOf(tts).getLastSpokenText());
        // The requested engine must be this app's package, so the test speaks through this engine
        // and not the system default.
        assertEquals(activity.getPackageName(), ReflectionHelpers.getField(tts, "mRequestedEngine"));
    }

    @Test
    public void systemTtsButtonOpensTheSettingsOrSaysTheyAreUnavailable() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_system_tts).performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // With activity checking on, a start that no activity resolves throws, which makes the
        // button show the unavailable toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btn_system_tts).performClick();
        assertEquals(string(R.string.tts_settings_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
