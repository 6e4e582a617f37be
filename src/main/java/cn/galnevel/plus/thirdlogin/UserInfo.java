package cn.galnevel.plus.thirdlogin;

/**
 * 第三方登录后注册时的用户信息
 */
public class UserInfo {
}
