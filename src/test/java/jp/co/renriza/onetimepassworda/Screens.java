package jp.co.renriza.onetimepassworda;

import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a person does on the screen on top: finds a view by id or by its text, types, taps; then the host settles. */
final class Screens {

	private Screens() {
	}

	static <T extends View> T view(int id) {
		T view = Start.top().findViewById(id);
		if (view == null) {
			throw new AssertionError("no view " + Start.top().getResources().getResourceEntryName(id) + " on "
					+ Start.screen(Start.top()));
		}
		return view;
	}

	static void type(int id, String text) {
		Screens.<TextView>view(id).setText(text);
	}

	static void tap(int id) {
		view(id).performClick();
		Start.settle();
	}

	/** Taps the visible view that shows the text, as a person picks a button or list item by what it says. */
	static void tap(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
		if (view == null) {
			view = withText(Start.top().getWindow().getDecorView(), text);
		}
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + Start.screen(Start.top()));
		}
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		Start.settle();
	}

	static boolean shows(String text) {
		return Start.screen(Start.top()).contains(text);
	}

	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
