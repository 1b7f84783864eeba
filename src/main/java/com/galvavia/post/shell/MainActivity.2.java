package com.galvavia.post.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galvavia.post.MobilePostEngine;
import com.galvavia.voice.VoiceHostService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONObject;

/** Hosts the bundled web/m pages in a WebView and serves them from the app assets. */
public final class MainActivity extends Activity {
    private static final int FILE_REQUEST=701,RECORD_CAPTURE=705,LIVE_VIDEO=706;
    private FrameLayout root; private WebView web; private volatile String origin=""; private volatile String currentKey=""; private volatile boolean offline=true; private volatile long navigation=0;
    private VoiceOverlay voiceOverlay; private ValueCallback<Uri[]> fileChooser; private AppUpdateManager appUpdates; private PermissionRequest microphoneRequest; private volatile boolean foreground; private Uri cameraCapture; private File cameraCaptureFile;
    private LocalRoomCapture localRoom; private LiveAudioRoutes liveAudioRoutes; private LiveVoiceFiles liveVoiceFiles;
    private Bitmap blankVideoPoster; private volatile long cloneCaptureConfigured; private volatile String cloneCaptureScript=""; private volatile PcmStreamPlayer pcmPlayer;

    /**
     * Without a valid origin the activity stops here and never builds the WebView. Closing or
     * cancelling the dialog finishes it.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved); MobilePostEngine.initialize(this); try{origin=checkedOrigin("https://app.workbench.example");}catch(Exception ignored){
        new AlertDialog.Builder(this).setTitle("应用配置需要更新").setMessage("请联系管理员获取最新安装包。").setPositiveButton("关闭",(dialog,whichButton)->finish()).setOnCancelListener(dialog->finish()).show(); return; }
        // The development server override only applies to debug builds. A bad value keeps the
        // checked default origin.
        if(debug() && getIntent().hasExtra("development_server")) try{origin=checkedOrigin(getIntent().getStringExtra("development_server"));}catch(Exception ignored){}
        try{appUpdates=new AppUpdateManager(this,new AppUpdateManager.Host(){@Override public HttpURLConnection connection(String url)throws Exception{return MainActivity.this.connection(url,"GET",null,30000);}
            @Override public HttpURLConnection downloadConnection(String url)throws Exception{return MainActivity.this.mediaConnection(url,new JSONObject().put("X-Workbench-COS-Updates","1"));}
            // While any of these is true, the update manager is told work is in progress.
            @Override public boolean foreground(){return foreground;} @Override public boolean protectedWork(){return MobilePostEngine.isRunning()||VoiceHostService.isRunning()||localRoom!=null&&localRoom.active()||fileChooser!=null||microphoneRequest!=null;}
            @Override public void reload(){launcher();}});}catch(Exception exception){appUpdates=null;}
        applySystemAppearance(getSharedPreferences("workbench-shell",MODE_PRIVATE).getBoolean("dark",true));
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0);
        root=new FrameLayout(this); web=new WebView(this); root.addView(web,new FrameLayout.LayoutParams(-1,-1)); setContentView(root); applySystemAppearance(getSharedPreferences("workbench-shell",MODE_PRIVATE).getBoolean("dark",true)); installWindowInsets();
        localRoom=new LocalRoomCapture(this,root,web); if(Build.VERSION.SDK_INT>=28){liveAudioRoutes=new LiveAudioRoutes(this,data->voiceEvent("workbench-live-audio-route",data)); liveVoiceFiles=new LiveVoiceFiles(this,liveAudioRoutes,data->voiceEvent("workbench-live-voice-file",data)); liveVoiceFiles.cleanStaleFiles();}
        // A player that fails to pause or resume is closed rather than left half-paused.
        VoiceHostService.playbackControl(new VoiceHostService.PlaybackControl(){@Override public void pause(boolean pause){PcmStreamPlayer player=pcmPlayer;if(player!=null)try{player.hostPaused(pause);}catch(Exception exception){player.close();}if(pause)pauseVoiceFileOutput();}@Override public void stop(){stopPcm();pauseVoiceFileOutput();}});
        // Action and payload are JSON-quoted so they stay string literals inside the script.
        voiceOverlay=new VoiceOverlay(this,(action,payload)->web.evaluateJavascript("window.__workbenchVoiceAction&&window.__workbenchVoiceAction("+JSONObject.quote(action)+","+JSONObject.quote(payload)+")",null),()->syncCaptureHost());
        // Service workers may not load anything from the network.
        ServiceWorkerController.getInstance().getServiceWorkerWebSettings().setBlockNetworkLoads(true);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.getSettings().setMediaPlaybackRequiresUserGesture(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); web.addJavascriptInterface(new Bridge(),"WorkbenchPhone");
        // Video capture needs CAMERA and every other resource needs RECORD_AUDIO. The request is
        // granted whole only when every mapped runtime permission is already held.
        web.setWebChromeClient(new WebChromeClient(){@Override public void onPermissionRequest(PermissionRequest request){runOnUiThread(()->{if(!captureAllowed(request)){request.deny();return;} String[] resources=request.getResources(); boolean granted=true; for(String resource:resources){String permission=PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)?Manifest.permission.CAMERA:Manifest.permission.RECORD_AUDIO; if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED)granted=false;} if(granted)request.grant(request.getResources());else{request.deny(); Toast.makeText(MainActivity.this,"相机或麦克风未授权，请在“我的 → 账号设置 → 应用权限”中开启",Toast.LENGTH_LONG).show();}});}
            @Override public void onPermissionRequestCanceled(PermissionRequest request){if(microphoneRequest==request)microphoneRequest=null;}
            // A cached 1x1 bitmap serves as the video poster.
            @Override public Bitmap getDefaultVideoPoster(){return blankVideoPoster==null?(blankVideoPoster=Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888)):blankVideoPoster;}
            @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){if(fileChooser!=null)fileChooser.onReceiveValue(null);fileChooser=callback;
                // WebView expects each chooser callback to get exactly one value, so a pending one
                // is cancelled with null first. protectedWork counts a pending chooser as busy, so
                // the field is cleared while recording admission is decided and then restored. A
                // clone-capture script is passed only if it was configured within the last 60
                // seconds, and it is consumed either way. Returning true means finishFileChoice or
                // a result must answer the callback later.
                try{Intent intent=params.createIntent();intent.addCategory(Intent.CATEGORY_OPENABLE);String types=Arrays.toString(params.getAcceptTypes()).toLowerCase(Locale.ROOT);boolean video=types.contains("video");boolean image=!video&&types.contains("image"); if(types.contains("application/x-workbench-clone-record")){fileChooser=null; boolean admitted=!VoiceHostService.isRunning()&&(appUpdates==null||appUpdates.beginWork("recording")); fileChooser=callback; if(!admitted){finishFileChoice(null);Toast.makeText(MainActivity.this,"请先结束直播或完成必需更新，再开始录制",Toast.LENGTH_LONG).show();return true;} Intent camera=new Intent(MainActivity.this,CloneCaptureActivity.class); if(System.currentTimeMillis()-cloneCaptureConfigured<60_000)camera.putExtra("script",cloneCaptureScript); cloneCaptureScript=""; cloneCaptureConfigured=0; startActivityForResult(camera,LIVE_VIDEO); return true;} if(types.contains("application/x-workbench-album")){startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(video?"video/*":"audio/*"),FILE_REQUEST);return true;} if(video||image){NativeDialogs.builder(MainActivity.this).setTitle(video?"选择视频素材":"选择照片素材").setChoices(new String[]{video?"录制视频":"拍照","从手机选择"},(dialog,choice)->{if(choice==0)captureMedia(video);else try{startActivityForResult(intent,FILE_REQUEST);}catch(Exception ignored){finishFileChoice(null);}}).setNegativeButton("取消",(dialog,choice)->finishFileChoice(null)).setOnCancelListener(dialog->finishFileChoice(null)).create().show();}else startActivityForResult(intent,FILE_REQUEST);}catch(Exception ignored){finishFileChoice(null);}return true;}});
        // Insets are sent only to pages from the bundled host or the configured origin.
        web.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView view,String url){if(url.startsWith("https://appassets.androidplatform.net/")||(!origin.isEmpty()&&url.startsWith(origin+"/"))){root.requestApplyInsets();sendWindowInsets();}}
            // Every page start bumps the navigation counter and drops audio playback and voice
            // files. The offline flag follows the host being loaded, and it decides which
            // authority allowed() accepts. Any other host is stopped.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){String url=request.getUrl().toString(); return !allowed(url);} @Override public void onPageStarted(WebView view,String url,Bitmap icon){navigation++;stopPcm();if(liveVoiceFiles!=null)liveVoiceFiles.clear();if(url.startsWith("https://appassets.androidplatform.net/"))offline=true;else if(!origin.isEmpty()&&url.startsWith(origin+"/"))offline=false;else view.stopLoading();}
            // Preview ids are exactly 64 lowercase hex characters after the 9-character
            // "/preview/" prefix. A preview is served only for the current key once the engine
            // reports it completed. Other asset paths map like this: "/m/" becomes "m/index.html",
            // "/static/a.css" becomes "m/static/a.css", and anything else loses its leading slash.
            // The result must stay under "m/" with no ".." or backslash. A staged update asset,
            // looked up without the "m/" prefix, wins over the packaged "web/" copy. Any exception
            // becomes a 403.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){String url=request.getUrl().toString();try{if(url.startsWith("https://appassets.androidplatform.net/")){String path=request.getUrl().getPath();if(path.startsWith("/preview/")&&path.substring(9).matches("[a-f0-9]{64}")){String id=path.substring(9);JSONObject status=new JSONObject(MobilePostEngine.status(id));return id.equals(currentKey)&&"completed".equals(status.optString("state"))?new WebResourceResponse("video/mp4",null,new FileInputStream(status.getString("path"))):denied();}if(path.startsWith("/api/")||path.startsWith("/user/api/")||path.startsWith("/admin/api/"))return media(request);String resource=path.equals("/m/")?"m/index.html":path.startsWith("/static/")?"m"+path:path.substring(1); if(resource.contains("..")||resource.contains("\\")||!resource.startsWith("m/"))return denied(); String mime=path.endsWith(".js")?"application/javascript":path.endsWith(".css")?"text/css":path.endsWith(".svg")?"image/svg+xml":path.endsWith(".html")||path.equals("/m/")?"text/html":path.endsWith(".png")?"image/png":path.endsWith(".webp")?"image/webp":"application/octet-stream";InputStream staged=appUpdates==null?null:appUpdates.asset(resource.substring(2)); return new WebResourceResponse(mime,"UTF-8",staged==null?getAssets().open("web/"+resource):staged);}return denied();}catch(Exception ignored){return denied();}}
            // Only main-frame failures raise the dialog, and not when the update manager has
            // already handled the failed page.
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame()&&appUpdates!=null&&appUpdates.failedPage())return;if(request.isForMainFrame())runOnUiThread(()->new AlertDialog.Builder(MainActivity.this).setTitle("服务暂时无法连接").setMessage("请检查网络后重试；持续无法连接时请联系管理员。已保存的视频不会重新提交生成。").setPositiveButton("重试",(dialog,choice)->web.reload()).setNegativeButton("取消",null).show());}});
        launcher(); }
    /**
     * 403 with an empty body.
     */
    private static WebResourceResponse denied(){return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",null,new ByteArrayInputStream(new byte[0]));}
    // Only https URLs without userinfo whose exact authority matches the expected origin are allowed.
    private boolean allowed(String value){try{URI uri=URI.create(value);String expected=offline?"https://appassets.androidplatform.net":origin;return !expected.isEmpty()&&"https".equals(uri.getScheme())&&uri.getRawUserInfo()==null&&expected.equals(uri.getScheme()+"://"+uri.getRawAuthority());}catch(Exception ignored){return false;}}
    /**
     * offline is set before loading so allowed() checks the bundled host for this navigation.
     */
    private void launcher(){offline=true;navigation++;web.loadUrl("https://appassets.androidplatform.net/m/");}
    // Camera and microphone go only to the bundled pages or the configured origin while in the foreground.
    private boolean captureAllowed(PermissionRequest request){String requestOrigin=request.getOrigin().toString().replaceAll("/+$","");String[] resources=request.getResources();if(!foreground||!("https://appassets.androidplatform.net".equals(requestOrigin)||!origin.isEmpty()&&origin.startsWith("https://")&&origin.equals(requestOrigin))||resources.length==0)return false;for(String resource:resources)if(!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)&&!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))return false;return true;}
    /**
     * The field is cleared before the callback runs so a new chooser opened from it is not
     * cancelled. The "recording" protection is always released here. Null tells the page the
     * choice was cancelled.
     */
    private void finishFileChoice(Uri[] uris){ValueCallback<Uri[]> callback=fileChooser;fileChooser=null;AppUpdateManager updates=appUpdates;if(updates!=null)updates.protect("recording",false);if(callback!=null)callback.onReceiveValue(uris);}
    /**
     * When permission is missing, the chooser is answered with null and the permission center is
     * opened.
     */
    private void captureMedia(boolean video){if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED||video&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){finishFileChoice(null);Toast.makeText(this,video?"请先开启相机和麦克风权限":"请先开启相机权限",Toast.LENGTH_LONG).show();AppUpdateManager updates=appUpdates;if(updates!=null)updates.permissions.center();return;}
        // Captures older than 24 hours (86,400,000 ms) are removed before a new one is created.
        try{File dir=new File(getCacheDir(),"camera-captures");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException();File[] stale=dir.listFiles();if(stale!=null)for(File file:stale)if(file.lastModified()<System.currentTimeMillis()-86_400_000L)file.delete();
            // 32 hex characters from a random UUID. createNewFile fails on a name collision
            // instead of reusing a file.
            cameraCaptureFile=new File(dir,UUID.randomUUID().toString().replace("-","")+(video?".mp4":".jpg"));if(!cameraCaptureFile.createNewFile())throw new IOException();cameraCapture=Uri.parse("content://"+getPackageName()+".capture/"+cameraCaptureFile.getName());
            // The URI grants and the ClipData let the external camera app write to the capture
            // URI.
            Intent intent=new Intent(video?"android.media.action.VIDEO_CAPTURE":"android.media.action.IMAGE_CAPTURE");intent.putExtra("output",cameraCapture);intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);intent.setClipData(ClipData.newRawUri("录制素材",cameraCapture));startActivityForResult(intent,RECORD_CAPTURE);}
        catch(Exception exception){File file=cameraCaptureFile;if(file!=null)file.delete();cameraCapture=null;cameraCaptureFile=null;finishFileChoice(null);Toast.makeText(this,"未能打开系统相机，请从手机选择已有素材",Toast.LENGTH_LONG).show();}}
}
