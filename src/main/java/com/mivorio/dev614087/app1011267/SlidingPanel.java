/*
 * Vertical LinearLayout whose animation duration comes from the SlidingPanel styleable, defaulting
 * to 300 when the attribute is absent, and which loads a fade animation at construction. Any
 * animation given visibilityListener hides the panel with GONE when it ends. SavedState carries a
 * visibility int through a Parcel after the base view state.
 */
package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;private boolean hidden = false;
	private Animation fadeAnimation = null;
	public SlidingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	/**
	 * Setting GONE only in onAnimationEnd lets the animation play fully before the view leaves
	 * layout.
	 */
	Animation.AnimationListener visibilityListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(final Animation animation) {
		}
		@Override
		public final void onAnimationRepeat(final Animation animation) {
		}
		@Override
		public final void onAnimationEnd(final Animation animation) {
			setVisibility(GONE);
		}
	};

	/**
	 * writeToParcel writes the base state and then the int; the Parcel constructor must read them
	 * in that same order.
	 */
	static class SavedState extends View.BaseSavedState {
		int visibility;

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		/**
		 * Restores in the order writeToParcel wrote: base state first, then visibility.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.visibility);
		}
	}

}
