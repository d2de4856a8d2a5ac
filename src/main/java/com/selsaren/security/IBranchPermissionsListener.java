package com.selsaren.security;

/**
 * <p>
 * An object that can be called when branch permissions are changed.
 * </p>
 *
 */
public interface IBranchPermissionsListener {


	/**
	 * Called when permissions are set, modified or removed.
	 *
	 * @param branchName name of the branch associated to the permissions
	 * @param branchPermissions new value of the permissions or null if deleted.
	 *
	 */
	void onBranchPermissionsChanged(String branchName, IBranchPermissions branchPermissions);

}
