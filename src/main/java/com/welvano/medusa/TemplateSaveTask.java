package com.welvano.medusa;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * Copies the current scan into the engine's loaded-template fields and writes it to the
 * app-private file "fingerprintTemplate.bin". Status 4 means success; 0 means any failure.
 */
class TemplateSaveTask extends AsyncTask<Void, Integer, Void> {

    final FingerprintEngine engine;

    private Context context;
    /**
     * Failure is the default, so every early return reports "could not be updated".
     */
    private int status = 0;

    public TemplateSaveTask(FingerprintEngine engine, Context context) {
        this.engine = engine;
        this.context = context;
    }

    protected Void saveTemplate(Void... params) {

        // Only 50 to 150 minutiae, inclusive, are accepted; 49 or 151 return before the loaded
        // template is touched. The template arrays must hold at least 150 entries.
        if (engine.minutiaeCount < 50
                || engine.minutiaeCount > 150) {
            // Wrong number of minutiae, template can't be saved
            status = 0;
            return null;
        }
        // Set loaded template num minutiae variable as num minutiae of
        // scan
        engine.templateMinutiaeCount = engine.minutiaeCount;
        // Copy scan minutiae to loaded template minutiae
        for (int iCount = 0; iCount < engine.templateMinutiaeCount; iCount++) {
            // The in-memory template is replaced before the file write. A failed write still
            // leaves these fields changed, although templateReady is then set false.
            engine.templateMinutiaeX[iCount] = engine.minutiaeX[iCount];
        }
        for (int iCount = 0; iCount < engine.templateMinutiaeCount; iCount++) {
            engine.templateMinutiaeY[iCount] = engine.minutiaeY[iCount];
        }
        for (int iCount = 0; iCount < engine.templateMinutiaeCount; iCount++) {
            engine.templateMinutiaeAngle[iCount] = engine.minutiaeAngle[iCount];
        }
        for (int iCount = 0; iCount < engine.templateMinutiaeCount; iCount++) {
            engine.templateMinutiaeType[iCount] = engine.minutiaeType[iCount];
        }
        // Copy scan texture to loaded template texture
        for (int y = 0; y < engine.imageWidth; y++) {
            // Same [x][y] bounds as the raw dumps in ImageSaveTask: x below imageHeight, y below
            // imageWidth.
            for (int x = 0; x < engine.imageHeight; x++) {
                engine.templateBinaryImage[x][y] = engine.binaryImage[x][y];
                engine.templateTextureImage[x][y] = engine.textureImage[x][y];
            }
        }
        // Update the histogram
        engine.updateHistogram();
        // try to actually save template
        // Open the template file in the app's private storage; it is closed on every path.
        try (FileOutputStream outputStream = context.openFileOutput("fingerprintTemplate.bin", Context.MODE_PRIVATE)) {
            // Same layout as the debug template in ImageSaveTask. MODE_PRIVATE replaces any
            // earlier file.
            outputStream.write(FingerprintEngine.encodeByte(-engine.templateVersion));
            // Write number of minutiae in template
            outputStream.write(FingerprintEngine.encodeByte(engine.minutiaeCount));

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
            outputStream.write(FingerprintEngine.encodeByte(engine.boundsLeft));
            outputStream.write(FingerprintEngine.encodeByte(engine.boundsTop));
            outputStream.write(FingerprintEngine.encodeByte(engine.boundsRight));
            outputStream.write(FingerprintEngine.encodeByte(engine.boundsBottom));

            outputStream.close();
            status = 4;
        } catch (Exception e) {
            // Any exception while opening or writing counts as failure.
            status = 0;
        }

        return null;
    }

    /**
     * Runs on the UI thread. templateReady follows the outcome of the file write.
     */
    protected void showTemplateSaveResult(Void result) {
        engine.savingTemplate = false;

        // Create message
        switch (status) {
            case 0:
                engine.templateReady = false;
                Toast.makeText(context, "Fingerprint Template could not be updated",
                        Toast.LENGTH_LONG).show();
                break;
            case 4:
                engine.templateReady = true;
                Toast.makeText(context, "Fingerprint Template has been updated",
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        // Indicate process is busy
        engine.savingTemplate = true;

        Toast.makeText(context, "Saving Fingerprint Template...", Toast.LENGTH_LONG).show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return saveTemplate(params);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        onProgress(progress);
    }

    protected void onProgress(Integer... progress) {
        // Do nothing
    }

    @Override
    protected void onPostExecute(Void result) {
        showTemplateSaveResult(result);
    }
}
