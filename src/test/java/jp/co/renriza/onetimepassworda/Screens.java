package jp.co.renriza.onetimepassworda;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

/** What a person does on the screen on top: finds a view by id or by its text, types, taps; then the host settles. */
final class Screens {

	private Screens() {
	}

	static <T extends View> T view(int id) {
		// Searches only the top activity's views, not dialogs.
		T view = Start.top().findViewById(id);
		if (view == null) {
			throw new AssertionError("no view " + Start.top().getResources().getResourceEntryName(id) + " on "
					+ Start.screen(Start.top()));
		}
		return view;
	}

	static void type(int id, String text) {
		// setText still runs the field's text watchers, but no key events are sent.
		Screens.<TextView>view(id).setText(text);
	}

	static void tap(int id) {
		view(id).performClick();
		// Settling after every tap lets the next step see the screen the tap leads to.
		Start.settle();
	}

	/** Taps the visible view that shows the text, as a person picks a button or list item by what it says. */
	static void tap(String text) {
		// the dialogs showing, the newest first (a later one, e.g. a closed progress dialog, need not be the one showing)
		View view = null;
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0 && view == null; i--) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			view = dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
		}
		if (view == null) {
			view = withText(Start.top().getWindow().getDecorView(), text);
		}
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + Start.screen(Start.top()));
		}
		// The text usually sits in a non-clickable TextView inside a clickable row or button, so
		// the first clickable parent is tapped; with none, the text view itself is.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		Start.settle();
	}

	/** Taps the row of the list that shows the text, as a person picks a list item. */
	static void tapItem(int listId, String text) {
		AbsListView list = view(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds a fresh row, so rows scrolled out of sight are found too.
			View row = list.getAdapter().getView(i, null, list);
			if (withText(row, text) != null) {
				// performItemClick reaches the list's item listener, as a tap would.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				Start.settle();
				return;
			}
		}
		throw new AssertionError("no row \"" + text + "\" on " + Start.screen(Start.top()));
	}

	/** Taps a view that opens another app (browser, mailer) and comes back from it: gives what was opened. */
	static Intent tapOut(int id) {
		view(id).performClick();
		Activity screen = Start.top();
		// The started intent is taken before the lifecycle runs on.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		ActivityReflector lifecycle = reflector(ActivityReflector.class, screen);
		// Pause, stop, restart, resume: the steps a screen goes through when another app covers it
		// and the person returns, so its resume code runs.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		lifecycle.performStop(true, "stop()");
		lifecycle.performRestart(true);
		lifecycle.performResume(true, "resume()");
		Start.settle();
		return opened;
	}

	static boolean shows(String text) {
		// A substring of the whole screen's text, so "A913" matches a longer message.
		return Start.screen(Start.top()).contains(text);
	}

	private static View withText(View view, String text) {
		// Hidden subtrees are skipped, so a view the person cannot see is never tapped.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Needs the whole text to be equal, unlike shows.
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
