/*
 * Static helpers over VtmGroupStorage and the VTM models. They skip calls that have no profile id
 * and turn the stored -1 connect time into null. They also pick the selected VTM of a group and
 * find the VTMs that offer a given visible city. The selection helpers read, and sometimes change,
 * the selected flags on the models passed in.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class VtmGroupHelper {

    public static void clearDispatcherConnectionIfSet(String profileId) {
        if (profileId != null) {
            VtmGroupStorage.clearDispatcherConnection(profileId);
        }
    }

    public static void clearDriverConnectionIfSet(String profileId) {
        if (profileId != null) {
            VtmGroupStorage.clearDriverConnection(profileId);
        }
    }

    /**
     * Returns list of visible cities
     */
    private static List<CityInfo> filterVisibleCities(List<CityInfo> cities) {
        // Null or empty input is returned as the same reference. Otherwise a new list holds only
        // the non-null visible cities.
        if (cities == null || cities.isEmpty()) return cities;
        List<CityInfo> result = new ArrayList<>();
        for (CityInfo city : cities) {
            if (city != null && city.isVisible()) {
                result.add(city);
            }
        }
        return result;
    }

    /**
     * Returns null when the profile id is null or nothing is stored. Storage answers -1 for a
     * missing value, and any negative time is treated as missing.
     */
    public static Long findDispatcherConnectTime(String profileId) {
        if (profileId != null) {
            long result = VtmGroupStorage.getDispatcherConnectTime(profileId);
            if (result > -1) {
                return result;
            }
        }
        return null;
    }

    public static Long findDriverConnectTime(String profileId) {
        if (profileId != null) {
            long result = VtmGroupStorage.getDriverConnectTime(profileId);
            if (result > -1) {
                return result;
            }
        }
        return null;
    }

    /**
     * Keeps the first VTM flagged as selected and clears the flag on every later one, so at most
     * one stays selected. With none flagged, it returns the first list element, which may be null,
     * without flagging it. An absent or empty list gives null. For example, flags false, true,
     * true return the second VTM and clear the third.
     */
    @Nullable
    public static VtmInfo findSelectedVtm(VtmGroupInfo vtmInfo) {
        VtmInfo result = null;
        boolean isAnyVtmSelected = false;
        if (vtmInfo != null && vtmInfo.getVtmList() != null) {
            for (VtmInfo vtm : vtmInfo.getVtmList()) {
                if (isAnyVtmSelected) {
                    if (vtm != null) {
                        vtm.setSelected(false);
                    }
                } else if (vtm != null && vtm.isSelected()) {
                    result = vtm;
                    isAnyVtmSelected = true;
                }
            }
        }
        if (result == null && vtmInfo != null && vtmInfo.getVtmList() != null && !vtmInfo.getVtmList().isEmpty()) {
            return vtmInfo.getVtmList().get(0);
        }
        return result;
    }

    @NonNull
    public static List<VtmInfo> findVtmsWithCity(CityInfo selectedCity, List<VtmInfo> vtmList) {
        ArrayList<VtmInfo> result = new ArrayList<>();
        if (selectedCity != null && vtmList != null && !vtmList.isEmpty()) {
            for (VtmInfo vtm : vtmList) {
                if (vtm != null) {
                    List<CityInfo> cities = filterVisibleCities(vtm.getCities());
                    if (cities != null && cities.contains(selectedCity)) {
                        result.add(vtm);
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null profile id makes this do nothing, as with the other profile-keyed helpers here.
     */
    public static void saveDispatcherConnectTime(long timeMsec, String profileId) {
        if (profileId != null) {
            VtmGroupStorage.setDispatcherConnectTime(timeMsec, profileId);
        }
    }

    public static void saveDriverConnectTime(long timeMsec, String profileId) {
        if (profileId != null) {
            VtmGroupStorage.setDriverConnectTime(timeMsec, profileId);
        }
    }
}
