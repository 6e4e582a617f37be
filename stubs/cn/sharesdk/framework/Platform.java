// Stand-in for a ShareSDK platform (not rebuilt). showUser answers onError while the platform
// holds no account, and onComplete with the account's fields once one is in its db.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_USER_INFOR = 8;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disabled) {
	}

	/**
	 * The account argument is ignored; the answer comes at once from this db.
	 */
	public void showUser(String account) {
		if (listener == null) {
			return;
		}
		if (db.getUserId() == null) {
			listener.onError(this, ACTION_USER_INFOR, new IllegalStateException(name + " holds no account"));
			return;
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.getUserId());
		res.put("nickname", db.getUserName());
		res.put("icon", db.getUserIcon());
		listener.onComplete(this, ACTION_USER_INFOR, res);
	}

	public void removeAccount() {
		db.putAccount(null, null, null);
	}
}
