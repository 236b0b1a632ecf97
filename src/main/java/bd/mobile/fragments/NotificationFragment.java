/*
 * Shows a card with a title, two description lines and two button labels, all passed in through
 * newInstance. The strings are stored in the fragment's argument Bundle, read back into fields in
 * onCreate, and put on the inflated views in onCreateView. The right button opens LoginActivity.
 */
package bd.mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bd.mobile.LoginActivity;
import bd.mobile.R;

public class NotificationFragment extends Fragment {
    private Button cardBtnLeft, cardBtnRight;
    private TextView cardDescriptionOne, cardDescriptionTwo, cardTitle;
    private String btnL, btnR, title, des1, des2;
    private Context context;

    /**
     * Passing the strings as arguments keeps them with the fragment when the system re-creates it,
     * and onCreate reads them back under the same five keys.
     */
    public static NotificationFragment newInstance(String title, String des1,String des2,String btnL,String btnR) {
        NotificationFragment f = new NotificationFragment();
        Bundle args = new Bundle();
        args.putString("title",title);
        args.putString("des1",des1);
        args.putString("des2",des2);
        args.putString("btnL",btnL);
        args.putString("btnR",btnR);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments each field becomes an empty string.
        this.title = getArguments() != null ? getArguments().getString("title") : "";
        this.des1 = getArguments() != null ? getArguments().getString("des1") : "";
        this.des2= getArguments() != null ? getArguments().getString("des2") : "";
        this.btnL = getArguments() != null ? getArguments().getString("btnL") : "";
        this.btnR = getArguments() != null ? getArguments().getString("btnR") : "";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_card_view, container, false);
        cardTitle = (TextView) v.findViewById(R.id.cardTitle);
        cardDescriptionOne = (TextView) v.findViewById(R.id.cardDescriptionOne);
        cardDescriptionTwo = (TextView) v.findViewById(R.id.cardDescriptionTwo);
        cardBtnLeft = (Button) v.findViewById(R.id.cardButtonLeft);
        cardBtnRight = (Button) v.findViewById(R.id.cardButtonRight);
        cardTitle.setText(title);
        cardDescriptionOne.setText(des1);
        cardDescriptionTwo.setText(des2);
        cardBtnLeft.setText(btnL);
        cardBtnRight.setText(btnR);

        cardBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity context captured at the start of onCreateView.
                Intent loginIntent = new Intent(context, LoginActivity.class);
                startActivity(loginIntent);
            }
        });
        return v;
    }
}
