/*
 * Reserves spacing around RecyclerView items and draws the theme's list divider in a gap before
 * each item except position 0. Whether an item gets a divider is decided per view holder through
 * DividerOptIn, falling back to defaultShowDivider. getItemOffsets and onDraw apply the same test
 * (layout position above 0 and shouldDrawDivider), so each divider is drawn inside the gap
 * reserved for it. The first real item and the last item also get edgePadding on their outer side.
 */
package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable	divider;
	private int orientation;
	private boolean defaultShowDivider;
	private boolean hasHeader;
	/**
	 * Extra space added to every divider gap, after the divider itself; taken from
	 * R.dimen.material_padding.
	 */
	private int basePadding;
	/**
	 * Outer spacing for the first real item and the last item; set equal to basePadding.
	 */
	private int edgePadding;

	public interface DividerOptIn {
		boolean isDividerEnabled();
	}

	/**
	 * A holder implementing DividerOptIn decides for itself; any other holder gets
	 * defaultShowDivider.
	 */
	private boolean shouldDrawDivider(final View child, final RecyclerView parent) {
		final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
		if (viewHolder instanceof DividerOptIn)
			return ((DividerOptIn)viewHolder).isDividerEnabled();
		else
			return defaultShowDivider;
	}


	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();
		// Only the two LinearLayoutManager constants are accepted, because both overrides branch
		// on VERTICAL and treat every other value as horizontal.
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		// With a header, position 1 counts as the first real item and position 0 gets no divider
		// gap.
		hasHeader = true;
		basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgePadding = basePadding;
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
		final int childPosition = parent.getChildLayoutPosition(view);
		// Example with a header and 10 items: position 1 gets edgePadding on top and position 9
		// gets it at the bottom. If position 1 is also the last item, the first branch wins and no
		// bottom edge spacing is added.
		final int bottomSpacing;
		final int topSpacing;
		// the first real item (after the header, if any) and the last item get extra edge padding
		if (childPosition == (hasHeader ? 1 : 0)) {
			bottomSpacing = 0;
			topSpacing = edgePadding;
		} else if (childPosition == parent.getAdapter().getItemCount() - 1) {
			topSpacing = 0;
			bottomSpacing = edgePadding;
		} else {
			topSpacing = 0;
			bottomSpacing = 0;
		}
		// Position 0, an unplaced view (position -1) or an opted-out holder gets only the edge
		// spacing.
		if (childPosition <= 0 || !shouldDrawDivider(view, parent)) {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, topSpacing, 0, bottomSpacing);
			} else {
				outRect.set(topSpacing, 0, bottomSpacing, 0);
			}
		} else {
			// Example: a 2px divider, basePadding 16 and edgePadding 16 at position 1 give a
			// leading inset of 2 + 16 + 16 = 34.
			final int top = topSpacing + basePadding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottomSpacing);
			} else {
				outRect.set(divider.getIntrinsicWidth() + top, 0, bottomSpacing, 0);
			}
		}
	}

	/**
	 * Draws each divider at the leading edge of its child's gap, using only the divider's
	 * intrinsic size, so basePadding stays between divider and item.
	 */
	@Override
	public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			// Position 0 has no divider gap, as in getItemOffsets; each divider sits on the leading
			// edge of its child's gap.
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Subtracting the margin reaches the start of the decorated gap, and the
					// rounded translation keeps the divider moving with animated items.
					final int top = parent.getLayoutManager().getDecoratedTop(child) - params.topMargin + (int) (child.getTranslationY() + 0.5f);
					final int bottom = top + dividerHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Horizontal counterpart: the divider's left edge follows the decorated left
					// edge, margin and rounded X translation.
					final int left = parent.getLayoutManager().getDecoratedLeft(child) - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
					final int right = left + dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
