/*
 * Shows one slide of an article. onCreateView inflates the slide layout, records a page view
 * through the application's Helper, reads the slide fields and positions from the fragment
 * arguments, and hands them to loadSlide. loadSlide fills the title, content and image, hides the
 * arrow that would lead past either end, and wires the arrows to the host ArticleActivity's
 * slideToPrev and slideToNext. It relies on the host activity being an ArticleActivity and on the
 * application object being a Helper.
 */
package bd.mobile.fragments.articles;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bd.mobile.ArticleActivity;
import bd.mobile.R;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import com.google.android.gms.analytics.Tracker;

public class SlidePageFragment extends Fragment {
    private Context context;
    private String font = Helper.getDefaultTypefaceString();    
    private Helper helper;
    private View view = null;
    private int lastPosition = 0;
    
    private Tracker googleTracker;
    String trackerBaseName = "SlidePageFragment";
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	context = this.getActivity();
    	
        view = inflater.inflate(R.layout.fragment_slide_article, container, false);
                
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);
        
        googleTracker = helper.getTracker();
    	helper.trackPage(googleTracker, trackerBaseName);
        
        String slideTitle = getArguments().getString("slideTitle");
        String slideImage = getArguments().getString("slideImage");
        String slideContent = getArguments().getString("slideContent");
        int slidePosition = getArguments().getInt("slidePosition");
        // lastPosition must be stored before loadSlide runs, because loadSlide compares the
        // slide's index with it to decide whether to hide the right arrow.
        this.lastPosition = getArguments().getInt("lastPosition");
        
        this.loadSlide(slideTitle, slideImage, slideContent, slidePosition);
        
        return view;
    }
    
    /**
     * slidePosition is final so the click listeners below can capture it.
     */
    private void loadSlide(String slideTitleString, String slideImageString, String slideContentString, final int slidePosition) {
    	Typeface typeface = FontCache.get(font, context);
    	
    	ImageView slideImage = (ImageView) view.findViewById(R.id.slideImage);
    	TextView slideTitle = (TextView) view.findViewById(R.id.slideTitle);
    	TextView slideContent = (TextView)  view.findViewById(R.id.slideContent);
    	ImageView slideLeft = (ImageView) view.findViewById(R.id.slideLeft);
    	ImageView slideRight = (ImageView) view.findViewById(R.id.slideRight);
    	
    	// A single-slide article (0 equals lastPosition) hides both arrows.
    	if (slidePosition == 0) {
    		slideLeft.setVisibility(view.GONE);
    	}
    	if(slidePosition == lastPosition) {
    		slideRight.setVisibility(view.GONE);
    	}
    	
    	slideTitle.setTypeface(typeface);
    	slideContent.setTypeface(typeface);
    	
    	slideTitle.setText(slideTitleString);
    	slideContent.setText(slideContentString);
    	// The content size follows the size preference kept by Helper, while the title keeps the
    	// size set in its layout.
    	slideContent.setTextSize(helper.getPreferredFontSize());
    	
    	helper.loadImage(slideImageString, slideImage, 0);
    	
    	// With lastPosition 4, slide 4 has only its left arrow, which asks for slide 3; slide 0
    	// has only its right arrow, which asks for slide 1; so a visible arrow never requests -1
    	// or 5.
    	slideLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleActivity articleActivity = (ArticleActivity) getActivity();
				articleActivity.slideToPrev(slidePosition-1);
			}
		});
    	
    	slideRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleActivity articleActivity = (ArticleActivity) getActivity();
				articleActivity.slideToNext(slidePosition+1);
			}
		});
    }
    
}
