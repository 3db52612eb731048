/*
 * Checks view wiring of the audio screen and the divider decoration, rendering into a real bitmap
 * under native graphics. The Glide test reads the configured decode format, and the layout test
 * checks the custom view classes inflated into the screen. The divider test lays out six rows in
 * each orientation and compares each row's decoration offsets and drawn pixels with expected
 * tables.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
	@Test
	public void glideRunsManifestModuleAndDecodesArgb8888() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is not public, so it is reached by reflection to read the format Glide
		// was configured with.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
	}

	@Test
	public void audioScreenInflatesSlidingPanelAndDetachingList() {
		Audio571519 screen = Robolectric.buildActivity(Audio571519.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.findViewById(R.id.music_controls) instanceof SlidingPanel);
		assertTrue(screen.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
	}

	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerOptIn {
		Holder(View v) { super(v); }
		/**
		 * Only rows of view type 1 opt in to a divider; type 0 opts out.
		 */
		public boolean isDividerEnabled() { return getItemViewType() == 1; }
	}

	@Test
	public void dividerDecorationOffsetsAndDividers() {
		// positions: 0 header, 1 first, 2 middle (divider), 3 opts out, 4 plain holder (default: none), 5 last
		final int[] types = {1, 1, 1, 0, 2, 1};
		// h is the depth of the band scanned for divider pixels; lead holds the expected leading
		// offset per position and trail the trailing one. Position 1 gets h + 32, positions 2 and
		// 5 get h + 16, and only the last row gets a trailing 16.
		int h = 24, lead[] = {0, h + 32, h + 16, 0, 0, h + 16}, trail[] = {0, 0, 0, 0, 0, 16};
		// The decoration rejects null attributes combined with orientation 5, which is neither
		// vertical nor horizontal.
		assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(RuntimeEnvironment.getApplication(), null, 5));
		for (int o : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
			boolean v = o == LinearLayoutManager.VERTICAL;
			RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
			LinearLayoutManager lm = new LinearLayoutManager(list.getContext(), o, false);
			list.setLayoutManager(lm);
			list.addItemDecoration(new SelectiveDividerItemDecoration(list.getContext(),
					Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider, "@drawable/ic_next_24dp").build(), o));
			list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
				public int getItemCount() { return types.length; }
				public int getItemViewType(int p) { return types[p]; }
				public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
					View view = new View(p.getContext());
					// -1 is MATCH_PARENT: vertical rows fill the width and are 30 pixels high,
					// horizontal ones the reverse.
					view.setLayoutParams(new RecyclerView.LayoutParams(v ? -1 : 30, v ? 30 : -1));
					return t == 2 ? new RecyclerView.ViewHolder(view) {} : new Holder(view);
				}
				public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {}
			});
			// A 400 by 400 area holds all six rows with their offsets, 180 pixels of rows plus 152
			// of gaps in the vertical case, so every child is laid out, as the next assertion
			// checks.
			list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 400, 400);
			assertEquals(types.length, list.getChildCount());
			Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
			list.draw(new Canvas(bitmap));
			for (int p = 0; p < types.length; p++) {
				View c = list.getChildAt(p);
				assertEquals("lead " + o + "/" + p, lead[p], v ? lm.getTopDecorationHeight(c) : lm.getLeftDecorationWidth(c));
				assertEquals("trail " + o + "/" + p, trail[p], v ? lm.getBottomDecorationHeight(c) : lm.getRightDecorationWidth(c));
				// the divider is drawn in the gap before the child
				int edge = (v ? c.getTop() : c.getLeft()) - lead[p], ink = 0;
				for (int a = 0; a < 400; a++)
					for (int b = edge; b < edge + h; b++)
						ink |= Color.alpha(v ? bitmap.getPixel(a, b) : bitmap.getPixel(b, a));
				// A divider is expected only where a row has a leading gap and isn't the first, so
				// at positions 1, 2 and 5.
				assertEquals("divider " + o + "/" + p, p > 0 && lead[p] > 0, ink != 0);
			}
		}
	}
}
