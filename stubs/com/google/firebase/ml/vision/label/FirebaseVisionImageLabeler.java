/*
 * Stand-in for firebase-ml-vision's cloud image labeler (the library is discontinued and not
 * served here). It does not recognise objects: it measures the picture it is given and labels
 * what it can measure, on a grid of up to 100 x 100 sampled pixels:
 *   "Skin"      share of skin-toned pixels (RGB rule: R>95, G>40, B>20, max-min>15, |R-G|>15,
 *               R>G, R>B), when at least 15 %; confidence = that share;
 *   "Darkness"  when the mean luminance is below 40 (of 255); confidence = 1 - mean/40;
 *   a colour    "Red", "Green", "Blue", "White", "Black" or "Gray", the most frequent of the
 *               sampled pixels; confidence = its share.
 * The result task is already complete; close() releases nothing.
 */
package com.google.firebase.ml.vision.label;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionImageLabeler implements Closeable {
    private static final int MAX_SAMPLES_PER_SIDE = 100;
    private static final String[] COLOR_NAMES = {"Red", "Green", "Blue", "White", "Black", "Gray"};

    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        Bitmap bitmap = image.getBitmap();
        List<FirebaseVisionImageLabel> labels = new ArrayList<>();
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return Tasks.forResult(labels);
        }
        int stepX = Math.max(1, bitmap.getWidth() / MAX_SAMPLES_PER_SIDE);
        int stepY = Math.max(1, bitmap.getHeight() / MAX_SAMPLES_PER_SIDE);
        int samples = 0;
        int skin = 0;
        long lumaSum = 0;
        int[] colorCounts = new int[COLOR_NAMES.length];
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                samples++;
                lumaSum += (299 * r + 587 * g + 114 * b) / 1000;
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                if (r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b) {
                    skin++;
                }
                colorCounts[colorOf(r, g, b, max, min)]++;
            }
        }
        float skinShare = skin / (float) samples;
        if (skinShare >= 0.15f) {
            labels.add(new FirebaseVisionImageLabel("Skin", "local/skin", skinShare));
        }
        float meanLuma = lumaSum / (float) samples;
        if (meanLuma < 40f) {
            labels.add(new FirebaseVisionImageLabel("Darkness", "local/darkness", 1f - meanLuma / 40f));
        }
        int top = 0;
        for (int i = 1; i < colorCounts.length; i++) {
            if (colorCounts[i] > colorCounts[top]) {
                top = i;
            }
        }
        labels.add(new FirebaseVisionImageLabel(COLOR_NAMES[top], "local/color/" + COLOR_NAMES[top].toLowerCase(),
                colorCounts[top] / (float) samples));
        return Tasks.forResult(labels);
    }

    private static int colorOf(int r, int g, int b, int max, int min) {
        if (max - min < 40) {
            if (max > 200) {
                return 3;
            }
            return max < 50 ? 4 : 5;
        }
        if (max == r) {
            return 0;
        }
        return max == g ? 1 : 2;
    }

    @Override
    public void close() {
    }
}
