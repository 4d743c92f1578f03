package com.welvano.medusa;

import java.util.Random;

/**
 * Makes 640x480 NV21 camera frames of synthetic fingers: ridges as a sinusoid whose phase carries
 * point singularities, each singularity a minutia, inside an elliptic finger on a plain background.
 * A finger is fixed by its seed; it can be shown shifted, turned and with noise.
 */
final class FingerFrames {
    static final int WIDTH = 640, HEIGHT = 480;
    static final int MINUTIAE = 80;

    final double[] rows = new double[MINUTIAE], columns = new double[MINUTIAE], signs = new double[MINUTIAE];
    private final double period, direction, bend;

    FingerFrames(long seed) {
        Random random = new Random(seed);
        period = 15 + 3 * random.nextDouble();
        direction = Math.PI * random.nextDouble();
        bend = 0.002 + 0.004 * random.nextDouble();
        for (int k = 0; k < MINUTIAE; ) {
            double r = HEIGHT / 2.0 + 170 * (2 * random.nextDouble() - 1);
            double c = WIDTH / 2.0 + 230 * (2 * random.nextDouble() - 1);
            boolean apart = inside(r, c, 0.85);
            for (int i = 0; i < k && apart; i++) {
                apart = Math.hypot(rows[i] - r, columns[i] - c) > 32;
            }
            if (apart) {
                rows[k] = r;
                columns[k] = c;
                signs[k++] = random.nextBoolean() ? 1 : -1;
            }
        }
    }

    private static boolean inside(double r, double c, double scale) {
        double u = (r - HEIGHT / 2.0) / (200 * scale), v = (c - WIDTH / 2.0) / (280 * scale);
        return u * u + v * v <= 1;
    }

    /** The finger moved by (shiftRows, shiftColumns) frame pixels and turned by degrees about the centre. */
    byte[] frame(double shiftRows, double shiftColumns, double degrees, double noise, long noiseSeed) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        Random random = new Random(noiseSeed);
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        for (int row = 0; row < HEIGHT; row++) {
            for (int column = 0; column < WIDTH; column++) {
                double dr = row - shiftRows - HEIGHT / 2.0, dc = column - shiftColumns - WIDTH / 2.0;
                double r = HEIGHT / 2.0 + cos * dr - sin * dc, c = WIDTH / 2.0 + sin * dr + cos * dc;
                double grey = 200;
                if (inside(r, c, 1)) {
                    grey = 128 + 70 * Math.cos(phase(r, c));
                }
                grey += noise * random.nextGaussian();
                nv21[row * WIDTH + column] = (byte) Math.max(0, Math.min(255, (int) grey));
            }
        }
        return nv21;
    }

    private double phase(double r, double c) {
        double u = (r - HEIGHT / 2.0) * Math.cos(direction) + (c - WIDTH / 2.0) * Math.sin(direction);
        double v = -(r - HEIGHT / 2.0) * Math.sin(direction) + (c - WIDTH / 2.0) * Math.cos(direction);
        double phase = 2 * Math.PI * (u + bend * v * v) / period;
        for (int k = 0; k < MINUTIAE; k++) {
            phase += signs[k] * Math.atan2(r - rows[k], c - columns[k]);
        }
        return phase;
    }

    /** A frame of one grey level with noise: no finger at all. */
    static byte[] flat(double noise) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Random random = new Random(1);
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < WIDTH * HEIGHT ? 150 + (int) (noise * random.nextGaussian()) : 128);
        }
        return nv21;
    }
}
