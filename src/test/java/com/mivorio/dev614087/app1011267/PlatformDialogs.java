package com.mivorio.dev614087.app1011267;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs (named in robolectric.properties): Robolectric's ShadowActivity
 * keeps them its own way (removeDialog doesn't dismiss, onPrepareDialog runs once); this runs the platform's.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
	@RealObject Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls Activity's own method, bypassing this shadow, so the call doesn't come
		// back here.
		return reflector(Real.class, real).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, real).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
