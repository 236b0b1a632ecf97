/*
 * A fragment whose view is a single ad layout, and which requests a new ad each time that view is
 * created.
 */
package bd.mobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bd.mobile.R;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * A page that holds one ad, placed between the slides of a slideshow article.
 */
public class AdFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ad_medium, container, false);
        PublisherAdView adView = (PublisherAdView) view.findViewById(R.id.adView);
        // An empty request is built, so every load uses the default settings.
        adView.loadAd(new PublisherAdRequest.Builder().build());
        return view;
    }
}
