package permissions;

/**
 * The answer to one runtime permission request: the permission's name and whether it was granted.
 */
public class PermissionResult {

    public final String permission;
    public final boolean granted;

    public PermissionResult(String permission, boolean granted) {
        this.permission = permission;
        this.granted = granted;
    }
}
