/*
 * Stand-in for the emojicon library's EmojiconTextView (not served by any registry here): the
 * platform draws emoji characters itself, so a plain TextView.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
