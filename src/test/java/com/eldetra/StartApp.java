package com.eldetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host here: Robolectric creates the application named in the
 * manifest, this class starts the launcher activity as the system would (AppTest's start and follow),
 * follows each activity it starts, and prints the screen that shows. Run: mvn -B -ntp test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity shown = start(activity(intent), intent);
		while ((intent = shadowOf(shown).peekNextStartedActivity()) != null) {
			shown = follow(shown, activity(intent));
		}
		System.out.println("Screen: " + shown.getClass().getName());
		print(shown.getWindow().getDecorView());
	}

	private static Class<? extends Activity> activity(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println("  [field] " + (edit.length() > 0 ? edit.getText() : edit.getHint()));
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
