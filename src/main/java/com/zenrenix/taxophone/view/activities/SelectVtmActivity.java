package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import java.util.List;

import adapters.VtmAdapter;
import app.vtm.VtmGroupManager;
import settings.AppSettings;

/**
 * The choice of a taxi service for the chosen city: the services serving it, listed by VtmAdapter.
 * The chosen one is selected and stored; in the initial flow the app then restarts through the
 * launcher, otherwise the screen goes back to its caller.
 */
public class SelectVtmActivity extends BaseActivity {
    private static boolean isInitialFlow;

    private List<VtmInfo> vtms;

    public static void start(Context caller) {
        isInitialFlow = false;
        caller.startActivity(new Intent(caller, SelectVtmActivity.class));
    }

    public static void startInitial(Context caller) {
        isInitialFlow = true;
        caller.startActivity(new Intent(caller, SelectVtmActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);

        // With no chosen city every service is offered, as needsVtmSelection counts them.
        VtmGroupManager manager = VtmGroupManager.getInstance();
        CityInfo city = manager.getSelectedCity();
        vtms = city != null ? manager.getVtmsForCity(city) : manager.getVisibleVtms();

        VtmAdapter adapter = new VtmAdapter();
        adapter.setOnItemClickListener(position -> selectVtm(vtms.get(position)));
        RecyclerView recycler = findViewById(R.id.select_vtm_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        adapter.setVtms(vtms);
    }

    /**
     * The city is selected under the chosen service's own entry of it (each service lists the city
     * under its own geo object), then the service; both are stored.
     */
    private void selectVtm(VtmInfo vtm) {
        VtmGroupManager manager = VtmGroupManager.getInstance();
        CityInfo city = manager.getSelectedCity();
        if (manager.shouldShowLimitedMode()) {
            openCompanyToChoose(manager, vtm, city);
            return;
        }
        CityInfo own = findOwnCity(vtm, city);
        if (own != null) {
            manager.setSelectedCity(own);
            manager.selectCity(own);
        }
        manager.selectVtm(vtm);
        manager.saveSelection();
        AppSettings.getInstance().onCityChanged();

        if (isInitialFlow) {
            InitialActivity.start(this);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Limited mode, offered once: the service's company screen shows what it offers, and its
     * select button makes the choice and restarts the app.
     */
    private void openCompanyToChoose(VtmGroupManager manager, VtmInfo vtm, CityInfo city) {
        manager.setLimitedModeUsed();
        manager.setSelectedVtm(vtm);
        CityInfo own = findOwnCity(vtm, city);
        if (own != null) {
            manager.setSelectedCity(own);
        }
        manager.setInitialized(true);
        TaxiCompanyActivity.startWithDeparture(this, null);
        finish();
    }

    /**
     * The city as the service lists it: each service has its own entry (geo object) of a city.
     */
    private static CityInfo findOwnCity(VtmInfo vtm, CityInfo city) {
        if (city != null && vtm.getCities() != null) {
            for (CityInfo own : vtm.getCities()) {
                if (city.equals(own)) {
                    return own;
                }
            }
        }
        return null;
    }
}
