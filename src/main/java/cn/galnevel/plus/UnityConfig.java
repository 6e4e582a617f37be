/*
 * Process-wide static settings; activities here read GameObject when messaging Unity.
 */
package cn.galnevel.plus;

public class UnityConfig {
	// Unity中接收消息的对象，可由setAndroidGameObject修改
	public static String GameObject = "Main Camera";
	// 为true时不向Unity发送消息
	public static boolean DEBUG = false;
}
