// Stand-in for the pattern-lock library's LockPatternUtils (package com.wgs.jiesuo, source-copied, not on Maven):
// checks a drawn pattern against the one saved in SharedPreferences (a pattern is kept as its cell indexes, row*3+column).
package com.wgs.jiesuo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class LockPatternUtils {
	static final String PREFS_NAME = "lock_pattern";
	private static final String KEY_PATTERN = "lock_pattern_string";

	private final SharedPreferences preferences;

	public LockPatternUtils(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The saved pattern as cell indexes, "" when none is saved. */
	public String getLockPaternString() {
		return preferences.getString(KEY_PATTERN, "");
	}

	/** 1 when the pattern matches the saved one, 0 when it does not, -1 when none is saved. */
	public int checkPattern(List<LockPatternView.Cell> pattern) {
		return check(getLockPaternString(), pattern);
	}

	/** Saves the pattern that unlocks (used by the screen that sets the gesture). */
	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		preferences.edit().putString(KEY_PATTERN, patternToString(pattern)).commit();
	}

	/** Removes the saved pattern. */
	public void clearLock() {
		preferences.edit().remove(KEY_PATTERN).commit();
	}

	static int check(String saved, List<LockPatternView.Cell> pattern) {
		if (saved == null || saved.length() == 0) {
			return -1;
		}
		return saved.equals(patternToString(pattern)) ? 1 : 0;
	}

	static String patternToString(List<LockPatternView.Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(pattern.size());
		for (LockPatternView.Cell cell : pattern) {
			sb.append(cell.getRow() * 3 + cell.getColumn());
		}
		return sb.toString();
	}
}
