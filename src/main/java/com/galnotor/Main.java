/*
 * Activity whose Start button toggles a PhoneScanTask. On start it builds a new task, hands it the
 * application context, itself and all views, names the source, seeds a URL queue from the URL
 * field when that is filled, and executes the task with the keyword text. Pressed again while the
 * task is unfinished, the button asks the task to stop, and the task re-enables the inputs when it
 * ends. Pause flips the task's paused flag and redraws the buttons. saveResults appends result
 * text to a per-source CSV file.
 */
package com.galnotor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class Main extends Activity {

    private PhoneScanTask task;
    private EditText urlInput, keywordInput;
    private Button startButton, pauseButton;
    private TextView countView, bufferView, logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        urlInput = findViewById(R.id.urlInput);
        keywordInput = findViewById(R.id.keywordInput);
        startButton = findViewById(R.id.startButton);
        pauseButton = findViewById(R.id.pauseButton);
        countView = findViewById(R.id.countView);
        bufferView = findViewById(R.id.bufferView);
        logView = findViewById(R.id.logView);

        startButton.setOnClickListener(v -> {
            // An AsyncTask can execute only once. A pending or running task is therefore stopped
            // here, and only a finished or absent one is replaced.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.stopByUser(true);
                return;
            }
            String keywords = keywordInput.getText().toString();
            String url = urlInput.getText().toString().trim();
            task = new PhoneScanTask();
            task.setContext(getApplicationContext());
            task.setMainActivity(this);
            task.setUrlInput(urlInput);
            task.setKeywordInput(keywordInput);
            task.setStartButton(startButton);
            task.setCountView(countView);
            task.setBufferView(bufferView);
            task.setLogView(logView);
            // Keywords win over the URL when they hold any non-blank text. For example, keywords
            // "dentist" name the source "dentist", which saveResults turns into dentist.csv.
            task.setSourceName(keywords.trim().length() > 0 ? keywords : url);
            if (url.length() > 0) {
                // The single key "common" maps to a synchronized list, because the task's worker
                // threads share it. With an empty URL field the queue is left as the task has it,
                // which lets a later Run resume a kept queue.
                task.urlQueue = new ConcurrentHashMap();
                task.urlQueue.put("common", Collections.synchronizedList(new ArrayList(Collections.singletonList(url))));
            }
            // The inputs stay disabled until the task re-enables them. The tests treat an enabled
            // keyword field as the sign that the scan has ended.
            urlInput.setEnabled(false);
            keywordInput.setEnabled(false);
            startButton.setText("Stop");
            task.execute(new String[]{keywords});
        });

        pauseButton.setOnClickListener(v -> {
            // Before the first Start there is no task, so Pause does nothing.
            if (task == null) return;
            task.setPaused(!task.isPausedFlag());
            refreshView();
        });
    }

    public void refreshView() {
        countView.setText("" + AppUtils.getInt(this, "TOTAL_EMAILS", "TOTAL_EMAILS", 0));
        // Assumes task is non-null. The only shown caller, the Pause handler, checks that first.
        startButton.setText(task.isRunning() ? "Stop" : "Run");
        pauseButton.setText(task.isPausedFlag() ? "Resume" : "Pause");
    }

    public static void saveResults(Context context, String sourceName, String text) throws IOException {
        File file = new File(context.getExternalFilesDir(null), sourceName.replaceAll("[^\\p{L}\\p{N}]", "_") + ".csv");
        // Opened in append mode, so results from later runs of the same source are added to the
        // file rather than replacing it.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        }
    }
}
