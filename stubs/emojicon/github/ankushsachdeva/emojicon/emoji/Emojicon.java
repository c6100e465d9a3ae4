/*
 * Stand-in for the emojicon library's Emojicon (not served by any registry here): one emoji character.
 */
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

	private String mEmoji;

	public Emojicon(String emoji) {
		mEmoji = emoji;
	}

	public String getEmoji() {
		return mEmoji;
	}
}
