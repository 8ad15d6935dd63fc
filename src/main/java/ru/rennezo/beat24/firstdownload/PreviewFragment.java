/*
 * One page of the welcome tour, showing a title, a body text and a background image. newInstance
 * stores the two string resource ids and the image chosen by position in the arguments, and
 * onCreateView applies them to the inflated layout.
 */
package ru.rennezo.beat24.firstdownload;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.rennezo.beat24.R;

public class PreviewFragment extends Fragment {
	
	/**
	 * Indexed by page position, so a position must be 0 to 2 or newInstance throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static final int[] CONTENT_IMG = new int[] { R.drawable.m_background_first, R.drawable.m_background_second, R.drawable.m_background_third };
	
    /**
     * valueTextId is stored under "text_val" and set as the text of textViewPreview, so it must
     * be a string resource id.
     */
    public static PreviewFragment newInstance(int textId, int valueTextId, int position) {
    	PreviewFragment fragment = new PreviewFragment();
        Bundle bundle = new Bundle();
        // Also passed to setText(int), so textId must be a string resource id as well.
        bundle.putInt("text", textId);
        bundle.putInt("text_val", valueTextId);
        bundle.putInt("text_img", CONTENT_IMG[position]);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied.
        View v = inflater.inflate(R.layout.fragment_preview, null);
        ((TextView) v.findViewById(R.id.textViewTime)).setText(getArguments().getInt("text"));
        ((TextView) v.findViewById(R.id.textViewPreview)).setText(getArguments().getInt("text_val"));
        v.setBackgroundResource(getArguments().getInt("text_img"));
        return v;
    }
}
