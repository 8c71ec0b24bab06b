// Stand-in for mediarouter-v7's MediaRouteActionProvider (support library 28, not served on Maven
// Central): the action provider of a menu's cast item, which keeps the selector of the routes the
// item offers.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;
import android.widget.ImageButton;

/**
 * A plain button with no click action; the library builds a MediaRouteButton bound to the route
 * selector.
 */
public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        this.selector = selector;
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    @Override
    public View onCreateActionView() {
        ImageButton button = new ImageButton(getContext());
        button.setContentDescription("Cast");
        return button;
    }
}
