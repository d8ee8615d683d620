package com.sylarix.gplay;

/**
 * GameOrientationActivity shown in portrait orientation (the manifest sets it).
 */
public class GameOrientationPortraitActivity extends GameOrientationActivity {
}
