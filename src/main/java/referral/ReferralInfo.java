package referral;

import com.google.gson.annotations.SerializedName;

/**
 * The user's referral programme as the server sends it: the code to share and whether the
 * programme runs.
 */
public class ReferralInfo {
    @SerializedName("code")
    private String code;
    @SerializedName("active")
    private boolean active;

    public ReferralInfo() {
    }

    public ReferralInfo(String code, boolean active) {
        this.code = code;
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }
}
