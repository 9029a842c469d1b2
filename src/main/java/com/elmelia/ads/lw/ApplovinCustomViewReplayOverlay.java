/*
 * Creates its two buttons in code instead of taking children from XML. The owner attaches actions
 * through the two listener setters and calls setUpView to apply the layout and the dimmed
 * background.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The overlay an AppLovin native media view shows over a finished video, with a "Replay" and a "Learn more"
 * button. Declared in the media view's layout.
 */
public class ApplovinCustomViewReplayOverlay extends LinearLayout {

    private final Button mReplayButton;
    private final Button mLearnMoreButton;

    /**
     * Layout inflation calls the two-argument constructor. Replay is added first, so it sits to
     * the left of Learn more.
     */
    public ApplovinCustomViewReplayOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReplayButton = new Button(context);
        mReplayButton.setText("Replay");
        mLearnMoreButton = new Button(context);
        mLearnMoreButton.setText("Learn more");
        addView(mReplayButton);
        addView(mLearnMoreButton);
    }

    void setReplayClickListener(OnClickListener listener) {
        mReplayButton.setOnClickListener(listener);
    }

    void setLearnMoreClickListener(OnClickListener listener) {
        mLearnMoreButton.setOnClickListener(listener);
    }

    /**
     * Lays the two buttons out side by side, centred on a dimmed background over the video.
     */
    void setUpView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // An alpha of 160 out of 255 makes the black about 63% opaque.
        setBackgroundColor(Color.argb(160, 0, 0, 0));
    }
}
