/*
 * Stand-in for the permissions library com.nabinbhandari.android.permissions, which no registry
 * serves; only what this app calls. Permissions.check reports its result here.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {
    public abstract void onGranted();

    public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
