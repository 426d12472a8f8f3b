/*
 * Stand-in for the social sign-in SDK's sign-in listener: sign-in is not rebuilt here.
 */
package com.lorlanix.listener;

import com.lorlanix.api.SocializeSession;
import com.lorlanix.error.SocializeException;

public interface SocializeAuthListener {
	void onError(SocializeException error);

	void onCancel();

	void onAuthSuccess(SocializeSession session);

	void onAuthFail(SocializeException error);
}
