// Stand-in for the pattern-lock library's LockPatternView (package com.wgs.jiesuo, source-copied, not on Maven):
// a 3x3 grid of dots that the user joins with a finger; reports the drawn pattern to an OnPatternListener.
package com.wgs.jiesuo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

	/** One dot of the 3x3 grid. */
	public static class Cell {
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					CELLS[r][c] = new Cell(r, c);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			// An out-of-range row or column throws ArrayIndexOutOfBoundsException here, where the
			// library's Cell.of checks the range and throws IllegalArgumentException.
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	/** How the current pattern is shown. */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_IDLE = 0xFF9E9E9E;
	private static final int COLOR_CORRECT = 0xFF1E88E5;
	private static final int COLOR_WRONG = 0xFFE53935;
	private static final long ANIMATE_STEP_MS = 700;

	private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
	private final boolean[][] drawn = new boolean[3][3];
	private OnPatternListener listener = null;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean inProgress = false;
	private float fingerX = -1, fingerY = -1;
	private long animateStart = 0;

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		ringPaint.setStyle(Paint.Style.STROKE);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		listener = onPatternListener;
	}

	public void clearPattern() {
		pattern.clear();
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				drawn[r][c] = false;
			}
		}
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		if (mode == DisplayMode.Animate) {
			animateStart = System.currentTimeMillis();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int preferred = Math.round(300 * getResources().getDisplayMetrics().density);
		int w = resolveSize(preferred, widthMeasureSpec);
		int h = resolveSize(preferred, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// keep it square unless both sides are fixed
		if (widthMode != MeasureSpec.EXACTLY) {
			w = Math.min(w, h);
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			h = Math.min(w, h);
		}
		setMeasuredDimension(w, h);
	}

	private float cellSize() {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.min(w, h) / 3f;
	}

	private float centerX(int column) {
		float size = cellSize();
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * 3) / 2f;
		return left + size * column + size / 2f;
	}

	private float centerY(int row) {
		float size = cellSize();
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size * 3) / 2f;
		return top + size * row + size / 2f;
	}

	/** The cell whose dot the point touches, or null. */
	private Cell hitCell(float x, float y) {
		// A touch hits only inside a circle of 0.35 cell sizes around a dot, unlike the library
		// view, which tests row and column bands of the cell; at a 300px cell that is a 105px
		// radius.
		float hitRadius = cellSize() * 0.35f;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				float dx = x - centerX(c);
				float dy = y - centerY(r);
				if (dx * dx + dy * dy <= hitRadius * hitRadius) {
					return Cell.of(r, c);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		drawn[cell.getRow()][cell.getColumn()] = true;
		pattern.add(cell);
		if (listener != null) {
			listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
		}
	}

	/** Adds the touched cell, and first the one skipped over on a straight line between it and the last. */
	private boolean detectAndAdd(float x, float y) {
		Cell cell = hitCell(x, y);
		if (cell == null || drawn[cell.getRow()][cell.getColumn()]) {
			return false;
		}
		if (!pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			int dr = cell.getRow() - last.getRow();
			int dc = cell.getColumn() - last.getColumn();
			if ((Math.abs(dr) == 2 || dr == 0) && (Math.abs(dc) == 2 || dc == 0)) {
				int mr = last.getRow() + dr / 2;
				int mc = last.getColumn() + dc / 2;
				if (!drawn[mr][mc]) {
					addCell(Cell.of(mr, mc));
				}
			}
		}
		addCell(cell);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			boolean hadPattern = !pattern.isEmpty();
			clearPattern();
			if (hadPattern && listener != null) {
				listener.onPatternCleared();
			}
			fingerX = x;
			fingerY = y;
			if (hitCell(x, y) != null) {
				// onPatternStart fires before the first cell's onPatternCellAdded here, the
				// reverse of the library view, which adds the hit cell first and then reports the
				// start.
				inProgress = true;
				if (listener != null) {
					listener.onPatternStart();
				}
				detectAndAdd(x, y);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			fingerX = x;
			fingerY = y;
			for (int i = 0; i < event.getHistorySize(); i++) {
				moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			moveTo(x, y);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			moveTo(x, y);
			if (inProgress) {
				inProgress = false;
				if (!pattern.isEmpty() && listener != null) {
					listener.onPatternDetected(new ArrayList<Cell>(pattern));
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (inProgress) {
				clearPattern();
				if (listener != null) {
					listener.onPatternCleared();
				}
			}
			return true;
		default:
			return false;
		}
	}

	private void moveTo(float x, float y) {
		if (!inProgress) {
			if (hitCell(x, y) == null) {
				return;
			}
			inProgress = true;
			if (listener != null) {
				listener.onPatternStart();
			}
		}
		detectAndAdd(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = cellSize();
		if (size <= 0) {
			return;
		}
		int shown = pattern.size();
		if (displayMode == DisplayMode.Animate && shown > 0) {
			long elapsed = System.currentTimeMillis() - animateStart;
			// Animate mode reveals whole cells, one more every 700 ms, and repaints every 350 ms,
			// where the library view slides the line smoothly toward the next cell on each frame;
			// with 3 cells and 1500 ms elapsed, 1500/700 = 2, 2 % 4 + 1 = 3 cells are shown.
			shown = (int) (elapsed / ANIMATE_STEP_MS) % (shown + 1) + 1;
			shown = Math.min(shown, pattern.size());
			postInvalidateDelayed(ANIMATE_STEP_MS / 2);
		}
		int activeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

		// lines between the chosen cells, then to the finger
		linePaint.setColor(activeColor);
		linePaint.setAlpha(160);
		linePaint.setStrokeWidth(size * 0.08f);
		for (int i = 1; i < shown; i++) {
			Cell a = pattern.get(i - 1);
			Cell b = pattern.get(i);
			canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()), centerX(b.getColumn()), centerY(b.getRow()), linePaint);
		}
		if (inProgress && shown > 0) {
			Cell last = pattern.get(shown - 1);
			canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), fingerX, fingerY, linePaint);
		}

		// the dots
		ringPaint.setStrokeWidth(size * 0.03f);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				boolean chosen = false;
				for (int i = 0; i < shown; i++) {
					if (pattern.get(i) == Cell.of(r, c)) {
						chosen = true;
						break;
					}
				}
				float cx = centerX(c);
				float cy = centerY(r);
				if (chosen) {
					ringPaint.setColor(activeColor);
					canvas.drawCircle(cx, cy, size * 0.3f, ringPaint);
					dotPaint.setColor(activeColor);
					canvas.drawCircle(cx, cy, size * 0.12f, dotPaint);
				} else {
					ringPaint.setColor(COLOR_IDLE);
					canvas.drawCircle(cx, cy, size * 0.3f, ringPaint);
					dotPaint.setColor(Color.GRAY);
					canvas.drawCircle(cx, cy, size * 0.08f, dotPaint);
				}
			}
		}
	}
}
