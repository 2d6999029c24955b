/*
 * Stand-in for LibVLC's VLCVideoLayout: the layout a player draws its video into (nothing is
 * drawn here).
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
