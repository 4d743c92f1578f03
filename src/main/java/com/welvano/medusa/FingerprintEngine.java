package com.welvano.medusa;

import android.content.Context;
import android.os.Environment;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scanner: turns one NV21 camera frame into a finger image, its ridges and their minutiae,
 * matches them against the stored template, and draws each stage for the display.
 *
 * Image arrays are indexed [x][y] with x below imageHeight (the frame's rows, halved) and y below
 * imageWidth (its columns, halved); the pixel arrays hold the same image row by row. Minutiae
 * positions use the same x and y. Angles are ridge directions in degrees, 0 to 179, where the
 * direction (cos, sin) is measured in (y, x).
 */
class FingerprintEngine {

	/** Size of the minutiae arrays; a scan finding more stops counting here. */
	static final int MAX_MINUTIAE = 400;
	/** Crossing numbers on the thinned ridges, used as minutiaeType. */
	static final int RIDGE_ENDING = 1;
	static final int BIFURCATION = 3;

	private static final int BLOCK = 8;
	private static final int MIN_CONTRAST = 10;
	private static final double MIN_COHERENCE = 0.25;
	private static final int SMOOTH_LENGTH = 5;
	private static final int MEAN_RADIUS = 7;
	private static final int MERGE_DISTANCE = 3;
	private static final int NOISE_DISTANCE = 7;
	private static final int MAX_ROTATION = 21;
	private static final int ROTATION_STEP = 3;
	private static final int BIN = 4;
	private static final int PAIR_DISTANCE = 6;
	private static final int PAIR_ANGLE = 15;
	private static final int MIN_PAIRS = 12;
	private static final int MIN_SCORE = 25;

	/** The template file starts with this number, negated. */
	final int templateVersion = 1;

	int imageWidth;
	int imageHeight;
	private int frameWidth;
	private int surfaceWidth;
	private int surfaceHeight;

	byte[] frameBuffer;
	int[] fingerPixels;
	int[] binaryPixels;
	int[] originalPixels;
	int[] overlayPixels;
	int[][] binaryImage;
	int[][] thinImage;
	int[][] angleImage;
	int[][] angleReposImage;
	int[][] textureImage;
	int[][] templateBinaryImage;
	int[][] templateTextureImage;
	private int[][] greyImage;
	private boolean[][] mask;
	private boolean[][] interior;
	/** For each display pixel, the index of the image pixel it shows. */
	private int[] displayMap;

	int minutiaeCount;
	int[] minutiaeX = new int[MAX_MINUTIAE];
	int[] minutiaeY = new int[MAX_MINUTIAE];
	int[] minutiaeAngle = new int[MAX_MINUTIAE];
	int[] minutiaeType = new int[MAX_MINUTIAE];

	int templateMinutiaeCount;
	int[] templateMinutiaeX = new int[MAX_MINUTIAE];
	int[] templateMinutiaeY = new int[MAX_MINUTIAE];
	int[] templateMinutiaeAngle = new int[MAX_MINUTIAE];
	int[] templateMinutiaeType = new int[MAX_MINUTIAE];
	private int[] templateHistogram = new int[256];

	/** The scan's finger bounds: y from boundsLeft to boundsRight, x from boundsTop to boundsBottom. */
	int boundsLeft, boundsTop, boundsRight, boundsBottom;
	/** The template's finger bounds in the same order, as the template file stores them. */
	int templateBoundsLeft, templateBoundsTop, templateBoundsRight, templateBoundsBottom;

	boolean memoryReserved = false;
	boolean inactive = false;
	boolean loading = false;
	boolean matchPending = false;
	boolean firstScan = true;
	boolean debugMode = false;
	boolean saveRawData = false;
	boolean savingImages = false;
	boolean savingTemplate = false;
	boolean clearRequested = false;
	/** A template is in memory and scans are matched against it. */
	boolean templateReady = false;
	/** The template texture arrays hold the template's own texture; a file holds none. */
	boolean templateValid = false;
	boolean matched = false;
	String matchMessage = "";

	/** Frames of either camera are processed alike. */
	FingerprintEngine(boolean useBackCamera) {
	}

	/**
	 * Allocates the image buffers for a preview of previewWidth x previewHeight shown rotated on a
	 * surface of surfaceWidth x surfaceHeight. Answers false when the memory can't be had.
	 */
	boolean checkMemory(int previewWidth, int previewHeight, int surfaceWidth, int surfaceHeight) {
		try {
			frameWidth = previewWidth;
			imageWidth = previewWidth / 2;
			imageHeight = previewHeight / 2;
			this.surfaceWidth = surfaceWidth;
			this.surfaceHeight = surfaceHeight;
			frameBuffer = new byte[previewWidth * previewHeight * 3 / 2];
			fingerPixels = new int[imageWidth * imageHeight];
			binaryPixels = new int[imageWidth * imageHeight];
			originalPixels = new int[surfaceWidth * surfaceHeight];
			overlayPixels = new int[surfaceWidth * surfaceHeight];
			displayMap = new int[surfaceWidth * surfaceHeight];
			greyImage = new int[imageHeight][imageWidth];
			binaryImage = new int[imageHeight][imageWidth];
			thinImage = new int[imageHeight][imageWidth];
			angleImage = new int[imageHeight][imageWidth];
			angleReposImage = new int[imageHeight][imageWidth];
			textureImage = new int[imageHeight][imageWidth];
			templateBinaryImage = new int[imageHeight][imageWidth];
			templateTextureImage = new int[imageHeight][imageWidth];
			mask = new boolean[imageHeight][imageWidth];
			interior = new boolean[imageHeight][imageWidth];
		} catch (OutOfMemoryError e) {
			return false;
		}
		// The display shows the image turned 90 degrees clockwise: display row dy shows image
		// column y, display column dx shows image row x counted from the bottom.
		for (int dy = 0; dy < surfaceHeight; dy++) {
			for (int dx = 0; dx < surfaceWidth; dx++) {
				int x = imageHeight - 1 - dx * imageHeight / surfaceWidth;
				int y = dy * imageWidth / surfaceHeight;
				displayMap[dy * surfaceWidth + dx] = x * imageWidth + y;
			}
		}
		return true;
	}

	/** A frame is taken only while the buffers exist and the scanner is in front. */
	boolean canScan() {
		return memoryReserved && !inactive;
	}

	/** The last scan produced minutiae. */
	boolean hasValidScan() {
		return minutiaeCount > 0;
	}

	/** Runs the loader and waits for its reading, so the template is known when this returns. */
	void loadTemplate(Context context) {
		try {
			new FingerprintTemplateLoader(this, context).execute().get();
		} catch (Exception e) {
			templateReady = false;
		}
	}

	void saveTemplate(Context context) {
		clearRequested = false;
		new TemplateSaveTask(this, context).execute();
	}

	void saveImage(Context context) {
		new ImageSaveTask(this, context).execute();
	}

	/** Deletes the stored template; the next load then empties the one in memory. */
	void clearTemplate(Context context) {
		clearRequested = true;
		context.deleteFile("fingerprintTemplate.bin");
	}

	/** One int as four bytes, most significant first; readInt reads it back. */
	static byte[] encodeByte(int value) {
		return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	int readInt(InputStream inputStream) throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int b = inputStream.read();
			if (b < 0) {
				throw new EOFException();
			}
			value = (value << 8) | b;
		}
		return value;
	}

	File getSaveDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Medusa");
	}

	/** The loader reads the minutiae into the scan arrays; they become the template here. */
	void prepareTemplate() {
		System.arraycopy(minutiaeX, 0, templateMinutiaeX, 0, templateMinutiaeCount);
		System.arraycopy(minutiaeY, 0, templateMinutiaeY, 0, templateMinutiaeCount);
		System.arraycopy(minutiaeAngle, 0, templateMinutiaeAngle, 0, templateMinutiaeCount);
		System.arraycopy(minutiaeType, 0, templateMinutiaeType, 0, templateMinutiaeCount);
		templateValid = false;
	}

	/**
	 * After a scan's texture was copied into the template: the grey level histogram of the template
	 * texture, for the match message, and the template bounds from its ridges.
	 */
	void updateHistogram() {
		histogram(templateTextureImage, templateBinaryImage, templateHistogram);
		int[] bounds = ridgeBounds(templateBinaryImage);
		templateBoundsLeft = bounds[0];
		templateBoundsTop = bounds[1];
		templateBoundsRight = bounds[2];
		templateBoundsBottom = bounds[3];
		templateValid = true;
	}

	/**
	 * Makes the grey finger image and the display image from frameBuffer, finds the finger, the
	 * ridge directions and the ridges, and thins them.
	 */
	void preprocessImage() {
		matchPending = templateReady;
		int w = imageWidth, h = imageHeight;
		for (int x = 0; x < h; x++) {
			for (int y = 0; y < w; y++) {
				int i = 2 * x * frameWidth + 2 * y;
				int g = ((frameBuffer[i] & 0xFF) + (frameBuffer[i + 1] & 0xFF) + (frameBuffer[i + frameWidth] & 0xFF)
						+ (frameBuffer[i + frameWidth + 1] & 0xFF)) / 4;
				greyImage[x][y] = g;
				fingerPixels[x * w + y] = grey(g);
			}
		}
		for (int i = 0; i < displayMap.length; i++) {
			originalPixels[i] = fingerPixels[displayMap[i]];
		}
		segmentAndOrient();
		enhanceAndBinarize();
		thin();
		int[] bounds = ridgeBounds(binaryImage);
		boundsLeft = bounds[0];
		boundsTop = bounds[1];
		boundsRight = bounds[2];
		boundsBottom = bounds[3];
	}

	/**
	 * Per block of 8x8 pixels: the finger is where the grey levels vary and their gradients agree
	 * on one direction; the ridge direction is across the mean gradient.
	 */
	private void segmentAndOrient() {
		int w = imageWidth, h = imageHeight;
		int bw = w / BLOCK, bh = h / BLOCK;
		double[][] gxx = new double[bh][bw], gyy = new double[bh][bw], gxy = new double[bh][bw];
		boolean[][] finger = new boolean[bh][bw];
		for (int x = 1; x < h - 1; x++) {
			for (int y = 1; y < w - 1; y++) {
				int[] up = greyImage[x - 1], row = greyImage[x], down = greyImage[x + 1];
				int gy = (up[y + 1] + 2 * row[y + 1] + down[y + 1]) - (up[y - 1] + 2 * row[y - 1] + down[y - 1]);
				int gx = (down[y - 1] + 2 * down[y] + down[y + 1]) - (up[y - 1] + 2 * up[y] + up[y + 1]);
				int bx = Math.min(x / BLOCK, bh - 1), by = Math.min(y / BLOCK, bw - 1);
				gyy[bx][by] += gy * gy;
				gxx[bx][by] += gx * gx;
				gxy[bx][by] += gx * gy;
			}
		}
		double[][] cos2 = new double[bh][bw], sin2 = new double[bh][bw];
		for (int bx = 0; bx < bh; bx++) {
			for (int by = 0; by < bw; by++) {
				double sxx = 0, syy = 0, sxy = 0;
				for (int i = Math.max(0, bx - 1); i <= Math.min(bh - 1, bx + 1); i++) {
					for (int j = Math.max(0, by - 1); j <= Math.min(bw - 1, by + 1); j++) {
						sxx += gxx[i][j];
						syy += gyy[i][j];
						sxy += gxy[i][j];
					}
				}
				double strength = Math.sqrt((syy - sxx) * (syy - sxx) + 4 * sxy * sxy);
				double coherence = strength / Math.max(1, sxx + syy);
				// The doubled gradient angle; the ridge runs across it, so both signs flip.
				cos2[bx][by] = -(syy - sxx);
				sin2[bx][by] = -2 * sxy;
				finger[bx][by] = contrast(bx, by) >= MIN_CONTRAST && coherence >= MIN_COHERENCE;
			}
		}
		fillHoles(finger);
		for (int bx = 0; bx < bh; bx++) {
			for (int by = 0; by < bw; by++) {
				double c = 0, s = 0;
				for (int i = Math.max(0, bx - 2); i <= Math.min(bh - 1, bx + 2); i++) {
					for (int j = Math.max(0, by - 2); j <= Math.min(bw - 1, by + 2); j++) {
						double norm = Math.max(1e-9, Math.hypot(cos2[i][j], sin2[i][j]));
						c += cos2[i][j] / norm;
						s += sin2[i][j] / norm;
					}
				}
				int raw = angle(cos2[bx][by], sin2[bx][by]);
				int smooth = angle(c, s);
				boolean inside = true;
				for (int i = bx - 1; i <= bx + 1; i++) {
					for (int j = by - 1; j <= by + 1; j++) {
						inside &= i >= 0 && j >= 0 && i < bh && j < bw && finger[i][j];
					}
				}
				for (int x = bx * BLOCK; x < (bx == bh - 1 ? h : (bx + 1) * BLOCK); x++) {
					for (int y = by * BLOCK; y < (by == bw - 1 ? w : (by + 1) * BLOCK); y++) {
						angleImage[x][y] = raw;
						angleReposImage[x][y] = smooth;
						mask[x][y] = finger[bx][by];
						interior[x][y] = inside;
					}
				}
			}
		}
	}

	/** Standard deviation of the grey levels in one block. */
	private int contrast(int bx, int by) {
		long sum = 0, squares = 0;
		for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
			for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
				sum += greyImage[x][y];
				squares += greyImage[x][y] * greyImage[x][y];
			}
		}
		int n = BLOCK * BLOCK;
		return (int) Math.sqrt(Math.max(0, (squares - sum * sum / (double) n) / n));
	}

	/** Blocks of background that the image border can't reach are part of the finger. */
	private static void fillHoles(boolean[][] finger) {
		int bh = finger.length, bw = finger[0].length;
		boolean[][] outside = new boolean[bh][bw];
		int[] stack = new int[bh * bw];
		int top = 0;
		for (int bx = 0; bx < bh; bx++) {
			for (int by = 0; by < bw; by++) {
				if ((bx == 0 || by == 0 || bx == bh - 1 || by == bw - 1) && !finger[bx][by]) {
					outside[bx][by] = true;
					stack[top++] = bx * bw + by;
				}
			}
		}
		int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
		while (top > 0) {
			int b = stack[--top];
			for (int[] step : steps) {
				int i = b / bw + step[0], j = b % bw + step[1];
				if (i >= 0 && j >= 0 && i < bh && j < bw && !finger[i][j] && !outside[i][j]) {
					outside[i][j] = true;
					stack[top++] = i * bw + j;
				}
			}
		}
		for (int bx = 0; bx < bh; bx++) {
			for (int by = 0; by < bw; by++) {
				finger[bx][by] = !outside[bx][by];
			}
		}
	}

	/** The ridge direction in whole degrees from a doubled-angle vector. */
	private static int angle(double cos2, double sin2) {
		int degrees = (int) Math.round(Math.toDegrees(Math.atan2(sin2, cos2)) / 2);
		return (degrees + 180) % 180;
	}

	/**
	 * Smooths each pixel along its ridge (the texture) and marks it as ridge where it is darker than
	 * the mean around it.
	 */
	private void enhanceAndBinarize() {
		int w = imageWidth, h = imageHeight;
		long[][] integral = new long[h + 1][w + 1];
		for (int x = 0; x < h; x++) {
			for (int y = 0; y < w; y++) {
				integral[x + 1][y + 1] = greyImage[x][y] + integral[x][y + 1] + integral[x + 1][y] - integral[x][y];
			}
		}
		for (int x = 0; x < h; x++) {
			for (int y = 0; y < w; y++) {
				if (!mask[x][y]) {
					textureImage[x][y] = 0;
					binaryImage[x][y] = 0;
					binaryPixels[x * w + y] = grey(255);
					continue;
				}
				double radians = Math.toRadians(angleReposImage[x][y]);
				double dy = Math.cos(radians), dx = Math.sin(radians);
				int sum = 0, n = 0;
				for (int t = -SMOOTH_LENGTH; t <= SMOOTH_LENGTH; t++) {
					int i = x + (int) Math.round(t * dx), j = y + (int) Math.round(t * dy);
					if (i >= 0 && j >= 0 && i < h && j < w) {
						sum += greyImage[i][j];
						n++;
					}
				}
				textureImage[x][y] = sum / n;
				int x0 = Math.max(0, x - MEAN_RADIUS), x1 = Math.min(h, x + MEAN_RADIUS + 1);
				int y0 = Math.max(0, y - MEAN_RADIUS), y1 = Math.min(w, y + MEAN_RADIUS + 1);
				long area = (long) (x1 - x0) * (y1 - y0);
				long mean = integral[x1][y1] - integral[x0][y1] - integral[x1][y0] + integral[x0][y0];
				binaryImage[x][y] = (long) textureImage[x][y] * area < mean ? 1 : 0;
				binaryPixels[x * w + y] = grey(binaryImage[x][y] == 1 ? 0 : 255);
			}
		}
	}

	/** Zhang-Suen thinning of binaryImage into thinImage: ridges one pixel wide. */
	private void thin() {
		int w = imageWidth, h = imageHeight;
		for (int x = 0; x < h; x++) {
			System.arraycopy(binaryImage[x], 0, thinImage[x], 0, w);
			thinImage[x][0] = 0;
			thinImage[x][w - 1] = 0;
		}
		Arrays.fill(thinImage[0], 0);
		Arrays.fill(thinImage[h - 1], 0);
		int[] p = new int[8];
		boolean changed = true;
		List<int[]> remove = new ArrayList<int[]>();
		while (changed) {
			changed = false;
			for (int pass = 0; pass < 2; pass++) {
				remove.clear();
				for (int x = 1; x < h - 1; x++) {
					for (int y = 1; y < w - 1; y++) {
						if (thinImage[x][y] == 0) {
							continue;
						}
						neighbours(thinImage, x, y, p);
						int count = 0, transitions = 0;
						for (int k = 0; k < 8; k++) {
							count += p[k];
							if (p[k] == 0 && p[(k + 1) % 8] == 1) {
								transitions++;
							}
						}
						// p[0] north, then clockwise: east p[2], south p[4], west p[6].
						boolean step = pass == 0
								? p[0] * p[2] * p[4] == 0 && p[2] * p[4] * p[6] == 0
								: p[0] * p[2] * p[6] == 0 && p[0] * p[4] * p[6] == 0;
						if (count >= 2 && count <= 6 && transitions == 1 && step) {
							remove.add(new int[]{x, y});
						}
					}
				}
				for (int[] r : remove) {
					thinImage[r[0]][r[1]] = 0;
				}
				changed |= !remove.isEmpty();
			}
		}
	}

	/** The eight neighbours of (x, y), clockwise from north (x - 1). */
	private static void neighbours(int[][] image, int x, int y, int[] p) {
		p[0] = image[x - 1][y];
		p[1] = image[x - 1][y + 1];
		p[2] = image[x][y + 1];
		p[3] = image[x + 1][y + 1];
		p[4] = image[x + 1][y];
		p[5] = image[x + 1][y - 1];
		p[6] = image[x][y - 1];
		p[7] = image[x - 1][y - 1];
	}

	/**
	 * The minutiae of the thinned ridges: pixels where one ridge ends or splits, away from the
	 * finger's border. Candidates within a few pixels of each other and of the same kind are one
	 * minutia; two closer than a ridge's width apart are noise (a spur, a bridge, a break) and go.
	 */
	void extractFeatures() {
		int w = imageWidth, h = imageHeight;
		int[] p = new int[8];
		int[] candX = new int[MAX_MINUTIAE * 4], candY = new int[candX.length], candType = new int[candX.length];
		int n = 0;
		for (int x = 1; x < h - 1 && n < candX.length; x++) {
			for (int y = 1; y < w - 1 && n < candX.length; y++) {
				if (thinImage[x][y] == 0 || !interior[x][y]) {
					continue;
				}
				neighbours(thinImage, x, y, p);
				int crossings = 0;
				for (int k = 0; k < 8; k++) {
					crossings += Math.abs(p[k] - p[(k + 1) % 8]);
				}
				crossings /= 2;
				if (crossings == RIDGE_ENDING || crossings == BIFURCATION) {
					boolean merged = false;
					for (int k = 0; k < n && !merged; k++) {
						merged = candType[k] == crossings && distance(candX[k], candY[k], x, y) <= MERGE_DISTANCE;
					}
					if (!merged) {
						candX[n] = x;
						candY[n] = y;
						candType[n++] = crossings;
					}
				}
			}
		}
		minutiaeCount = 0;
		for (int i = 0; i < n && minutiaeCount < MAX_MINUTIAE; i++) {
			boolean noise = false;
			for (int k = 0; k < n && !noise; k++) {
				noise = k != i && distance(candX[k], candY[k], candX[i], candY[i]) < NOISE_DISTANCE;
			}
			if (!noise) {
				minutiaeX[minutiaeCount] = candX[i];
				minutiaeY[minutiaeCount] = candY[i];
				minutiaeAngle[minutiaeCount] = angleReposImage[candX[i]][candY[i]];
				minutiaeType[minutiaeCount++] = candType[i];
			}
		}
	}

	private static double distance(int x1, int y1, int x2, int y2) {
		return Math.hypot(x1 - x2, y1 - y2);
	}

	/**
	 * Extracts the scan's minutiae and looks for the turn (up to MAX_ROTATION degrees either way)
	 * and shift that lay most template minutiae onto scan minutiae of like direction. The score
	 * relates the pairs found to the minutiae that both fingers' bounds let each side expect.
	 */
	void matchTemplate() {
		extractFeatures();
		int pairs = 0, expectedTemplate = 0, expectedScan = 0, score = 0;
		if (templateMinutiaeCount > 0 && minutiaeCount > 0) {
			int[] best = alignment();
			double radians = Math.toRadians(best[0]);
			double cos = Math.cos(radians), sin = Math.sin(radians);
			double cx = imageHeight / 2.0, cy = imageWidth / 2.0;
			boolean[] taken = new boolean[minutiaeCount];
			for (int t = 0; t < templateMinutiaeCount; t++) {
				double[] moved = turn(templateMinutiaeX[t], templateMinutiaeY[t], cos, sin, cx, cy);
				double x = moved[0] + best[1], y = moved[1] + best[2];
				if (x >= boundsTop && x <= boundsBottom && y >= boundsLeft && y <= boundsRight) {
					expectedTemplate++;
				}
				int nearest = -1;
				double nearestDistance = PAIR_DISTANCE;
				for (int s = 0; s < minutiaeCount; s++) {
					double d = Math.hypot(minutiaeX[s] - x, minutiaeY[s] - y);
					if (!taken[s] && d <= nearestDistance
							&& angleDifference(templateMinutiaeAngle[t] + best[0], minutiaeAngle[s]) <= PAIR_ANGLE) {
						nearest = s;
						nearestDistance = d;
					}
				}
				if (nearest >= 0) {
					taken[nearest] = true;
					pairs++;
				}
			}
			for (int s = 0; s < minutiaeCount; s++) {
				double[] back = turn(minutiaeX[s] - best[1], minutiaeY[s] - best[2], cos, -sin, cx, cy);
				if (back[0] >= templateBoundsTop && back[0] <= templateBoundsBottom && back[1] >= templateBoundsLeft && back[1] <= templateBoundsRight) {
					expectedScan++;
				}
			}
			score = (int) (100L * pairs * pairs / Math.max(1, (long) expectedTemplate * expectedScan));
		}
		matched = pairs >= MIN_PAIRS && score >= MIN_SCORE;
		matchMessage = "Score " + score + "%: " + pairs + " minutiae paired of " + expectedTemplate + "/" + expectedScan;
		if (templateValid) {
			int[] scanHistogram = new int[256];
			histogram(textureImage, binaryImage, scanHistogram);
			matchMessage += ", texture " + histogramOverlap(scanHistogram, templateHistogram) + "%";
		}
		matchPending = false;
	}

	/** Turns (x, y) by the angle whose cosine and sine are given, about (cx, cy). */
	private static double[] turn(double x, double y, double cos, double sin, double cx, double cy) {
		return new double[]{cx + sin * (y - cy) + cos * (x - cx), cy + cos * (y - cy) - sin * (x - cx)};
	}

	/** Difference of two ridge directions, which repeat every 180 degrees: 0 to 90. */
	private static int angleDifference(int a, int b) {
		int d = Math.abs(a - b) % 180;
		return Math.min(d, 180 - d);
	}

	/**
	 * Every template minutia paired with every scan minutia of like direction votes, for each turn,
	 * for the shift that would lay one onto the other; the turn and shift with the most votes win.
	 * Answers {turn in degrees, shift in x, shift in y}.
	 */
	private int[] alignment() {
		int binsX = 2 * imageHeight / BIN + 1, binsY = 2 * imageWidth / BIN + 1;
		int[] votes = new int[binsX * binsY];
		int[] best = new int[3];
		int bestVotes = -1;
		double cx = imageHeight / 2.0, cy = imageWidth / 2.0;
		for (int rotation = -MAX_ROTATION; rotation <= MAX_ROTATION; rotation += ROTATION_STEP) {
			Arrays.fill(votes, 0);
			double radians = Math.toRadians(rotation);
			double cos = Math.cos(radians), sin = Math.sin(radians);
			for (int t = 0; t < templateMinutiaeCount; t++) {
				double[] moved = turn(templateMinutiaeX[t], templateMinutiaeY[t], cos, sin, cx, cy);
				for (int s = 0; s < minutiaeCount; s++) {
					if (angleDifference(templateMinutiaeAngle[t] + rotation, minutiaeAngle[s]) > PAIR_ANGLE) {
						continue;
					}
					int bx = (int) Math.round((minutiaeX[s] - moved[0] + imageHeight) / BIN);
					int by = (int) Math.round((minutiaeY[s] - moved[1] + imageWidth) / BIN);
					if (bx < 1 || by < 1 || bx >= binsX - 1 || by >= binsY - 1) {
						continue;
					}
					// A vote counts for its bin and the bins beside it, so a shift that falls
					// between bins still gathers its votes in one.
					for (int i = bx - 1; i <= bx + 1; i++) {
						for (int j = by - 1; j <= by + 1; j++) {
							int b = i * binsY + j;
							if (++votes[b] > bestVotes) {
								bestVotes = votes[b];
								best = new int[]{rotation, i * BIN - imageHeight, j * BIN - imageWidth};
							}
						}
					}
				}
			}
		}
		return best;
	}

	/** Grey level histogram of texture over the ridge pixels of ridges. */
	private static void histogram(int[][] texture, int[][] ridges, int[] histogram) {
		Arrays.fill(histogram, 0);
		for (int x = 0; x < texture.length; x++) {
			for (int y = 0; y < texture[x].length; y++) {
				if (ridges[x][y] != 0) {
					histogram[Math.max(0, Math.min(255, texture[x][y]))]++;
				}
			}
		}
	}

	/** Shared share of two histograms, in percent of the larger. */
	private static int histogramOverlap(int[] a, int[] b) {
		long common = 0, totalA = 0, totalB = 0;
		for (int i = 0; i < a.length; i++) {
			common += Math.min(a[i], b[i]);
			totalA += a[i];
			totalB += b[i];
		}
		return (int) (100 * common / Math.max(1, Math.max(totalA, totalB)));
	}

	/** {left, top, right, bottom}: the first and last column and row that hold ridge pixels. */
	private int[] ridgeBounds(int[][] ridges) {
		int[] columns = new int[imageWidth], rows = new int[imageHeight];
		for (int x = 0; x < imageHeight; x++) {
			for (int y = 0; y < imageWidth; y++) {
				columns[y] += ridges[x][y];
				rows[x] += ridges[x][y];
			}
		}
		return new int[]{first(columns), first(rows), last(columns), last(rows)};
	}

	private static int first(int[] histogram) {
		for (int i = 0; i < histogram.length; i++) {
			if (histogram[i] > 0) {
				return i;
			}
		}
		return 0;
	}

	private static int last(int[] histogram) {
		for (int i = histogram.length - 1; i >= 0; i--) {
			if (histogram[i] > 0) {
				return i;
			}
		}
		return 0;
	}

	private static int grey(int g) {
		return 0xFF000000 | (g << 16) | (g << 8) | g;
	}

	/**
	 * Draws overlayPixels for the display. Stage 0: the ridges over the original, with the first
	 * index minutiae marked; stages 3 to 6: the ridges, the thinned ridges, the ridge directions
	 * and the texture. No caller sets flag, and it changes nothing.
	 */
	void renderProgress(int index, boolean flag, int stage) {
		int w = imageWidth;
		for (int i = 0; i < displayMap.length; i++) {
			int p = displayMap[i], x = p / w, y = p % w;
			switch (stage) {
				case 3:
					overlayPixels[i] = grey(binaryImage[x][y] == 1 ? 0 : 255);
					break;
				case 4:
					overlayPixels[i] = grey(thinImage[x][y] == 1 ? 0 : 255);
					break;
				case 5:
					overlayPixels[i] = mask[x][y] ? grey(angleReposImage[x][y] * 255 / 180) : grey(0);
					break;
				case 6:
					overlayPixels[i] = grey(textureImage[x][y]);
					break;
				default:
					overlayPixels[i] = binaryImage[x][y] == 1 ? 0xFF00A0FF : originalPixels[i];
			}
		}
		if (stage == 0) {
			for (int m = 0; m < Math.min(index, minutiaeCount); m++) {
				// The mark's position on the display, turned like the image.
				int dx = (imageHeight - 1 - minutiaeX[m]) * surfaceWidth / imageHeight;
				int dy = minutiaeY[m] * surfaceHeight / imageWidth;
				mark(overlayPixels, surfaceWidth, surfaceHeight, dx, dy, minutiaeType[m]);
			}
		}
	}

	/** Marks the minutiae into binaryPixels: endings red, bifurcations green. */
	void drawMinutiae() {
		for (int m = 0; m < minutiaeCount; m++) {
			mark(binaryPixels, imageWidth, imageHeight, minutiaeY[m], minutiaeX[m], minutiaeType[m]);
		}
	}

	/** A hollow square of 7x7 pixels around (column, row) of a pixel array width pixels wide. */
	private static void mark(int[] pixels, int width, int height, int column, int row, int type) {
		int colour = type == RIDGE_ENDING ? 0xFFFF0000 : 0xFF00C000;
		for (int i = -3; i <= 3; i++) {
			for (int j = -3; j <= 3; j++) {
				int c = column + j, r = row + i;
				if ((Math.abs(i) == 3 || Math.abs(j) == 3) && c >= 0 && r >= 0 && c < width && r < height) {
					pixels[r * width + c] = colour;
				}
			}
		}
	}
}
