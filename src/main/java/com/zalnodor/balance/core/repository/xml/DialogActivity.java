/*
 * Bridges a script thread and a screen: ask registers a one-slot queue under a new id, starts this
 * activity with that id and blocks on the queue. The screen puts the typed text into the queue
 * when OK is tapped, or an empty string when it is destroyed, and whichever comes first removes
 * the queue, so the other finds nothing. Since the screen runs on the main thread, ask has to be
 * called from another thread.
 */
package com.zalnodor.balance.core.repository.xml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screen a script's dialog asks its question on: a title, the picture, a field and OK.
 */
public class DialogActivity extends Activity {

    /**
     * Shared between the waiting threads and the screens; an entry lives only while its ask call
     * waits.
     */
    private static final Map<Integer, BlockingQueue<String>> answers = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();

    private EditText input;

    /**
     * Shows the question and waits for the answer: null when none came in time, empty when the
     * screen was closed without one.
     */
    static String ask(Context context, String title, byte[] picture, long seconds) throws InterruptedException {
        // Ids start at 1, so the default 0 that answer reads from an intent without an id never
        // finds a queue.
        int id = ids.incrementAndGet();
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        answers.put(id, answer);
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an activity.
            context.startActivity(new Intent(context, DialogActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("id", id).putExtra("title", title).putExtra("picture", picture));
            return answer.poll(seconds, TimeUnit.SECONDS);
        } finally {
            // Removing the entry here drops any answer that arrives after the timeout.
            answers.remove(id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        byte[] picture = getIntent().getByteArrayExtra("picture");
        if (picture != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length));
            layout.addView(image);
        }
        input = new EditText(this);
        layout.addView(input);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(input.getText().toString());
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        answer("");
        super.onDestroy();
    }

    private void answer(String text) {
        BlockingQueue<String> answer = answers.remove(getIntent().getIntExtra("id", 0));
        if (answer != null) {
            answer.offer(text);
        }
    }
}
