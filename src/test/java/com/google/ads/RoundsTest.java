package com.google.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

/**
 * Each round class rewrites its shared state the same way from the same start, and bit k of every
 * word it leaves depends only on bit k of the words it started from.
 */
public class RoundsTest {
    /** One round over the state, run through the round's interface. */
    private interface Pass {
        void run(Object state);
    }

    private static int[] words(Object state) throws IllegalAccessException {
        Field[] fields = state.getClass().getDeclaredFields();
        int[] words = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            words[i] = fields[i].getInt(state);
        }
        return words;
    }

    private static void set(Object state, int[] words) throws IllegalAccessException {
        Field[] fields = state.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setInt(state, words[i]);
        }
    }

    private static int[] after(Object state, int[] start, Pass round) throws IllegalAccessException {
        set(state, start);
        round.run(state);
        return words(state);
    }

    private static void check(Object state, Pass round) throws IllegalAccessException {
        Random random = new Random(42);
        int[] start = new int[state.getClass().getDeclaredFields().length];
        for (int i = 0; i < start.length; i++) {
            start[i] = random.nextInt();
        }
        int[] result = after(state, start, round);
        assertFalse(Arrays.equals(start, result));
        assertArrayEquals(result, after(state, start, round));

        int[] bits = {0, 13, 31};
        for (int bit : bits) {
            // Every other bit of every word is changed; bit k of the result must stay.
            int[] other = new int[start.length];
            for (int i = 0; i < start.length; i++) {
                other[i] = (random.nextInt() & ~(1 << bit)) | (start[i] & (1 << bit));
            }
            int[] otherResult = after(state, other, round);
            for (int i = 0; i < result.length; i++) {
                assertEquals(result[i] & (1 << bit), otherResult[i] & (1 << bit));
            }
        }
    }

    @Test
    public void eachRoundIsRepeatableAndKeepsItsBitLanesApart() throws IllegalAccessException {
        r shared = new r();
        s[] rounds = {new ad(shared), new x(shared), new z(shared)};
        for (s round : rounds) {
            check(shared, state -> round.a(null, null));
        }
        CipherState cipherState = new CipherState();
        BlockTransform[] transforms = {new BitsliceTransform(cipherState), new BitslicedRoundFunction(cipherState), new Round(cipherState)};
        for (BlockTransform transform : transforms) {
            check(cipherState, state -> transform.apply(null, null));
        }
    }
}
