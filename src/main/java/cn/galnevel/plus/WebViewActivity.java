/*
 * Hosts a WebView that loads the URL passed in the intent and exposes this activity to page
 * JavaScript. When a page from the same origin as that URL finishes loading, it calls the page's
 * login function with the credentials from the intent. Page callbacks forward messages to a Unity
 * game object and usually close the activity. Picture upload goes through HtmlPicUploadActivity
 * with request code 100, and its JSON result is handed back to the page's getPictures. The back
 * key first walks WebView history, then needs a second press within two seconds to exit.
 */
package cn.galnevel.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
    /**
     * Media type for JSON bodies with UTF-8 charset, parsed once per class load.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private WebView webView;
    /**
     * Base URL from the intent; isSameOrigin compares every navigation and finished page against
     * it.
     */
    private String wUrl = "";
    private String ip = "";
    private String user = "";
    private String psd = "";
    private int id = 0;
    private String pathWebview = "";

    private Context mContext;
    //页面传进来的参数
    private String uploadpath;
    private String playid;

    private Animation animation;     //定义动画对象
    private RelativeLayout relativeRl;
    private ImageView imageIv;
    private ImageView imagCircle;  //中间图片
    private ImageView imagMsg;     //左边图片
    private ImageView imagTomato;   //右边图片
    private ImageView imagMy;     //左边图片

    private Timer timer;
    private TimerTask timerTask;

    private int count =0;
    private boolean isVisiable = true;  //记录当前视图是否可见

    /**
     * True from the first back press until the two-second task resets it; a second press while
     * true exits.
     */
    private Boolean isExit = false;
    /**
     * Set once the initial task has run, so onKeyDown knows to build a new TimerTask instead of
     * rescheduling a spent one.
     */
    private Boolean hasTask = false;

    Timer tExit = new Timer();
    /**
     * java.util.Timer rejects a TimerTask that was already scheduled, so this first task records
     * its run in hasTask.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            isExit = false; // 取消退出
            hasTask = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Layout and view IDs are looked up by resource name at runtime through Util rather than
        // through generated R constants.
        setContentView(Util.getLayoutResIDByName(mContext, "webviewlayout"));


        webView = (WebView) findViewById(Util.getIdResIDByName(mContext, "webView"));


        relativeRl = (RelativeLayout) findViewById(Util.getIdResIDByName(mContext, "relativeRl"));
        imageIv = (ImageView) findViewById(Util.getIdResIDByName(mContext, "imageIv"));

        Intent in = getIntent();
        wUrl = in.getStringExtra("wUrl");

        user = in.getStringExtra("user");

        // The password comes from the extra named "admin", not a password key.
        psd = in.getStringExtra("admin");

        //页面传进来的参数
         uploadpath = in.getStringExtra("uploadpath");
         playid = in.getStringExtra("playid");


        init(wUrl);

    }

    /**
     * 方法说明：转义回车等特殊符号
     * @param s 传进去的字符串
     * @return 返回转义特殊符号后的字符串
     */
    String EscapeJavaScriptFunctionParameter(String s) {
        // Replaces backslash, backspace, tab, newline, form feed and carriage return with
        // two-character escapes; for example "a\nb" becomes a, backslash, n, b. A null argument
        // throws NullPointerException at toCharArray.
        char[] ch = s.toCharArray();
        StringBuilder ss = new StringBuilder();
        for (int i = 0; i < ch.length; i++) {
            switch (ch[i]) {
                case '\\': // reverse solidus
                    ss.append("\\\\");
                    break;
                case '\b': // backspace
                    ss.append("\\b");
                    break;
                case '\t': // horizontal tab
                    ss.append("\\t");
                    break;
                case '\n': // newline
                    ss.append("\\n");
                    break;
                case '\f': // form feed
                    ss.append("\\f");
                    break;
                case '\r': // carriage return
                    ss.append("\\r");
                    break;
                default:
                    ss.append(ch[i]);
            }
        }
        return ss.toString();
    }


    /*
    * 方法说明：进行wbeview的初始化
    * @param httpurl 传进去的地址url
    * */
    private void init(String httpurl) {
        // 启用JS
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setUseWideViewPort(true); // 关键点
        webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小


        // The same activity is registered under two names, so page script can reach every
        // @JavascriptInterface method through either object.
        webView.addJavascriptInterface(this, "findchat");

        webView.addJavascriptInterface(this, "nativeUI");


        webView.loadUrl(httpurl);

        // 修改缓存模式为不使用缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {

            // 只有同源页面留在带JS接口的webview里，其他网址交给浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true so the WebView never loads on its own: same-origin links are
                // loaded here explicitly, and anything else is opened by whatever app handles
                // ACTION_VIEW.
                if (isSameOrigin(url, wUrl)) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            // 网址访问失败时回调
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only delegates to the default handling; no error UI is shown.
                super.onReceivedError(view, request, error);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {// 网页加载完成

                    // Builds {"password":...,"mobile":...}; with org.json, putting a null value
                    // removes the key, so missing extras drop out of the object. This runs each
                    // time a same-origin page reaches 100, so each navigation triggers login
                    // again.
                    if (isSameOrigin(view.getUrl(), wUrl)) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("password", psd);
                            jsonObject.put("mobile", user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String   obj = jsonObject.toString();
                        webView.loadUrl("javascript:login("+  obj + ")");//登陆账号
                    }

                    imageIv.clearAnimation(); // 先清空动画，在设置隐藏

                    imageIv.setVisibility(View.GONE);  //图标
                    relativeRl.setVisibility(View.GONE);  //背景
                    // Re-arms the spinner so the next load shows it again.
                    isVisiable = true;
                } else {// 加载中
                    if (isVisiable) {
                        // Clearing the flag keeps the rotation from being reloaded and restarted
                        // on every progress tick below 100.
                        isVisiable = false;
                        //动画的预先载入   加载动画
                        animation = AnimationUtils.loadAnimation(mContext,
                                Util.getAnimResIDByName(mContext, "rotateimageview"));
                        LinearInterpolator lin = new LinearInterpolator();
                        animation.setInterpolator(lin);

                        imageIv.startAnimation(animation);  //设置的为动画  红点转圈

                    }
                }
            }
        });
    }

    private static boolean isSameOrigin(String url, String base) {
        if (url == null || base == null) {
            return false;
        }
        Uri a = Uri.parse(url);
        Uri b = Uri.parse(base);
        if (a.getScheme() == null || !a.getScheme().equalsIgnoreCase(b.getScheme())) {
            return false;
        }
        String hostA = a.getHost();
        String hostB = b.getHost();
        boolean sameHost = hostA == null ? hostB == null : hostA.equalsIgnoreCase(hostB);
        return sameHost && a.getPort() == b.getPort();
    }

    /**
     * 方法说明：
     *  再按一次退出应用程序 监听
     *
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // WebView history takes priority; exit only starts once there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else if (!isExit) {
                isExit = true;
                Toast.makeText(mContext, "再按一次后退键退出应用程序", Toast.LENGTH_SHORT).show();
                // After the first task has run, a fresh one is created; it only clears isExit,
                // since hasTask is already true.
                if (hasTask) {
                    // 执行过的TimerTask不能再次安排，换一个新的
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            isExit = false; // 取消退出
                        }
                    };
                }
                // Gives the user two seconds for the second press before isExit is cleared.
                tExit.schedule(task, 2000);
            } else {
                // Both the timer and the task are cancelled and nulled before finishing; onDestroy
                // checks tExit for null because of this.
                if (tExit != null) {
                    tExit.cancel();
                    tExit = null;
                }
                if (task != null) {
                    task.cancel();
                    task = null;
                }
                // Unity is told to exit before the activity finishes, and the transition animation
                // is suppressed.
                UnityPlayer.UnitySendMessage( UnityConfig.GameObject, "exit", "exit");
                finish();
                overridePendingTransition(0, 0);
            }
        }
        // Only a WebView back navigation reports the event as consumed; every other path,
        // including other keys, returns false.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the exit timer's thread if it was not already cancelled on the exit path.
        if (tExit != null) {
            tExit.cancel();
        }
    }

    /**
     * 方法说明：
     *  Webview上传图片点击回调的方法采用这种方法
     * */
    @JavascriptInterface
    public void callButton() {
        // Opens the picture picker with up to 4 images plus the upload path and play id from the
        // intent; the result returns to onActivityResult under request code 100.
        Intent in = new Intent();
        in.setClass(this, HtmlPicUploadActivity.class);
        in.putExtra("maxCount", 4);
        in.putExtra("path", uploadpath);
        in.putExtra("playId", playid);
        startActivityForResult(in, 100);
    }

    /**
     * 方法说明：
     *  Webview使用图库的方式  和上面的方法相同
     *
     * */
    @JavascriptInterface
    public void openAlbum() {
        // Identical launch to callButton, so both page entry points end in the same result
        // handling.
        Intent in = new Intent();
        in.setClass(this, HtmlPicUploadActivity.class);
        in.putExtra("maxCount", 4);
        in.putExtra("path",uploadpath);
        in.putExtra("playId",playid);
        startActivityForResult(in, 100);
    }

    /**
     * 登录的回调
     */
    @JavascriptInterface
    public void login(String mobile, String psd) {
    }

    /**
     *  方法说明：
     *  上传图片接口方法的回调
     * @param string 传进来的json字符串
     * */
    @JavascriptInterface
    public void getPictures(String string) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //如果返回数据

        if (requestCode == 100 && resultCode == 101) {
            String jsonString = data.getStringExtra("jsonString");

             webView.loadUrl("javascript:getPictures(JSON.stringify(" + jsonString + "))");

        }
    }


    /**
     * 方法说明：
     *  Webview中的切换按钮tabbar
     *  int tabCount  切换标记1，2，3
     */
    @JavascriptInterface
    public void changeTab(int tabCount) {

        // Tabs 1, 2 and 3 send "firstTab", "secondTab" and "fourTab" to Unity and close this
        // activity; any other value is ignored and the page stays open.
        switch (tabCount) {

            case 1:

                overridePendingTransition(0, 0);

                UnityPlayer.UnitySendMessage( UnityConfig.GameObject, "firstTab", "1");
                finish();

                break;

            case 2:
                overridePendingTransition(0, 0);
                UnityPlayer.UnitySendMessage( UnityConfig.GameObject, "secondTab", "2");
                finish();

                break;

            case 3:

                UnityPlayer.UnitySendMessage( UnityConfig.GameObject, "fourTab", "3");
                overridePendingTransition(0, 0);

                 finish();

                break; //break的作用是让程序停止运行，不再执行以下代码




            default:
                break;
        }
    }

    /**
     * 方法说明：
     *  跳转道页面点击的魔法卡片  详情页面
     *  @param id 魔法卡片列表的id
     */
    @JavascriptInterface
    public void showCard(int id) {

        // Shows the card id, closes the activity, then sends the id to Unity's "webView" method as
        // a decimal string.
        Toast.makeText(mContext,""+id,Toast.LENGTH_SHORT).show();

        overridePendingTransition(0, 0);

        finish();

        UnityPlayer.UnitySendMessage( UnityConfig.GameObject, "webView", "" +id);
    }

    /**
     * 方法说明：
     *  //点击魔法卡片详情中分享按钮的回调方式
     *  @param id  需要分享的魔法卡片Id
     */
    @JavascriptInterface
    public void shareInfo(int id) {

        // Passes the card id to Unity's "share" method, then closes the page.
        UnityPlayer.UnitySendMessage( UnityConfig.GameObject, "share", "" +id);

        finish();
    }

    /**
     * 方法说明：
     *  停止   设置timer的定时器
     * */
    private void stopTimer() {
        // Nulling after cancel lets this be called repeatedly without touching a cancelled timer
        // or task.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * 方法说明：
     *  设置加载图片
     *
     * */
    private void setImageViewSrc(int count) {
        // The remainder picks one of three frames in turn, e.g. count 4 gives 1 and shows
        // loading2. A negative count gives a negative remainder, which falls to default and leaves
        // the image unchanged.
        int myCount = count % 3;  //取余

        switch (myCount) {
            case 0:
                imageIv.setImageResource(Util.getDrawableResIDByName(mContext,"loading1"));

                break;

            case 1:
                imageIv.setImageResource(Util.getDrawableResIDByName(mContext,"loading2"));
                break;

            case 2:
                imageIv.setImageResource(Util.getDrawableResIDByName(mContext,"loading3"));
                break;
            default:
                break;

        }
    }

    /*
    * 方法说明：
    *  解决启动网页 timerTask无刷新的数据 * */

    private Handler handler = new Handler() {
        // Every message, even what 2, must carry an obj whose text parses as an int, or parseInt
        // throws NumberFormatException. What 1 and 3 both set the loading frame, and 2 stops the
        // timer.
        public void handleMessage(Message msg) {
            int myCount = Integer.parseInt(msg.obj.toString());
            switch (msg.what) {
                case 1:
                    setImageViewSrc(myCount);

                    break;

                case 2:

                    stopTimer();

                    break;

                case 3:

                    setImageViewSrc(myCount);

                    break;

                default:
                    break;

            }
        }
    };


}
