/*
 * Writes a finished scan to the engine's save directory on a background thread and reports the
 * outcome in a toast. saveImages draws three images into one reused ARGB bitmap and saves each as
 * JPEG: the finger pixels, the binary pixels, and the binary pixels read again after drawMinutiae.
 * It then writes a template file when debugMode is set and four raw per-cell dumps when
 * saveRawData is set. All files from one run share a timestamp in their names. The status field
 * carries the outcome from the background method to showSaveResult on the UI thread, and
 * engine.savingImages stays true from onPreExecute until the result is shown.
 */
package com.welvano.medusa;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class ImageSaveTask extends AsyncTask<Void, Integer, Void> {

    final FingerprintEngine engine;

    private Context context;
    /**
     * The starting value 3 reads as a generic error. Every return path inside saveImages
     * overwrites it with 0, 1, 2 or 4.
     */
    private int status = 3;

    // 0 = couldn't create directory
    // 1 = couldn't save images
    // 2 = couldn't save template
    // 3 = error
    // 4 = success

    public ImageSaveTask(FingerprintEngine engine, Context context) {
        this.engine = engine;
        this.context = context;
    }

    protected Void saveImages(Void... params) {
        String fileName;
        // This one bitmap serves all three JPEGs. Each setPixels call covers the full width and
        // height, so no clearing is needed between saves.
        Bitmap scanBitmap = Bitmap.createBitmap(engine.imageWidth, engine.imageHeight, Bitmap.Config.ARGB_8888);
        File directory = engine.getSaveDirectory();
        // exists() is checked first so that mkdirs() runs only for a missing directory. mkdirs()
        // returns false for a directory that already exists, so on its own it would send an
        // existing folder to status 0.
        if (directory.exists() || directory.mkdirs()) {
            // The timestamp has 14 digits and a resolution of one second. Two saves within the
            // same second build the same file names, and the second save overwrites the first.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String formattedDate = dateFormat.format(new Date());
            // The stride is imageWidth, so fingerPixels must hold at least imageWidth*imageHeight
            // values laid out row by row.
            scanBitmap.setPixels(engine.fingerPixels, 0, engine.imageWidth, 0, 0, engine.imageWidth,
                    engine.imageHeight);

            // The path is the save directory, then "Fingerprint_", the timestamp and
            // "_finger.jpg". The other files from this run use the same stem with a different
            // suffix.
            fileName = new StringBuilder(directory.getPath()).append(File.separator).append("Fingerprint_").append(formattedDate).append("_finger.jpg").toString();

            File fingerFile = new File(fileName);
            try (FileOutputStream outputStream = new FileOutputStream(fingerFile)) {
                // Quality 100 is the top JPEG setting, but JPEG stays lossy even there.
                scanBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                // Any image write failure ends the run at once. Files already written in this run
                // stay on disk.
                status = 1;
                return null;
            }

            scanBitmap.setPixels(engine.binaryPixels, 0, engine.imageWidth, 0, 0, engine.imageWidth,
                    engine.imageHeight);

            fileName = new StringBuilder(directory.getPath()).append(File.separator).append("Fingerprint_").append(formattedDate).append("_binary.jpg").toString();

            File binaryFile = new File(fileName);
            try (FileOutputStream outputStream = new FileOutputStream(binaryFile)) {
                scanBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                status = 1;
                return null;
            }

            // drawMinutiae runs between the second and third saves. The "_binary.jpg" file
            // therefore holds binaryPixels as they were before the call, and "_minutiae.jpg" holds
            // them after it. Moving this call changes what each file contains.
            engine.drawMinutiae();
            scanBitmap.setPixels(engine.binaryPixels, 0, engine.imageWidth, 0, 0, engine.imageWidth,
                    engine.imageHeight);

            fileName = new StringBuilder(directory.getPath()).append(File.separator).append("Fingerprint_").append(formattedDate).append("_minutiae.jpg").toString();

            File minutiaeFile = new File(fileName);
            try (FileOutputStream outputStream = new FileOutputStream(minutiaeFile)) {
                scanBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                status = 1;
                return null;
            }
            // Create binary templates
            if (engine.debugMode) {
                String templateFileName = new StringBuilder(directory.getPath()).append(File.separator).append("Fingerprint_").append(formattedDate).append("_template.bin").toString();

                File templateFile = new File(templateFileName);
                try (FileOutputStream outputStream = new FileOutputStream(templateFile)) {

                    // The file holds the negated templateVersion, the minutiae count n, all X
                    // values, all Y values, all angles, all types, and then the four bounds. That
                    // makes 2 + 4n + 4 encoded values, for example 246 when n is 60, in the same
                    // layout TemplateSaveTask writes to private storage.
                    outputStream.write(FingerprintEngine
                            .encodeByte(-engine.templateVersion));

                    // Write number of minutiae in template
                    outputStream.write(FingerprintEngine
                            .encodeByte(engine.minutiaeCount));

                    // Write each minutia in template
                    for (int iCount = 0; iCount < engine.minutiaeCount; iCount++) {
                        outputStream.write(FingerprintEngine
                                .encodeByte(engine.minutiaeX[iCount]));
                    }
                    for (int iCount = 0; iCount < engine.minutiaeCount; iCount++) {
                        outputStream.write(FingerprintEngine
                                .encodeByte(engine.minutiaeY[iCount]));
                    }
                    for (int iCount = 0; iCount < engine.minutiaeCount; iCount++) {
                        outputStream.write(FingerprintEngine
                                .encodeByte(engine.minutiaeAngle[iCount]));
                    }
                    for (int iCount = 0; iCount < engine.minutiaeCount; iCount++) {
                        outputStream.write(FingerprintEngine
                                .encodeByte(engine.minutiaeType[iCount]));
                    }
                    outputStream.write(FingerprintEngine
                            .encodeByte(engine.boundsLeft));
                    outputStream.write(FingerprintEngine
                            .encodeByte(engine.boundsTop));
                    outputStream.write(FingerprintEngine
                            .encodeByte(engine.boundsRight));
                    outputStream.write(FingerprintEngine
                            .encodeByte(engine.boundsBottom));
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    // Status 2 covers both this template file and the raw .bin files below, so
                    // every one of these failures produces the same toast.
                    status = 2;
                    return null;
                }
            }
            // Extract and save texture raw data files if required
            if (engine.saveRawData) {
                // Binary
                String binDataFileName = new StringBuilder(directory.getPath()).append(File.separator).append("Fingerprint_").append(formattedDate).append("_binary.bin").toString();

                File binDataFile = new File(binDataFileName);
                try (FileOutputStream outputStream = new FileOutputStream(binDataFile)) {
                    // Values are written with x changing fastest inside each y, one encoded value
                    // per cell, giving imageWidth*imageHeight values. All four raw files use this
                    // same loop order.
                    for (int y = 0; y < engine.imageWidth; y++) {
                        for (int x = 0; x < engine.imageHeight; x++) {
                            outputStream.write(FingerprintEngine
                                    .encodeByte(engine.binaryImage[x][y]));
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    status = 2;
                    return null;
                }
                // Thin
                String thinDataFileName = new StringBuilder(directory.getPath()).append(File.separator).append("Fingerprint_").append(formattedDate).append("_thin.bin").toString();

                File thinDataFile = new File(thinDataFileName);
                try (FileOutputStream outputStream = new FileOutputStream(thinDataFile)) {
                    for (int y = 0; y < engine.imageWidth; y++) {
                        for (int x = 0; x < engine.imageHeight; x++) {
                            outputStream.write(FingerprintEngine
                                    .encodeByte(engine.thinImage[x][y]));
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    status = 2;
                    return null;
                }
                // Angle
                String angleDataFileName = new StringBuilder(directory.getPath()).append(File.separator).append("Fingerprint_").append(formattedDate).append("_angle.bin").toString();

                File angleDataFile = new File(angleDataFileName);
                try (FileOutputStream outputStream = new FileOutputStream(angleDataFile)) {
                    for (int y = 0; y < engine.imageWidth; y++) {
                        for (int x = 0; x < engine.imageHeight; x++) {
                            outputStream.write(FingerprintEngine
                                    .encodeByte(engine.angleImage[x][y]));
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    status = 2;
                    return null;
                }
                // mGAngRepos
                String angleReposDataFileName = new StringBuilder(directory.getPath()).append(File.separator).append("Fingerprint_").append(formattedDate).append("_mGAngRepos.bin").toString();

                File angleReposDataFile = new File(angleReposDataFileName);
                try (FileOutputStream outputStream = new FileOutputStream(
                            angleReposDataFile)) {
                    for (int y = 0; y < engine.imageWidth; y++) {
                        for (int x = 0; x < engine.imageHeight; x++) {
                            outputStream.write(FingerprintEngine
                                    .encodeByte(engine.angleReposImage[x][y]));
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    status = 2;
                    return null;
                }
            }
            // No errors
            status = 4;

        } else {
            // The directory is absent and mkdirs() failed, so nothing is written.
            status = 0;
        }

        return null;
    }

    /**
     * Called from onPostExecute on the UI thread. It clears the busy flag set in onPreExecute
     * before showing the toast. Codes 1 and 3 show the same text.
     */
    protected void showSaveResult(Void result) {
        engine.savingImages = false;
        // Create message
        switch (status) {
            case 0:
                Toast.makeText(context, "Can't create directory to save images.",
                        Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(context, "Images could not be saved.",
                        Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(context, "The template could not be saved.",
                        Toast.LENGTH_LONG).show();
                break;
            case 3:
                Toast.makeText(context, "Images could not be saved.",
                        Toast.LENGTH_LONG).show();
                break;
            case 4:
                Toast.makeText(context, "Images saved in folder Pictures/Medusa",
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        // Indicate process is busy
        engine.savingImages = true;

        // onPreExecute runs on the UI thread before doInBackground starts, so the flag is already
        // set when the work begins.
        Toast.makeText(context, "Saving images...", Toast.LENGTH_LONG)
                .show();

    }

    @Override
    protected Void doInBackground(Void... params) {
        return saveImages(params);

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        onProgress(progress);
    }

    /**
     * saveImages never calls publishProgress, so this hook is not reached in this task.
     */
    protected void onProgress(Integer... progress) {
        // Do nothing
    }

    @Override
    protected void onPostExecute(Void result) {
        showSaveResult(result);
    }
}
