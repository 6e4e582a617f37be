/*
 * Eager singleton built at class load; it has no other behaviour.
 */
package cn.galnevel.plus.android;

public class Camera {
    private static Camera ourInstance = new Camera();

    public static Camera getInstance() {
        return ourInstance;
    }

    private Camera() {
    }
}
