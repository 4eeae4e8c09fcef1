// Stand-in for Unity's UnityPlayer (the engine that hosts this plug-in is not rebuilt here):
// only the member the plug-in reads. The host activity sets it when it is created.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
