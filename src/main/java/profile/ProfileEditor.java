package profile;

import android.text.TextUtils;

/**
 * The client's name and email as being edited on the profile form, with what they were at the
 * start, so the form knows whether anything changed.
 */
public class ProfileEditor {
    private String name;
    private String email;
    private String initialName;
    private String initialEmail;

    /** Starts editing from these values; nothing is changed yet. */
    public void load(String name, String email) {
        this.name = name;
        this.email = email;
        this.initialName = name;
        this.initialEmail = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** The name or the email differs from the loaded one (null and "" count the same). */
    public boolean isChanged() {
        return !same(name, initialName) || !same(email, initialEmail);
    }

    private static boolean same(String a, String b) {
        return TextUtils.equals(a == null ? "" : a, b == null ? "" : b);
    }
}
