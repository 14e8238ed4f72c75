package net.dalmevia.android.utils.permissions;

/**
 * Permissions management have always been a hassle because, even with the framework doing it every sensible work,
 * they still require an amount of code that -according to me- exceeds what an activity should do for managing solely
 * system permissions
 * Here, the idea is to have a standard procedure for requesting permission while avoiding redundant code -practically
 * all the boiler plate for permissions requesting-
 * This class acts like a system of cards, that keeps track of some basic and required knowledge about a permission
 * request action and on how the actions that depend on the granting or denying of the permission must/can be executed
 *
 */

// ============================================================================
//
public class PermissionRequest {


    // ========================================================================
    //
    // Members
    //
    // ========================================================================
    //
    int mPermissionRequestCode;
    public String permission;
    public String rationale;
    Runnable mPermittedRunnable;
    Runnable mDeniedRunnable;


    // ========================================================================
    //
    // Life cycle
    //
    // ========================================================================
    //
    public PermissionRequest(int permissionRequestCode, String permission, String explanation,
                          Runnable permittedRunnable,
                          Runnable deniedRunnable) {

        mPermissionRequestCode = permissionRequestCode;
        this.permission = permission;
        rationale = explanation;
        mPermittedRunnable = permittedRunnable;
        mDeniedRunnable = deniedRunnable;

    }


} // class PermissionRequest

// ============================================================================
//
