package me.bratalor.wahoovpn;

import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/**
 * The app's start (README): the backend stand-in on a loopback port, the app's api_base setting
 * pointing at it, MainActivity launched from the launcher intent; prints what the main screen shows.
 * Its name keeps it out of `mvn test`; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        BackendServer backend = TestSupport.backend();
        MainActivity main = TestSupport.startMain(backend);
        StringBuilder out = new StringBuilder("\n=== Wahoo VPN main screen (backend " + backend.baseUrl() + ") ===\n");
        ListView rows = (ListView) main.findViewById(R.id.mainListView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.append(text(rows.getChildAt(i).findViewById(R.id.name))).append(": ")
                    .append(text(rows.getChildAt(i).findViewById(R.id.value))).append('\n');
        }
        out.append("[").append(((Button) main.findViewById(R.id.connect_btn)).getText()).append("]\n");
        out.append("Servers:\n");
        ListView servers = (ListView) main.findViewById(R.id.nasList);
        ListAdapter adapter = servers.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            CheckedTextView nas = (CheckedTextView) adapter.getView(i, null, servers).findViewById(R.id.nas);
            out.append(nas.isChecked() ? "  (*) " : "  ( ) ").append(nas.getText())
                    .append(nas.getCurrentTextColor() == android.graphics.Color.GRAY ? "  [purchase]" : "")
                    .append('\n');
        }
        System.out.println(out);
        backend.stop();
    }

    private static CharSequence text(android.view.View view) {
        return ((TextView) view).getText();
    }
}
