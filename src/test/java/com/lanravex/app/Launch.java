package com.lanravex.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in its host: mvn -q test -Dtest=Launch (not part of the normal test run). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.lanravex.app");
    Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName())
        .asSubclass(Activity.class);
    Activity screen = Robolectric.buildActivity(cls, launcher).setup().get();
    for (String text : texts(screen.getWindow().getDecorView())) {
      System.out.println(text);
    }
  }

  /** The views of a tree, in order. */
  static List<View> views(View v) {
    List<View> out = new ArrayList<>(List.of(v));
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      out.addAll(views(((ViewGroup) v).getChildAt(i)));
    }
    return out;
  }

  /** The texts shown in a view tree, in order. */
  static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    for (View t : views(v)) {
      if (t instanceof TextView) {
        out.add(((TextView) t).getText().toString());
      }
    }
    return out;
  }
}
