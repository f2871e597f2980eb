/*
 * Click handler that reveals up to two text views and then brings MainActivity to the front, using
 * the service as the context for starting the activity.
 */
package app.usage;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.oreolabs.productivitylauncher.productivity_launcher.MainActivity;
import com.oreolabs.productivitylauncher.productivity_launcher.UsageService;

public final class OverlayClickListener implements View.OnClickListener {
    public final TextView overlayPrimary;
    public final UsageService service;
    public final TextView overlaySecondary;

    public OverlayClickListener(TextView overlayPrimary, UsageService usageService, TextView overlaySecondary) {
        this.overlayPrimary = overlayPrimary;
        this.service = usageService;
        this.overlaySecondary = overlaySecondary;
    }

    @Override
    public final void onClick(View view) {
        // Either view may be null; a null view is skipped instead of causing an exception.
        if (this.overlayPrimary != null) {
            this.overlayPrimary.setVisibility(View.VISIBLE);
        }
        // The second view is revealed only when this service flag is set, and only if the view is
        // present.
        if (this.service.isXiaomi) {
            if (this.overlaySecondary != null) {
                this.overlaySecondary.setVisibility(View.VISIBLE);
            }
        }
        Intent intent = new Intent(this.service, MainActivity.class);
        // NEW_TASK is required to start an activity from a Service context; SINGLE_TOP with
        // CLEAR_TOP reuses a running MainActivity and removes activities above it instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.service.startActivity(intent);
    }
}
