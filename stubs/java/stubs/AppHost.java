/*
 * Starts the package's launcher activity under Robolectric, as a launcher would. It then prints
 * the title and walks the view tree, printing each button's label and each list row's two text
 * lines.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * STAND-IN for the device that hosts the app (Robolectric is its host here); the README's start
 * command runs it. Like a launcher, it starts the app's launcher activity, after the real
 * Application, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + app.getClass().getName() + " started " + launcher.getName() + ": "
                + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof ListView) {
            ListAdapter events = ((ListView) view).getAdapter();
            System.out.println("Event log: " + events.getCount() + " event(s)");
            for (int i = 0; i < events.getCount(); i++) {
                View row = events.getView(i, null, (ListView) view);
                System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
