/*
 * Stand-in for the emojicon library's EmojiconGridView (not served by any registry here): a grid
 * of emoji characters that tells its listener which one was tapped.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	private static final int[] CODE_POINTS = { 0x1F600, 0x1F602, 0x1F60D, 0x1F609, 0x1F60E, 0x1F622, 0x1F621,
			0x1F44D, 0x1F44E, 0x2764, 0x1F389, 0x1F64F };

	private OnEmojiconClickedListener mListener;

	public EmojiconGridView(Context context) {
		super(context);
		String[] emojis = new String[CODE_POINTS.length];
		for (int i = 0; i < CODE_POINTS.length; i++) {
			emojis[i] = new String(Character.toChars(CODE_POINTS[i]));
		}
		setNumColumns(6);
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emojis));
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) {
					mListener.onEmojiconClicked(new Emojicon((String) parent.getItemAtPosition(position)));
				}
			}
		});
	}

	public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
		mListener = listener;
	}
}
