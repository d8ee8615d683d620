package com.sylarix.gplay;

/**
 * GameOrientationActivity shown in landscape orientation (the manifest sets it).
 */
public class GameOrientationLandscapeActivity extends GameOrientationActivity {
}
