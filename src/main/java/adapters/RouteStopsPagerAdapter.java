package adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.view.fragments.StopListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one StopListFragment per route id. If setRoutes later supplies a route with an id it has
 * already seen, that route gets the existing fragment back.
 */
public class RouteStopsPagerAdapter extends FragmentStatePagerAdapter {

    private final List<StopListFragment> fragments = new ArrayList<>();

    @Nullable
    private List<Route> routes;

    @Nullable
    private StopListFragment.Listener listener;

    public RouteStopsPagerAdapter(@NonNull FragmentManager fragmentManager) {
        super(fragmentManager, 1);
    }

    // Reuses an already created fragment for the route with the same id
    @Nullable
    private StopListFragment findFragmentForRoute(@Nullable Route route) {
        if (route == null) {
            return null;
        }
        for (StopListFragment fragment : fragments) {
            if (fragment == null || fragment.getRoute() == null) {
                continue;
            }
            if (fragment.getRoute().getId() == route.getId()) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return routes != null ? routes.size() : 0;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // routes is null until setRoutes is called. A position is only valid while getCount() reports
        // more than zero.
        Route route = routes.get(position);
        StopListFragment fragment = findFragmentForRoute(route);
        if (fragment != null) {
            return fragment;
        }

        // The listener is captured when the fragment is created. A listener set afterwards never
        // reaches fragments already in the cache.
        fragment = StopListFragment.newInstance(route, listener);
        fragments.add(fragment);
        return fragment;
    }

    public void setListener(@Nullable StopListFragment.Listener listener) {
        this.listener = listener;
    }

    /**
     * Null becomes an empty list, so getCount() reports 0 pages and getItem never has to deal with a null list.
     */
    public void setRoutes(@Nullable List<Route> routes) {
        this.routes = routes != null
                ? routes
                : new ArrayList<>();
    }
}
