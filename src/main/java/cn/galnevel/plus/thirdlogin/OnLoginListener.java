/*
 * Callback contract for third-party sign-in results per platform and for sign-up, each returning a
 * boolean.
 */
package cn.galnevel.plus.thirdlogin;

import java.util.HashMap;

public interface OnLoginListener {
	boolean onSignin(String platform, HashMap<String, Object> res);

	boolean onSignUp(UserInfo info);
}
