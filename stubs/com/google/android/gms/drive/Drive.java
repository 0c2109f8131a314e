/*
 * Stand-in for Play services' com.google.android.gms.drive.Drive: the app-folder scope that saved
 * games ask for.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);
}
