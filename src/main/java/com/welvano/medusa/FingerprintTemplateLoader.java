/*
 * Reads a stored fingerprint template from app-private storage on a background thread and writes
 * the result straight into the shared FingerprintEngine fields. onPreExecute raises
 * scanner.loading on the UI thread before loadTemplate runs, and finishLoad lowers it afterwards,
 * so code that checks loading, such as the activity's preview callback, holds off scanning while
 * the arrays fill. A clear request, a missing file, a wrong version or any read failure leaves the
 * count at zero and the template not ready, and only a readable file with 50 to 150 minutiae
 * reaches prepareTemplate.
 */
package com.welvano.medusa;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileInputStream;

class FingerprintTemplateLoader extends AsyncTask<Void, Integer, Void> {

	/**
	 * The loader keeps no template state of its own; every result lands in this engine's fields.
	 */
	final FingerprintEngine scanner;

	Context context;

	public FingerprintTemplateLoader(FingerprintEngine scanner, Context context) {
		this.scanner = scanner;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... arg) {
		return loadTemplate(arg);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		reportProgress(progress);
	}

	@Override
	protected void onPreExecute() {
		this.scanner.loading = true;
	}

	@Override
	protected void onPostExecute(Void result) {
		finishLoad(result);
	}

	protected Void loadTemplate(Void... arg) {

		// A clear request wins over the file, so nothing is read and the template is reset even
		// when the file exists.
		if (this.scanner.clearRequested) {
			this.scanner.templateMinutiaeCount = 0;
			this.scanner.templateReady = false;
			this.scanner.templateValid = false;
		} else {

			FileInputStream inputStream = null;
			try {

				if (context.getFileStreamPath("fingerprintTemplate.bin").exists()) {

					inputStream = this.context.openFileInput("fingerprintTemplate.bin");
					// The file layout is a negated magic number, the count n, then n ints each for
					// X, Y, angle and type (one block per array, not interleaved), then the four
					// bounds (left, top, right, bottom). For example, n = 60 gives 2 + 4*60 + 4 =
					// 246 ints.
					int magic = scanner.readInt(inputStream);

					// The file starts with the negated magic number
					if (-magic == this.scanner.templateVersion) {

						this.scanner.templateMinutiaeCount = scanner.readInt(inputStream);

						for (int i = 0; i < this.scanner.templateMinutiaeCount; i++)
							this.scanner.minutiaeX[i] = scanner.readInt(inputStream);
						for (int i = 0; i < this.scanner.templateMinutiaeCount; i++)
							this.scanner.minutiaeY[i] = scanner.readInt(inputStream);
						for (int i = 0; i < this.scanner.templateMinutiaeCount; i++)
							this.scanner.minutiaeAngle[i] = scanner.readInt(inputStream);
						for (int i = 0; i < this.scanner.templateMinutiaeCount; i++)
							this.scanner.minutiaeType[i] = scanner.readInt(inputStream);

						this.scanner.templateBoundsLeft = scanner.readInt(inputStream);
						this.scanner.templateBoundsTop = scanner.readInt(inputStream);
						this.scanner.templateBoundsRight = scanner.readInt(inputStream);
						this.scanner.templateBoundsBottom = scanner.readInt(inputStream);
						inputStream.close();

						// The range is inclusive, so 50 and 150 pass while 49 or 151 clears the
						// flags without prepareTemplate; in that case templateMinutiaeCount keeps
						// the value just read rather than zero.
						boolean valid = (this.scanner.templateMinutiaeCount >= 50) & (this.scanner.templateMinutiaeCount <= 150);

						if (valid) {
							this.scanner.prepareTemplate();
							this.scanner.templateReady = true;
						} else {
							this.scanner.templateReady = false;
							this.scanner.templateValid = false;
						}
					} else {
						this.scanner.templateMinutiaeCount = 0;
						this.scanner.templateReady = false;
						this.scanner.templateValid = false;
					}
				} else {
					this.scanner.templateMinutiaeCount = 0;
					this.scanner.templateReady = false;
					this.scanner.templateValid = false;
				}
			} catch (Exception ex) {
				this.scanner.templateMinutiaeCount = 0;
				this.scanner.templateReady = false;
				this.scanner.templateValid = false;
			} finally {
				// The file is closed on every path, a wrong magic number or a failed read included.
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (Exception ex) {
				}
			}
		}

		return null;
	}

	protected void reportProgress(Integer... progress) {
	}

	/**
	 * Runs on the UI thread after loadTemplate has returned on any of its paths, letting the
	 * activity start scans again.
	 */
	protected void finishLoad(Void result) {
		this.scanner.loading = false;
	}

}
