/*
 * Stand-in for the emojicon library's EmojiconEditText (not served by any registry here): the
 * platform draws emoji characters itself, so a plain EditText.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
