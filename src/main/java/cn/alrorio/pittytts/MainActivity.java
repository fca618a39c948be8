/*
 * Shows the settings screen of the speech engine and keeps it in step with VoiceStore, which holds
 * the voice list, the active voice, speed, pitch, volume and the parameter mode. onCreate binds
 * every control to a store getter and setter and then calls refresh, which reloads the list into
 * VoiceAdapter and toggles the empty hint. Importing and exporting are two steps: a click starts a
 * document picker with a request code, and onActivityResult does the zip work through
 * VoiceImporter for that code. The test button builds a TextToSpeech bound to this app's own
 * package and speaks once initialisation succeeds.
 */
package cn.alrorio.pittytts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.alrorio.pittytts.data.Voice;
import cn.alrorio.pittytts.data.VoiceImporter;
import cn.alrorio.pittytts.data.VoiceStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 设置页：音色列表、导入/导出语音包、语速/音调/音量与参数来源、试听和系统 TTS 设置入口。
 */
public class MainActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the import picker's result from the export
     * picker's.
     */
    private static final int REQ_IMPORT = 1;
    private static final int REQ_EXPORT = 2;

    /**
     * Created in onCreate; it is the only source of the list and settings, so every change goes
     * through it before refresh.
     */
    private VoiceStore store;
    /**
     * Lives as long as the activity; refresh swaps its list and active code rather than building a
     * new adapter.
     */
    private final VoiceAdapter adapter = new VoiceAdapter();
    private TextView emptyHint;
    /**
     * Most recent test-speech instance, or null before the first test; it is shut down before
     * being replaced and again in onDestroy.
     */
    private TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        store = new VoiceStore(this);
        emptyHint = findViewById(R.id.empty_hint);
        RecyclerView rv = findViewById(R.id.rv_voices);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        // 范围与引擎的限制一致
        bindSeek(R.id.seek_speed, 0.5f, 3.0f, store.getSpeed(), store::setSpeed);
        // Pitch maps 0.5 to 2.0; with a bar max of 100, a stored 1.25 shows as progress 50.
        bindSeek(R.id.seek_pitch, 0.5f, 2.0f, store.getPitch(), store::setPitch);
        // Volume uses the bar's whole range as 0 to 1, so progress 50 of 100 stores 0.5.
        bindSeek(R.id.seek_volume, 0f, 1f, store.getVolume(), store::setVolume);

        // The spinner position is stored as the mode value itself, so the entry order in
        // param_mode_entries has to match the store's mode numbers.
        Spinner mode = findViewById(R.id.spinner_param_mode);
        mode.setAdapter(ArrayAdapter.createFromResource(this, R.array.param_mode_entries,
                android.R.layout.simple_spinner_dropdown_item));
        mode.setSelection(store.getParamMode());
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                store.setParamMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The picker only offers openable zip documents; the result arrives in onActivityResult
        // under REQ_IMPORT.
        findViewById(R.id.fab_import).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"), REQ_IMPORT));
        findViewById(R.id.btn_export).setOnClickListener(v -> export());
        findViewById(R.id.btn_test).setOnClickListener(v -> speakTest());
        // The settings screen is opened by its action string; when no activity resolves it,
        // startActivity throws and a toast is shown instead.
        findViewById(R.id.btn_system_tts).setOnClickListener(v -> {
            try {
                startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
            } catch (ActivityNotFoundException e) {
                toast(R.string.tts_settings_unavailable);
            }
        });
        // First fill of the list; after this the list changes only through refresh calls made
        // after import, tap or delete.
        refresh();
    }

    /**
     * Links a bar with a linear mapping between min and max: progress = (value - min) / (max -
     * min) * bar max on show, and value = min + (max - min) * progress / bar max on change.
     */
    private void bindSeek(int id, float min, float max, float value, Consumer<Float> setter) {
        SeekBar sb = findViewById(id);
        // Example for speed (0.5 to 3.0, bar max 100): a stored 3.0 gives 2.5 / 2.5 * 100 = 100.
        sb.setProgress(Math.round((value - min) / (max - min) * sb.getMax()));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are stored; (max - min) is a float, so the division is not
                // integer division, and progress 0 on speed stores exactly 0.5.
                if (fromUser) setter.accept(min + (max - min) * progress / seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Reloads the list and the active code together so the radio buttons and the list always come
     * from the same store state.
     */
    private void refresh() {
        adapter.voices = store.listVoices();
        Voice active = store.activeVoice();
        // A null code checks no radio button, because no voice code equals null.
        adapter.activeCode = active == null ? null : active.code;
        adapter.notifyDataSetChanged();
        emptyHint.setVisibility(adapter.voices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps, in order, only voices whose group is exactly "microsoft"; a null group is excluded
     * because the literal is the receiver of equals.
     */
    private static List<Voice> msVoices(List<Voice> all) {
        List<Voice> out = new ArrayList<>();
        for (Voice v : all) {
            if ("microsoft".equals(v.group)) out.add(v);
        }
        return out;
    }

    /**
     * Checks for no voices first and then for no microsoft voices, each with its own toast; only
     * when both pass does the create-document picker open with "voices.zip" as the suggested name.
     */
    private void export() {
        List<Voice> all = store.listVoices();
        if (all.isEmpty()) {
            toast(R.string.export_empty);
        } else if (msVoices(all).isEmpty()) {
            toast(R.string.no_ms_voices);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, "voices.zip"), REQ_EXPORT);
        }
    }

    /**
     * Needs an active voice; otherwise it shows a toast and creates no TextToSpeech at all.
     */
    private void speakTest() {
        if (store.activeVoice() == null) {
            toast(R.string.no_active_voice);
            return;
        }
        // Releases the earlier instance so repeated presses do not leave engine bindings open.
        if (tts != null) tts.shutdown();
        // 绑定本应用自己的引擎
        tts = new TextToSpeech(this, status -> {
            // Speaks only after a successful init; QUEUE_FLUSH drops anything still queued from
            // before.
            if (status == TextToSpeech.SUCCESS) {
                tts.speak(getString(R.string.test_text), TextToSpeech.QUEUE_FLUSH, null, "test");
            }
        }, getPackageName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a document URI is ignored silently for both
        // request codes.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == REQ_IMPORT) {
            // try-with-resources closes the stream on every path; the importer unpacks into
            // filesDir and returns the voices, which the store then merges.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                store.upsert(VoiceImporter.importZip(in, getFilesDir()));
                refresh();
                toast(R.string.import_ok);
            } catch (VoiceImporter.InvalidZipException e) {
                showImportError(R.string.invalid_zip);
            } catch (Exception e) {
                showImportError(R.string.import_fail);
            }
        } else if (requestCode == REQ_EXPORT) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                // The voice list is read again when the result arrives, so the export holds the
                // microsoft voices present at that moment.
                VoiceImporter.exportZip(msVoices(store.listVoices()), getFilesDir(), out);
                toast(R.string.export_ok);
            } catch (Exception e) {
                toast(R.string.export_fail);
            }
        }
    }

    /**
     * Import errors use a dialog with an OK button; other outcomes only show a short toast.
     */
    private void showImportError(int message) {
        new AlertDialog.Builder(this).setTitle(R.string.import_fail_title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Shuts down the test instance, if any, before the activity goes.
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    /** 一行一个音色：名称、locale，单选框标出当前音色；点按选用，长按确认后删除。 */
    private class VoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Replaced as a whole by refresh and never changed in place here; it starts empty so
         * getItemCount is 0 before the first refresh.
         */
        List<Voice> voices = new ArrayList<>();
        /**
         * Code of the active voice, or null when none is set.
         */
        String activeCode;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass; it caches no views, so
            // each bind looks them up again.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_voice, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Voice v = voices.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.tv_name)).setText(v.name);
            ((TextView) row.findViewById(R.id.tv_locale)).setText(v.locale);
            ((RadioButton) row.findViewById(R.id.rb_active)).setChecked(v.code.equals(activeCode));
            // A tap stores the voice as active and refreshes the whole list, which unchecks the
            // row that was active before.
            row.setOnClickListener(x -> {
                store.setActiveCode(v.code);
                refresh();
            });
            // A long press asks for confirmation first; the voice is deleted and the list
            // refreshed only on OK.
            row.setOnLongClickListener(x -> {
                new AlertDialog.Builder(MainActivity.this).setMessage(R.string.confirm_delete)
                        .setPositiveButton(R.string.ok, (d, w) -> {
                            store.delete(v.code);
                            refresh();
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                // Returning true consumes the long press, so no tap follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return voices.size();
        }
    }
}
