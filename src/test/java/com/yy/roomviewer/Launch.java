/*
 * Prints a text picture of the main screen once the page is ready and has joined a room: the
 * status line, the page's last loaded URL, and one line per control row. Each line marks the
 * switch's state and whether each clickable control is available. It asserts nothing, so it passes
 * whatever the screen shows.
 */
package com.yy.roomviewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, run by `mvn -q test -Dtest=Launch`: Robolectric hosts MainActivity, this
 * class plays the spectator page (it becomes ready, then reports a joined room through YYNative),
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void showTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The screen's last child is the page container, and the WebView is its first child.
        WebView web = (WebView) ((ViewGroup) screen.getChildAt(screen.getChildCount() - 1)).getChildAt(0);

        shadowOf(web).getWebViewClient().onPageCommitVisible(web, BuildConfig.VIEWER_URL);
        Page.call(web, "roomState", true);
        // Idling runs the callbacks the viewer posted to the main looper, so the switch is enabled
        // before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("状态: \"" + ((TextView) screen.getChildAt(0)).getText() + "\"");
        System.out.println("页面: " + shadowOf(web).getLastLoadedUrl());
        // Skips the status line at index 0 and the container at the end, leaving the control row
        // and one row per region.
        for (int i = 1; i < screen.getChildCount() - 1; i++) {
            StringBuilder line = new StringBuilder();
            ViewGroup row = (ViewGroup) screen.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View control = row.getChildAt(j);
                line.append(j == 0 ? "" : " · ").append(((TextView) control).getText());
                if (control instanceof Switch) {
                    line.append(((Switch) control).isChecked() ? " [开]" : " [关]");
                }
                // Buttons and the switch are clickable and the region labels are not, so only
                // controls get an availability mark.
                if (control.isClickable()) {
                    line.append(control.isEnabled() ? " (可用)" : " (不可用)");
                }
            }
            System.out.println(line);
        }
    }
}
