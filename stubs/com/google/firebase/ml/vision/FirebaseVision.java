/*
 * Stand-in for firebase-ml-vision's FirebaseVision (the library is discontinued and not served
 * here): only the members the app calls. The "cloud" labeler is the local one in
 * label/FirebaseVisionImageLabeler, which measures the picture itself; no network is used.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler;

public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();

    private FirebaseVision() {
    }

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    public FirebaseVisionImageLabeler getCloudImageLabeler() {
        return new FirebaseVisionImageLabeler();
    }
}
