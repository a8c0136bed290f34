/*
 * Reapplies the stored choice to a freshly loaded VTM group. The VTM whose key equals the stored
 * last program key is flagged as selected, and inside it the first city whose name equals the
 * stored city name. Only the first match of each is flagged, and no existing flags are cleared.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import preferences.PreferenceStorage;

public abstract class VtmSelectionRestorer {

    public static void restoreSelection(VtmGroupInfo vtmInfo) {
        if (vtmInfo != null && vtmInfo.getVtmList() != null) {
            String lastProgramKey = VtmGroupStorage.getLastProgramKey();
            // When no key is stored and the group has a single VTM, its key is stored and used
            // by the loop below, so that VTM is selected in this call too.
            if (lastProgramKey.isEmpty() && vtmInfo.getVtmList() != null && vtmInfo.getVtmList().size() == 1) {
                VtmInfo safeVtm = vtmInfo.getVtmList().get(0);
                String key = safeVtm != null ? safeVtm.getKey() : "";
                // Writes the same key that VtmGroupStorage reads as the last program, but
                // directly, so that class's in-memory cache is not updated. A null first entry
                // stores an empty key.
                PreferenceStorage.putString("LastProgramKey", key);
                lastProgramKey = key;
            }

            String selectedCityName;
            for (VtmInfo vtm : vtmInfo.getVtmList()) {
                if (vtm.getKey().equals(lastProgramKey)) {
                    vtm.setSelected(true);
                    if (vtm.getCities() != null) {
                        // Read only once a VTM matches, and only if that VTM lists cities.
                        selectedCityName = VtmGroupStorage.getSelectedCityName();

                        for (CityInfo city : vtm.getCities()) {
                            if (city.getName() != null && city.getName().equals(selectedCityName)) {
                                city.setSelected(true);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
