/*
 * Stand-in for the emojicon library's EmojiconsPopup (not served by any registry here): a popup
 * over the soft keyboard's place with a grid of emoji and a backspace key; the keyboard is taken
 * as open while the window's visible frame is more than 100 px shorter than its root view.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class EmojiconsPopup extends PopupWindow {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	private View mRootView;
	private EmojiconGridView mGridView;
	private OnEmojiconBackspaceClickedListener mBackspaceListener;
	private OnSoftKeyboardOpenCloseListener mKeyboardListener;
	private boolean mKeyboardOpen = false;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		mRootView = rootView.getRootView();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button backspace = new Button(context);
		backspace.setText("\u232B");
		backspace.setContentDescription("backspace");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBackspaceListener != null) {
					mBackspaceListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		layout.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mGridView = new EmojiconGridView(context);
		layout.addView(mGridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Follows the window's visible height: the popup takes the keyboard's height, and the listener
	 * hears when the keyboard opens or closes.
	 */
	public void setSizeForSoftKeyboard() {
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);
				int heightDifference = mRootView.getHeight() - r.bottom;
				if (heightDifference > 100) {
					setHeight(heightDifference);
					if (!mKeyboardOpen && mKeyboardListener != null) {
						mKeyboardListener.onKeyboardOpen(heightDifference);
					}
					mKeyboardOpen = true;
				} else {
					if (mKeyboardOpen && mKeyboardListener != null) {
						mKeyboardListener.onKeyboardClose();
					}
					mKeyboardOpen = false;
				}
			}
		});
	}

	public void showAtBottom() {
		showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		mGridView.setOnEmojiconClickedListener(listener);
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		mBackspaceListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		mKeyboardListener = listener;
	}
}
