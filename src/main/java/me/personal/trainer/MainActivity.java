/*
 * Hosts a training web app in a full-screen WebView and gives the page a JavaScript bridge for
 * saving its state, starting rest and interval timer services, exporting, importing and sharing
 * files, and tinting the system bars. The page loads only from bundled assets. Every
 * native-to-page call goes through evaluateJavascript with a guarded window callback, so a handler
 * the page lacks is skipped. Document picker results return through onActivityResult, keyed by
 * request code. Services reach whichever instance is alive through the static current reference.
 */
package me.personal.trainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.AtomicFile;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity {
	private static final int EXPORT = 41;
	private static final int IMPORT = 42;
	private static final int NOTIFY = 43;
	private static final int FEEDBACK = 44;
	/**
	 * Caps both the bytes readLimited will buffer and the character length saveState accepts: 10 *
	 * 1024 * 1024 = 10485760.
	 */
	private static final int MAX_STATE = 10 * 1024 * 1024;
	private static final int MAX_FEEDBACK = 2 * 1024 * 1024;
	/**
	 * Weak so a finished activity can still be collected; timerDone reads it from any thread and
	 * does nothing when it is empty.
	 */
	static WeakReference<MainActivity> current = new WeakReference<>(null);
	/**
	 * Serializes loadState and saveState, which the bridge can call from a WebView background
	 * thread while onActivityResult also calls loadState.
	 */
	private final Object fileLock = new Object();
	private WebView web;
	private AppUpdater updater;
	private SignalAudio previewAudio;
	private AtomicFile stateFile;
	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		current = new WeakReference<>(this);
		// AtomicFile keeps the previous copy until finishWrite succeeds, which is why loadState
		// also checks the .bak path before reporting no state.
		stateFile = new AtomicFile(new File(getFilesDir(), "training-state.json"));
		getWindow().setStatusBarColor(Color.rgb(17,16,18));
		getWindow().setNavigationBarColor(Color.rgb(17,16,18));
		FrameLayout root=new FrameLayout(this); root.setBackgroundColor(Color.rgb(17,16,18));
		// From API 30 the window draws behind the system bars, so the root pads itself by the
		// insets instead.
		if (Build.VERSION.SDK_INT >= 30) {
			getWindow().setDecorFitsSystemWindows(false);
			final int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
			root.setOnApplyWindowInsetsListener((v, i) -> {
				Insets bars = i.getInsets(mask), ime = i.getInsets(WindowInsets.Type.ime());
				// The bottom uses the larger of bar and keyboard height, so the page shrinks above
				// an open keyboard; for example bars.bottom 48 and ime.bottom 800 give 800.
				v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
				// Consuming the insets stops the WebView from applying the same padding a second
				// time.
				return WindowInsets.CONSUMED;
			});
		}
		web = new WebView(this); web.setBackgroundColor(Color.rgb(17,16,18));
		// DOM storage is off, so the page cannot keep data in localStorage and must persist
		// through saveState and loadState.
		WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setMediaPlaybackRequiresUserGesture(true); WebView.setWebContentsDebuggingEnabled(false);
		web.addJavascriptInterface(new Bridge(), "NativeTrainer");
		web.setWebChromeClient(new WebChromeClient());
		web.setWebViewClient(new WebViewClient(){
			// Only bundled assets under the app-assets host are served; every other request gets an empty response.
			@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
				// Any scheme other than https or any other host gets the empty blocked response.
				Uri u=request.getUrl(); if(!"https".equals(u.getScheme())||!"appassets.androidplatform.net".equals(u.getHost())) return blocked();
				// Only paths under /assets/ without ".." pass, which keeps lookups inside the
				// bundled asset folder.
				String p=u.getPath(); if(p==null||!p.startsWith("/assets/")||p.contains("..")) return blocked();
				// substring(8) strips "/assets/", so "/assets/app.js" opens "app.js" as
				// application/javascript; an unknown extension falls back to text/html.
				String n=p.substring(8), mime=n.endsWith(".js")?"application/javascript":n.endsWith(".css")?"text/css":n.endsWith(".json")?"application/json":n.endsWith(".png")?"image/png":n.endsWith(".svg")?"image/svg+xml":"text/html";
				// Images are served without a charset; a missing asset makes open throw, and the
				// request is then blocked.
				try{ return new WebResourceResponse(mime, mime.startsWith("image/") ? null : "UTF-8", getAssets().open(n)); } catch(Exception e){ return blocked(); }
			}
			// Returning true cancels every navigation, so the page never leaves index.html.
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ return true; }
		});
		root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
		updater = new AppUpdater(this);
		// On API 33 and later, back gestures go to the page's handleBack through this callback;
		// older versions reach it through onBackPressed.
		if(Build.VERSION.SDK_INT>=33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, ()->web.evaluateJavascript("window.handleBack&&window.handleBack()",null));
		web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
	}
	private WebResourceResponse blocked(){ return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
	private File feedbackExportFile() { return new File(getCacheDir(), "feedback-export.txt"); }
	@Override public void onBackPressed(){ web.evaluateJavascript("window.handleBack&&window.handleBack()",null); }
	/**
	 * Refreshes current before anything else so timer results reach this instance, then clears
	 * notification 102 and tells the page it has resumed.
	 */
	@Override public void onResume(){ super.onResume(); current=new WeakReference<>(this); getSystemService(NotificationManager.class).cancel(102); if(web!=null){ web.onResume(); web.evaluateJavascript("window.onNativeResume&&window.onNativeResume()",null);} if(updater!=null) updater.onResume(); }
	/**
	 * The page is notified before web.onPause, while its scripts still run.
	 */
	@Override public void onPause(){ if(web!=null){ web.evaluateJavascript("window.onNativePause&&window.onNativePause()",null); web.onPause(); } super.onPause(); }
	/**
	 * current is cleared only if it still points here, so a newer instance created in the meantime
	 * keeps its reference.
	 */
	@Override public void onDestroy(){ if(current.get()==this) current.clear(); if(updater!=null) updater.close(); if(previewAudio!=null) previewAudio.cancel(); if(web!=null){ web.removeJavascriptInterface("NativeTrainer"); web.destroy(); } super.onDestroy(); }
	/**
	 * JSONObject.quote turns the text into a quoted, escaped string literal; the call is posted to
	 * the UI thread because bridge methods arrive on other threads.
	 */
	private void message(String text){ runOnUiThread(()->{ if(web!=null) web.evaluateJavascript("window.onNativeMessage&&window.onNativeMessage("+JSONObject.quote(text)+")",null); }); }
	/**
	 * Static so services can call it without an instance; play is spliced in as the literal true
	 * or false.
	 */
	static void timerDone(String token,boolean play){ MainActivity a=current.get(); if(a!=null) a.runOnUiThread(()->{ if(a.web!=null) a.web.evaluateJavascript("window.onNativeTimerDone&&window.onNativeTimerDone("+JSONObject.quote(token)+","+play+")",null); }); }
	/**
	 * Reads in 8 KiB chunks and throws before the buffer would pass MAX_STATE; an empty stream
	 * yields an empty array.
	 */
	private byte[] readLimited(InputStream input) throws Exception{ ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] chunk=new byte[8192]; int n; while((n=input.read(chunk))!=-1){ if(out.size()+n>MAX_STATE) throw new Exception("size"); out.write(chunk,0,n); } return out.toByteArray(); }
	/**
	 * Below API 33 no runtime permission exists. The asked flag is stored before the request, so
	 * askNotificationsIfNeeded prompts at most once, while requestNotifications always prompts
	 * until it is granted.
	 */
	private void askNotifications(boolean onlyIfNotAsked){ runOnUiThread(()->{ if(Build.VERSION.SDK_INT<33||checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)return; SharedPreferences p=getSharedPreferences("ui",MODE_PRIVATE); if(onlyIfNotAsked&&p.getBoolean("notificationAsked",false))return; p.edit().putBoolean("notificationAsked",true).apply(); requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},NOTIFY); }); }
	@Override protected void onActivityResult(int request,int result,Intent data){
		super.onActivityResult(request,result,data);
		// A cancelled feedback save still removes the staged cache file.
		if(result!=RESULT_OK||data==null||data.getData()==null) {
			if(request==FEEDBACK) feedbackExportFile().delete();
			return;
		}
		Uri u=data.getData();
		try {
			if(request==EXPORT){
				// The backup is read from disk, not taken from the page; an empty or readError
				// result fails parsing or the schema 1 check and ends in the error dialog.
				String json=new Bridge().loadState(); if(new JSONObject(json).optInt("schema")!=1) throw new Exception("invalid state");
				writeDocument(u,json); message("Резервная копия сохранена");
			} else if(request==FEEDBACK) {
				String text;
				// Reads back the text that exportFeedback staged before opening the picker.
				try (InputStream input = new FileInputStream(feedbackExportFile())) { text = new String(readLimited(input), StandardCharsets.UTF_8); }
				writeDocument(u, text); message("Отзывы сохранены. Файл можно отправить сообщением");
			} else if(request==IMPORT){
				// The raw file text goes to the page's onNativeImport, which decides what to do
				// with it; nothing is written to stateFile here.
				String json; try(InputStream input=getContentResolver().openInputStream(u)){ if(input==null) throw new Exception("stream"); json=new String(readLimited(input), StandardCharsets.UTF_8); }
				web.evaluateJavascript("window.onNativeImport&&window.onNativeImport("+JSONObject.quote(json)+")",null);
			}
		} catch(Exception ignored) {
			new AlertDialog.Builder(this).setTitle(request==FEEDBACK ? "Не удалось сохранить отзывы" : "Не удалось обработать файл").setMessage(request==FEEDBACK ? "Проверьте выбранную папку и свободное место." : "Проверьте выбранный файл и доступное место. Журнал не заменён.").setPositiveButton("Понятно",null).show();
		} finally {
			if(request==FEEDBACK) feedbackExportFile().delete();
		}
	}
	/**
	 * Mode "wt" truncates an existing document, so a shorter write leaves no trailing old bytes.
	 */
	private void writeDocument(Uri uri,String data) throws Exception { try(OutputStream output=getContentResolver().openOutputStream(uri,"wt")){ if(output==null) throw new Exception("stream"); output.write(data.getBytes(StandardCharsets.UTF_8)); } }
	public final class Bridge {
		@JavascriptInterface public void checkForUpdates(){ runOnUiThread(()->{ if(updater!=null) updater.check(true); }); }
		/**
		 * Returns "" when neither the file nor its .bak exists, as on a first run, and
		 * {"readError":true} when reading fails, so the page can tell the two apart.
		 */
		@JavascriptInterface public String loadState(){ synchronized(fileLock){ if(!stateFile.getBaseFile().exists()&&!new File(stateFile.getBaseFile()+".bak").exists()) return ""; try(InputStream input=stateFile.openRead()){ return new String(readLimited(input), StandardCharsets.UTF_8); } catch(Exception ignored){ return "{\"readError\":true}"; } } }
		/**
		 * Length and schema are checked outside the lock; if a write fails, failWrite discards the
		 * partial output and the previous state stays readable.
		 */
		@JavascriptInterface public boolean saveState(String json){ if(json==null||json.length()>MAX_STATE)return false; try{if(new JSONObject(json).optInt("schema")!=1)return false;}catch(Exception ignored){return false;} synchronized(fileLock){ FileOutputStream output=null; try{ output=stateFile.startWrite(); output.write(json.getBytes(StandardCharsets.UTF_8)); stateFile.finishWrite(output);} catch(Exception ignored){ if(output!=null) stateFile.failWrite(output); return false; } } return true; }
		/**
		 * The delay must fall in (0, 30 minutes]; an end 90000 ms ahead is accepted. A NaN end
		 * casts to 0, which gives a negative delay and is rejected.
		 */
		@JavascriptInterface public boolean startRest(double endMillis,String token,boolean sound,boolean vibration){ long end=(long)endMillis, delay=end-System.currentTimeMillis(); if(delay<=0||delay>30*60000L||token==null||token.length()>100)return false; try{ Intent i=new Intent(MainActivity.this,RestService.class).putExtra("end",end).putExtra("token",token).putExtra("sound",sound).putExtra("vibration",vibration); startForegroundService(i);return true;}catch(Exception e){return false;} }
		/**
		 * Unlike startRest, a past end is allowed, while NaN or infinite values are rejected.
		 * RestService is stopped first. The extras are renamed: resume becomes "expired", type
		 * becomes "kind" and duckMusic becomes "duck".
		 */
		@JavascriptInterface public boolean startInterval(double endMillis,String token,boolean sound,boolean vibration,String mode,boolean repeat,boolean resume,String type,boolean duckMusic){ long end=(long)endMillis, delay=end-System.currentTimeMillis(); if(!Double.isFinite(endMillis)||delay>30*60000L||token==null||token.length()>100||!("manual".equals(mode)||"auto".equals(mode)))return false; try{ stopService(new Intent(MainActivity.this,RestService.class)); Intent i=new Intent(MainActivity.this,IntervalService.class).putExtra("end",end).putExtra("token",token).putExtra("sound",sound).putExtra("vibration",vibration).putExtra("mode",mode).putExtra("repeat",repeat).putExtra("expired",resume).putExtra("kind",type).putExtra("duck",duckMusic); startForegroundService(i);return true;}catch(Exception e){return false;} }
		/**
		 * The page polls intervalEvent and confirms each event by token; cancelRest stops both
		 * timer services.
		 */
		@JavascriptInterface public String intervalEvent(){ return IntervalService.event(MainActivity.this); } @JavascriptInterface public void acknowledgeIntervalEvent(String token){ if(token!=null)IntervalService.acknowledge(MainActivity.this,token); } @JavascriptInterface public void cancelRest(){ stopService(new Intent(MainActivity.this,RestService.class)); stopService(new Intent(MainActivity.this,IntervalService.class)); }
		/**
		 * Does nothing when both sound and vibration are off. The preview audio is created once
		 * and reused until onDestroy cancels it. Vibration is a 900 ms alarm-usage pulse. A
		 * message appears when music was requested but start returned false.
		 */
		@JavascriptInterface public void previewRestSignal(boolean sound,boolean vibration,boolean music){ runOnUiThread(()->{ if(!sound&&!vibration)return; if(previewAudio==null) previewAudio=new SignalAudio(MainActivity.this); boolean ok=previewAudio.start(sound,music,false); if(vibration) try{ Vibrator v=Build.VERSION.SDK_INT>=31?getSystemService(VibratorManager.class).getDefaultVibrator():getSystemService(Vibrator.class); if(v!=null&&v.hasVibrator()){ VibrationEffect effect=VibrationEffect.createOneShot(900,VibrationEffect.DEFAULT_AMPLITUDE); if(Build.VERSION.SDK_INT>=33) v.vibrate(effect,new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_ALARM).build()); else v.vibrate(effect,new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()); } }catch(RuntimeException ignored){} if(music&&!ok) message("Приглушение музыки сейчас недоступно"); }); }
		/**
		 * Only #RRGGBB is accepted and parsed before posting. When dark is true, the LIGHT status
		 * and navigation bar flags are set, and they are cleared otherwise. Bar colors change only
		 * below API 35.
		 */
		@JavascriptInterface public void setAppearance(String color,boolean dark){ if(color==null||!color.matches("#[0-9a-fA-F]{6}"))return; int value=Color.parseColor(color); runOnUiThread(()->{ if(isDestroyed()||web==null)return; web.setBackgroundColor(value); if(web.getParent() instanceof View) ((View)web.getParent()).setBackgroundColor(value); if(Build.VERSION.SDK_INT<35){getWindow().setStatusBarColor(value);getWindow().setNavigationBarColor(value);} if(Build.VERSION.SDK_INT>=30){ WindowInsetsController c=getWindow().getInsetsController(); if(c!=null) c.setSystemBarsAppearance(dark?WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS:0,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS); } else { View decor=getWindow().getDecorView(); int flags=decor.getSystemUiVisibility()&~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); decor.setSystemUiVisibility(flags|(dark?(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR):0)); } }); }
		@JavascriptInterface public void keepAwake(boolean enabled){ runOnUiThread(()->{ if(enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }); }
		@JavascriptInterface public boolean notificationsAllowed(){ return Build.VERSION.SDK_INT<33 || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED; }
		@JavascriptInterface public void requestNotifications(){ askNotifications(false); }
		@JavascriptInterface public void askNotificationsIfNeeded(){ askNotifications(true); }
		/**
		 * The picker's answer arrives in onActivityResult under EXPORT, which writes the saved
		 * state.
		 */
		@JavascriptInterface public void exportState(){ runOnUiThread(()->{ Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"svoy-trener-backup.json"); try{startActivityForResult(intent,EXPORT);}catch(Exception e){message("Не удалось открыть выбор файла");} }); }
		/**
		 * The text is staged in the cache because the destination arrives later in
		 * onActivityResult; any failure before the picker opens deletes the staged file.
		 */
		@JavascriptInterface public void exportFeedback(String text){ if(text==null||text.isEmpty()||text.length()>MAX_FEEDBACK){ message("Не удалось подготовить отзывы: проверьте размер текста"); return; } runOnUiThread(()->{ try{ try(OutputStream output=new FileOutputStream(feedbackExportFile())){ output.write(text.getBytes(StandardCharsets.UTF_8)); } String date=new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format(new Date()); Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"svoy-trener-feedback-"+date+".txt"); startActivityForResult(intent,FEEDBACK);}catch(Exception e){ feedbackExportFile().delete(); message("Не удалось открыть сохранение отзывов"); } }); }
		@JavascriptInterface public void shareFeedback(String text){ if(text==null||text.isEmpty()||text.length()>MAX_FEEDBACK){ message("Не удалось подготовить отзывы: проверьте размер текста"); return; } runOnUiThread(()->{ File cached=null; try{ File directory=new File(getCacheDir(),"feedback-share"); if(!directory.isDirectory()&&!directory.mkdirs()) throw new Exception("cache"); File[]old=directory.listFiles(); long expired=System.currentTimeMillis()-7L*24*60*60*1000; if(old!=null)for(File item:old)if(item.getName().matches("[a-f0-9]{32}\\.txt")&&item.lastModified()<expired)item.delete(); String token=UUID.randomUUID().toString().replace("-",""); cached=new File(directory,token+".txt"); try(OutputStream output=new FileOutputStream(cached)){ output.write(text.getBytes(StandardCharsets.UTF_8)); } String date=new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format(new Date()); Uri uri=new Uri.Builder().scheme("content").authority(getPackageName()+".feedback").appendPath("feedback").appendPath(token).appendPath("svoy-trener-feedback-"+date+".txt").build(); Intent intent=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM,uri).putExtra(Intent.EXTRA_SUBJECT,"Свой тренер — обратная связь").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newUri(getContentResolver(),"Отзывы о приложении",uri)); startActivity(Intent.createChooser(intent,"Отправить отзывы")); }catch(Exception ignored){ if(cached!=null)cached.delete(); message("Не удалось открыть меню отправки отзывов"); } }); }
		/**
		 * Any type is offered so that backups of any extension can be picked.
		 */
		@JavascriptInterface public void importState(){ runOnUiThread(()->{ Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); try{startActivityForResult(intent,IMPORT);}catch(Exception e){message("Не удалось открыть выбор файла");} }); }
		/**
		 * finish is posted to the UI thread because bridge calls arrive off it.
		 */
		@JavascriptInterface public void exitApp(){ runOnUiThread(()->finish()); }
	}
}
