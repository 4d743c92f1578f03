/*
 * Runs one fingerprint scan cycle using the activity's scanner and animates it on the activity's
 * processing surface. onPreExecute resets the UI and draws the original pixels. doInBackground
 * preprocesses the image, then matches it against a stored template or extracts features. Along
 * the way it publishes coded values that updateScanDisplay turns into frames: values below 1000
 * are sweep heights, 1000 to 1999 are minutiae counts plus 1000, and 2000 and up are texture
 * stages plus 2000. onScanComplete shows PASS or FAIL when a template exists, plays clips
 * according to the sound and voice flags, and enables the save buttons only for a valid scan.
 */
package com.welvano.medusa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;

import com.flurry.android.FlurryAgent;

class ScanTask extends AsyncTask<Void, Integer, Void> {
    final Medusa_Activity activity;

    ScanTask(Medusa_Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // When the activity is paused, this whole setup, including the first frame, is skipped,
        // but doInBackground still runs afterwards.
        if (!activity.paused) {
            activity.resultText.setVisibility(View.INVISIBLE);
            activity.statusText.setText("");
            activity.statusText.setText("Processing Image...");
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.saveTemplateButton.setEnabled(false);
            activity.saveImageButton.setEnabled(false);

            // Draw original image on canvas
            Canvas canvas = activity.processHolder.lockCanvas();
            Bitmap imageBitmap = Bitmap.createBitmap(activity.surfaceWidth, activity.surfaceHeight,
                    Bitmap.Config.ARGB_8888);
            Paint photoPaint = new Paint();
            photoPaint.setAntiAlias(true);
            photoPaint.setFilterBitmap(true);
            photoPaint.setDither(true);
            // The bitmap is surfaceWidth by surfaceHeight with stride surfaceWidth, so
            // originalPixels must be laid out at the surface size.
            imageBitmap.setPixels(activity.scanner.originalPixels, 0, activity.surfaceWidth, 0,
                    0, activity.surfaceWidth, activity.surfaceHeight);
            canvas.drawBitmap(imageBitmap, 0, 0, photoPaint);
            activity.processHolder.unlockCanvasAndPost(canvas);
            // The loop waits until the voice clip ends. Since doInBackground starts only after
            // onPreExecute returns, the clip finishes before processing begins.
            if (activity.voiceEnabled) {
                activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.scanning_crystal_echo);
                activity.mediaPlayer.setLooping(false);
                activity.mediaPlayer.start();
                while (activity.mediaPlayer.isPlaying()) {
                }
                activity.mediaPlayer.reset();
                activity.mediaPlayer.release();
                activity.mediaPlayer = null;
            }
        }
    }


    @Override
    protected Void doInBackground(Void... params) {
        activity.processing = true;
        // processing is set and the overlay is prepared on the background thread before any frame
        // is published.
        activity.scanner.preprocessImage();
        activity.scanner.renderProgress(0, false, 0);

        if (!isCancelled()) {
            // The sweep values are 1, 6, 11 and so on below surfaceHeight; a height of 480 gives
            // 96 values ending at 476. The extra publish of surfaceHeight then covers the whole
            // surface. This coding needs surfaceHeight below 1000 to stay in the sweep range.
            for (int count = 1; count < activity.surfaceHeight; count += 5) {
                publishProgress(count);
            }
            if (!isCancelled()) {
                publishProgress(activity.surfaceHeight);
                // templateReady chooses the path. With a stored template the scan is matched;
                // without one, features are extracted and firstScan is cleared.
                if (activity.scanner.templateReady) {
                    activity.scanner.matchTemplate();
                } else {
                    activity.scanner.extractFeatures();
                    activity.scanner.firstScan = false;
                }
                if (!isCancelled()) {
                    // Each texture frame stays 2 s, and 2 s more pass before the first;
                    // this thread waits, so the UI thread stays free.
                    holdFrame();
                    // Codes 2003 to 2006 reach updateScanDisplay as texture stages 3 to 6.
                    publishProgress(2003);
                    holdFrame();
                    publishProgress(2004);
                    holdFrame();
                    publishProgress(2005);
                    holdFrame();
                    publishProgress(2006);
                    holdFrame();
                    if (!isCancelled()) {
                        // Minutiae frames step by 5. With 23 minutiae it publishes 1000, 1005,
                        // 1010, 1015 and 1020, then 1023, so the last frame uses the full count.
                        // The count must stay below 1000 to remain in this range.
                        for (int count = 0; count < activity.scanner.minutiaeCount; count += 5) {
                            publishProgress(count + 1000);
                        }
                        publishProgress(activity.scanner.minutiaeCount + 1000);
                    }
                }
            }
        }
        return null;
    }

    /** A cancel interrupts the wait and skips the later ones. */
    private void holdFrame() {
        try {
            if (!isCancelled())
                Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateScanDisplay(progress);
    }

    /**
     * Runs on the UI thread once for each published value. progress[0] holds one coded value, and
     * each branch builds a fresh surface-sized bitmap and posts one frame.
     */
    protected void updateScanDisplay(Integer... progress) {
        try {
            if (!activity.paused) {
                // Draw original image on canvas
                Canvas canvas = activity.processHolder.lockCanvas();
                Bitmap scanBitmap = Bitmap.createBitmap(activity.surfaceWidth, activity.surfaceHeight,
                        Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                // A sweep frame starts a looping clip and then stops and releases it within the
                // same call, so the clip sounds only while this frame is drawn.
                if (progress[0] < 1000) {
                    if (activity.soundEnabled) {
                        activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.powerup14);
                        activity.mediaPlayer.setLooping(true);
                        activity.mediaPlayer.start();
                    }

                    scanBitmap.setPixels(activity.scanner.originalPixels, 0, activity.surfaceWidth, 0, 0,
                            activity.surfaceWidth, activity.surfaceHeight);
                    // Rows 0 to progress[0]-1 of the overlay are drawn over the original, so the
                    // overlay grows downward. At 476 on a surface 480 rows high, only the bottom 4
                    // rows still show the original.
                    scanBitmap.setPixels(activity.scanner.overlayPixels, 0, activity.surfaceWidth, 0, 0,
                            activity.surfaceWidth, progress[0]);
                    canvas.drawBitmap(scanBitmap, 0, 0, paint);
                    activity.processHolder.unlockCanvasAndPost(canvas);

                    activity.statusText.setText("");
                    activity.statusText.setText("Processing Fingerprint...");
                    if (activity.soundEnabled) {
                        activity.mediaPlayer.stop();
                        activity.mediaPlayer.reset();
                        activity.mediaPlayer.release();
                        activity.mediaPlayer = null;
                    }
                } else if (progress[0] < 2000) {
                    if (activity.soundEnabled) {
                        activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.jump4);
                        activity.mediaPlayer.setLooping(true);
                        activity.mediaPlayer.start();
                    }
                    activity.statusText.setText("");
                    activity.statusText.setText("Processing Minutiae...");
                    // Subtracting 1000 restores the minutiae count, so 1015 passes 15. From here
                    // on the overlay fills the whole frame with no original image beneath it.
                    activity.scanner.renderProgress(progress[0] - 1000, false,
                            0);

                    scanBitmap.setPixels(activity.scanner.overlayPixels, 0, activity.surfaceWidth, 0, 0,
                            activity.surfaceWidth, activity.surfaceHeight);
                    canvas.drawBitmap(scanBitmap, 0, 0, paint);
                    activity.processHolder.unlockCanvasAndPost(canvas);
                    if (activity.soundEnabled) {
                        activity.mediaPlayer.stop();
                        activity.mediaPlayer.reset();
                        activity.mediaPlayer.release();
                        activity.mediaPlayer = null;
                    }
                } else {
                    if (activity.soundEnabled) {
                        activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.pickup_coin14);
                        activity.mediaPlayer.setLooping(false);
                        activity.mediaPlayer.start();
                    }
                    activity.statusText.setText("");
                    activity.statusText.setText("Processing Texture");
                    // Subtracting 2000 restores the stage, so 2004 passes stage 4 as the third
                    // argument while the first argument is 0.
                    activity.scanner.renderProgress(0, false, progress[0] - 2000);

                    scanBitmap.setPixels(activity.scanner.overlayPixels, 0, activity.surfaceWidth, 0, 0,
                            activity.surfaceWidth, activity.surfaceHeight);
                    canvas.drawBitmap(scanBitmap, 0, 0, paint);
                    activity.processHolder.unlockCanvasAndPost(canvas);
                    if (activity.soundEnabled) {
                        // The clip plays on while doInBackground holds the frame, and is released
                        // when it ends.
                        activity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        // Clearing the field leaves the player to its completion listener alone;
                        // the next frame creates a new player.
                        activity.mediaPlayer = null;
                    }
                }
            }
        } catch (Exception e) {
            // A frame that fails still releases a clip it started, looping ones included.
            if (activity.mediaPlayer != null) {
                activity.mediaPlayer.release();
                activity.mediaPlayer = null;
            }
        }


    }

    @Override
    protected void onPostExecute(Void result) {
        onScanComplete(result);
    }

    /**
     * All work here, including resetting processing to false, happens only when the activity is
     * not paused.
     */
    protected void onScanComplete(Void result) {
        if (!activity.paused) {

            // When mustLock is set, the prompt is not written here; it is written after a match
            // result is shown below.
            if (!activity.mustLock) {
                activity.statusText.setText("");
                activity.statusText.setText("Place finger under the camera...");
            }
            activity.progressBar.setVisibility(View.INVISIBLE);
            // Show scanning result
            if (activity.scanner.templateReady) {

                // matched is read only when templateReady is true, because only then did
                // doInBackground call matchTemplate.
                if (activity.scanner.matched) {
                    activity.resultText.setTextColor(Color.GREEN);
                    activity.resultText.setText("PASS");
                    if (activity.soundEnabled) {
                        activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.completed_task_3);
                        activity.mediaPlayer.setLooping(false);
                        activity.mediaPlayer.start();
                        // Each clip is played to its end before the next one is created, so the
                        // sound clip and then the voice clip play in sequence.
                        while (activity.mediaPlayer.isPlaying()) {
                        }
                        activity.mediaPlayer.reset();
                        activity.mediaPlayer.release();
                        activity.mediaPlayer = null;
                    }
                    if (activity.voiceEnabled) {
                        activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.pass_crystal_echo);
                        activity.mediaPlayer.setLooping(false);
                        activity.mediaPlayer.start();
                        while (activity.mediaPlayer.isPlaying()) {
                        }
                        activity.mediaPlayer.reset();
                        activity.mediaPlayer.release();
                        activity.mediaPlayer = null;
                    }
                    // A match while mustLock is set clears the flag both in memory and under
                    // "blnMustLock" in preferences, logs "Lock_PASS", and then
                    // moveTaskToBack(true) moves the app's task to the background.
                    if (activity.mustLock) {
                        activity.mustLock = false;
                        activity.editor.putBoolean("blnMustLock", false);
                        activity.editor.commit();
                        FlurryAgent.logEvent("Lock_PASS");
                        activity.moveTaskToBack(true);
                    } else {
                        FlurryAgent.logEvent("Scanner_PASS");
                    }
                } else {
                    activity.resultText.setTextColor(Color.RED);
                    activity.resultText.setText("FAIL");
                    if (activity.scanner.debugMode) {
                        activity.statusText.setText("");
                        activity.statusText.setText(activity.scanner.matchMessage);
                    }
                    if (activity.soundEnabled) {
                        activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.wrong_answer_alarm_buzzer);
                        activity.mediaPlayer.setLooping(false);
                        activity.mediaPlayer.start();
                        while (activity.mediaPlayer.isPlaying()) {
                        }
                        activity.mediaPlayer.reset();
                        activity.mediaPlayer.release();
                        activity.mediaPlayer = null;
                    }
                    if (activity.voiceEnabled) {
                        activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.fail_crystal_echo);
                        activity.mediaPlayer.setLooping(false);
                        activity.mediaPlayer.start();
                        while (activity.mediaPlayer.isPlaying()) {
                        }
                        activity.mediaPlayer.reset();
                        activity.mediaPlayer.release();
                        activity.mediaPlayer = null;
                    }
                    if (activity.mustLock) {
                        FlurryAgent.logEvent("Lock_FAIL");
                    } else {
                        FlurryAgent.logEvent("Scanner_FAIL");
                    }
                }
                activity.resultText.setVisibility(View.VISIBLE);
                activity.statusText.setText("");
                activity.statusText.setText("Place finger under the camera...");
            } else {
                // Without a template this scan has only extracted features, so just a completion
                // voice clip plays and no result text is shown.
                if (activity.voiceEnabled) {
                    activity.mediaPlayer = MediaPlayer.create(activity.getApplicationContext(), R.raw.complete_crystal_echo);
                    activity.mediaPlayer.setLooping(false);
                    activity.mediaPlayer.start();
                    while (activity.mediaPlayer.isPlaying()) {
                    }
                    activity.mediaPlayer.reset();
                    activity.mediaPlayer.release();
                    activity.mediaPlayer = null;
                }
            }
            // Button Titles
            if (activity.scanner.templateReady) {
                activity.saveTemplateButton.setText("Template");
            } else {
                activity.saveTemplateButton.setText("Template");
            }
            // Both buttons were disabled in onPreExecute and are enabled again only if
            // hasValidScan() returns true.
            activity.saveTemplateButton.setEnabled(activity.scanner.hasValidScan());
            activity.saveImageButton.setEnabled(activity.scanner.hasValidScan());
            activity.processing = false;
        }
    }

}
