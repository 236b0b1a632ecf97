/*
 * Stand-in for the ad SDK's view, which no registry here serves: a plain grey placeholder that
 * reads "Ad" once an ad is loaded. Nothing is fetched.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PublisherAdView extends TextView {

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setMinHeight(120);
    }

    public void loadAd(PublisherAdRequest request) {
        setText("Ad");
    }
}
