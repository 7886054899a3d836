// Stand-in for the game engine's activity, which the manifest names as launcher.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
