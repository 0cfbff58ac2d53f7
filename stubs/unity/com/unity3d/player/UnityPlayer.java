// Stand-in for Unity's player (the engine is not rebuilt): a plain view for the activity, and
// UnitySendMessage, which records and prints each message that the Unity game would receive.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** Every message sent to Unity, in order: {object, method, text}. */
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String object, String method, String text) {
        sent.add(new String[] { object, method, text });
        System.out.println("Unity <- " + object + "." + method + "(" + text + ")");
    }
}
