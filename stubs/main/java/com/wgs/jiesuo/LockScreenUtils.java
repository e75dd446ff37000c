// Stand-in for the pattern-lock library's LockScreenUtils (package com.wgs.jiesuo, source-copied, not on Maven):
// the POS screen-lock pattern (manager/GotoLocking), saved in SharedPreferences apart from LockPatternUtils' one.
package com.wgs.jiesuo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class LockScreenUtils {
	private static final String KEY_PATTERN = "lock_screen_string";

	private final SharedPreferences preferences;

	public LockScreenUtils(Context context) {
		preferences = context.getSharedPreferences(LockPatternUtils.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The saved screen-lock pattern as cell indexes, "" when none is saved. */
	public String getLockPaternString() {
		return preferences.getString(KEY_PATTERN, "");
	}

	/** 1 when the pattern matches the saved one, 0 when it does not, -1 when none is saved. */
	public int checkPattern(List<LockPatternView.Cell> pattern) {
		return LockPatternUtils.check(getLockPaternString(), pattern);
	}

	/** Saves the pattern that unlocks the screen (used by the screen that sets the gesture). */
	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		preferences.edit().putString(KEY_PATTERN, LockPatternUtils.patternToString(pattern)).commit();
	}

	/** Removes the saved pattern, so the screen can no longer be locked. */
	public void clearLock() {
		preferences.edit().remove(KEY_PATTERN).commit();
	}
}
