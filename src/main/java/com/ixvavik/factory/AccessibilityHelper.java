/*
 * Static accessibility helpers: one sets a view's content description from a formatted string
 * resource, and the other asks the system AccessibilityManager whether accessibility is turned on.
 */
package com.ixvavik.factory;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityHelper {

	public static final View.OnClickListener DUMMY_CLICK = new View.OnClickListener(){public void onClick(final View inView){}};

	public static void setDescription(final View inView, final int inResID, final Object... inFormatArgs) {
		// Context.getString applies the format arguments, so the resource's placeholders must
		// match inFormatArgs in count and type.
		inView.setContentDescription(inView.getContext().getString(inResID, inFormatArgs));
	}

	public static boolean isEnabled(final Context inContext) {
		final AccessibilityManager manager = (AccessibilityManager)inContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return manager.isEnabled();
	}

}
