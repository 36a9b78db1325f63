/*
 * Replacement for the progress dialog library that PreviewActivity uses: a dialog with a spinner and
 * the message view b. a() shows it; callers dismiss d.
 */
package d.a.a.a;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class a {
    public final Dialog d;
    public final TextView b;

    public a(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.addView(new ProgressBar(context));
        b = new TextView(context);
        layout.addView(b);
        d = new Dialog(context);
        d.setCancelable(false);
        d.setContentView(layout);
    }

    public void a() {
        d.show();
    }
}
