/*
 * Holds the app's push-receive permission name as a string constant.
 */
package cn.galnevel.plus;

public final class Manifest {
	public static final class permission {
		public static final String MIPUSH_RECEIVE = "cn.galnevel.plus.permission.MIPUSH_RECEIVE";
	}
}
