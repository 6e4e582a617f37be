/*
 * Eager singleton offering gallery save and pick entry points that take callback and option
 * objects.
 */
package cn.galnevel.plus.android;

public class Gallery {
	private static Gallery ourInstance = new Gallery();

	public static Gallery getInstance() {
		return ourInstance;
	}

	private Gallery() {
	}

	/**
	 * 保存文件到图库
	 */
	public boolean save(String file ,GallerySuccessCallback successCB,GalleryErrorCallback errorCB){
		// Returns false on every call without using its arguments.
		return false;
	}

	/**
	 * 从图库选择文件
	 */
	public void pick(GalleryPickSuccessCallback successCB,GalleryErrorCallback errorCB,GalleryOptions option){

	}


	private class GalleryOptions {

	}
	private class GallerySuccessCallback {
		 /**
		  * Declared void, so this is an ordinary method sharing the class name rather than a
		  * constructor.
		  */
		 public void GallerySuccessCallback(String file){

		}
	}
	private class GalleryErrorCallback {

	}
	private class GalleryPickSuccessCallback{

	}
	private class GalleryMultiplePickSuccessCallback{


	}
}
