/*
 * Declares the callback that PermissionManager calls with the caller's own request code and one
 * granted flag per permission.
 */
package com.hg.coreframework;

/**
 * Receives the answer to PermissionManager.requestPermissionsWithExplanation: one flag per
 * permission, true when it was granted. Empty flags mean the request was interrupted.
 */
public interface IPermissionCallback {
	
	void handle(int requestCode, String[] permissions, boolean[] flags);
}
