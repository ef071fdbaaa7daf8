/*
 * Builds one ad unit from a parsed element. load reads position, size and name/value parameters
 * from an app node. By the node's name it then creates a web page, an ad-network view or a remote
 * image, and places it in its own absolute layout with an optional close button and a status text.
 * Tapped links on install-enabled pages and tapped images pass a link to a shared DownloadThread,
 * which saves the file to external storage, shows progress in the text view and opens the package
 * installer. A TimerHandler reloads web pages; finish and close stop it, and close also clears the
 * layout on the UI thread.
 */
package com.sylelin.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public class APP_UI {
	/**
	 * Container that getView returns; it receives the ad view, then the close-button layout, then
	 * the status text, so later children draw on top.
	 */
	public AbsoluteLayout current_View;
	private static int BUFFER_SIZE = 8192;
	/**
	 * Parameters from the node's children, keyed by their name attribute; a repeated name
	 * overwrites the earlier value.
	 */
	public Hashtable<String, String> values;
	private Activity activity;
	/**
	 * Position and size from the node; Apps uses them to lay out the container or its roll slot.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
	ImageView imgview;
	String name;
	String type;
	public View view;
	private WebView web;
	TextView txtview;
	TimerHandler timer;
	AdView adview_admob;
	ImageButton close_Btn;
	CloseListener closelistener;
	int pop_Click_Num;
	int admob_Request_Time;
	int pop_num;
	int pop_x;
	int pop_y;

	/**
	 * One DownloadThread serves every download this unit starts, so its isDownloading flag lets
	 * only one run at a time.
	 */
	public APP_UI(Activity paramActivity) {
		activity = paramActivity;
		current_View = new AbsoluteLayout(paramActivity);
		values = new Hashtable<String, String>();
		downloader = new DownloadThread();
	}

	/**
	 * Only an element tagged as an app fills name, type, position and parameters. Otherwise name
	 * stays null, the comparison below throws, the outer catch prints the trace, and view stays
	 * unset.
	 */
	public void load(Element node) {
		try {
			String tag = node.getTag();

			if (tag.equals(StringRes.STR_APP)) {
				name = node.getAttr(StringRes.STR_NAME);
				type = node.getAttr(StringRes.STR_TYPE);
				x = Util.getInt(node.getAttr(StringRes.STR_X));
				y = Util.getInt(node.getAttr(StringRes.STR_Y));
				width = Util.getInt(node.getAttr(StringRes.STR_WIDTH));
				height = Util.getInt(node.getAttr(StringRes.STR_HEIGHT));
				Element els[] = Element.getElements(node.getChildren());
				if (els != null) {
					int size = els.length;

					for (int i = 0; i < size; i++) {
						String key = els[i].getAttr(StringRes.STR_NAME);
						String value = els[i].getAttr(StringRes.STR_VALUE);
						this.values.put(key, value);
					}
				}
			}
			if (name.equals(StringRes.STR_WEB)) {
				web = new WebView(this.activity);
				web.getSettings().setJavaScriptEnabled(true);
				web.loadUrl(this.values.get("URL"));
				this.view = web;
				// With INSTALL equal to 1, every link the page tries to open goes to the
				// downloader instead, because shouldOverrideUrlLoading returns true.
				int install = Util.getInt(this.values.get("INSTALL"));
				if (install == 1) {
					WebViewClient wvc = new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView Wview,
								String url) {
							downloader.setUrl(url);
							new Thread(downloader).start();
							return true;
						}
					};
					web.setWebViewClient(wvc);
				}
				// The timer reloads the same URL at the TIME interval given in the parameters.
				timer = new TimerHandler(new Runnable() {
					public void run() {
						web.loadUrl(values.get("URL"));
					}
				}, Util.getInt(values.get("TIME")));
				timer.start();
				if (values.get("ROLL_TYPE") != null) {
					pop_x = Util.getInt(values.get("POS_X"));
					pop_y = Util.getInt(values.get("POS_Y"));
					pop_num = Util.getInt(values.get("POS_NUM"));
				}
			} else if (name.equals(StringRes.STR_GAD)) {
			} else if (name.equals(StringRes.STR_ADMOB)) {
				// An empty ADMOB_ID parameter is replaced by a built-in value before it is set as
				// the publisher id.
				String ADMOB_ID = values.get("ADMOB_ID");
				if (Util.isNull(ADMOB_ID)) {
					ADMOB_ID = "YOUR_ADMOB_PUBLISHER_ID";
				}
				AdManager.setPublisherId(ADMOB_ID);
				this.adview_admob = new AdView(this.activity);
				this.type = node.getAttr(StringRes.STR_TYPE);
				// TIME sets how often the ad view requests a new ad; ADL shows the view and close
				// button whenever one arrives.
				this.adview_admob.setRequestInterval(Util
						.getInt(this.values.get("TIME")));
				this.view = this.adview_admob;
				this.adview_admob.setAdListener(new APP_UI.ADL());
				if (this.values.get("ROLL_TYPE") != null) {
					pop_x = Util.getInt(this.values.get("POS_X"));
					pop_y = Util.getInt(this.values.get("POS_Y"));
					pop_num = Util.getInt(this.values.get("POS_NUM"));
				}
			} else if (name.equals(StringRes.STR_ADWHIRL)) {
			} else if (name.equals(StringRes.STR_AFMA)) {
			} else if (name.equals("mingscape")) {
				// The bitmap is fetched off the UI thread and set on it; if the load fails, the
				// null result is set as it is.
				imgview = new ImageView(this.activity);
				imgview.setScaleType(ImageView.ScaleType.FIT_XY);
				new Thread(new Runnable() {
					public void run() {
						final Bitmap bmp = loadImage(values.get("URL"));
						activity.runOnUiThread(new Runnable() {
							public void run() {
								imgview.setImageBitmap(bmp);
							}
						});
					}
				}).start();
				this.view = imgview;
				// A tap downloads the APK parameter, if present, through the shared downloader.
				imgview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String apk = values.get("APK");
						if (!Util.isNull(apk)) {
							downloader.setUrl(apk);
							new Thread(downloader).start();
						}
					}
				});
				if (this.values.get("ROLL_TYPE") != null) {
					pop_x = Util.getInt(this.values.get("POS_X"));
					pop_y = Util.getInt(this.values.get("POS_Y"));
					pop_num = Util.getInt(this.values.get("POS_NUM"));
				}
			}
			if (this.view != null) {
				// The close button's RIGHT_OF rule below names this id.
				this.view.setId(26248);
				this.current_View.addView(this.view);
				// Any CLOSE parameter adds a close button, whatever its value. If the asset image
				// cannot be loaded, the exception is swallowed and the unit has no button.
				if (this.values.containsKey("CLOSE")) {
					try {
						Bitmap bmp = BitmapFactory.decodeStream(this.activity
								.getAssets().open("ad_bar_btn.png"));
						View.OnClickListener vl = new View.OnClickListener() {
							// The listener is notified first, then the button and the ad view are
							// hidden; ADL can show them again.
							public void onClick(View v) {
								if (APP_UI.this.closelistener != null) {
									APP_UI.this.closelistener.onClose();
								}
								if (APP_UI.this.close_Btn != null)
									APP_UI.this.close_Btn
											.setVisibility(View.GONE);
								APP_UI.this.view
										.setVisibility(View.GONE);
							}
						};
						close_Btn = new ImageButton(this.activity);
						close_Btn.setImageBitmap(bmp);
						close_Btn.setBackgroundDrawable(null);
						close_Btn.setOnClickListener(vl);
						close_Btn.setPadding(0, 0, 0, 0);
						// The button sits in a wrap-content RelativeLayout at the container's
						// origin, pinned to its top.
						RelativeLayout local = new RelativeLayout(this.activity);
						local.setLayoutParams(new AbsoluteLayout.LayoutParams(
								AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
						RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						localLayoutParams.addRule(RelativeLayout.RIGHT_OF,
								this.view.getId());
						localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						local.addView(this.close_Btn, localLayoutParams);
						local.setPadding(0, 0, 0, 0);
						local.setBackgroundDrawable(null);
						this.current_View.addView(local);
					} catch (Exception localException) {
					}
				}
				// Translucent text at the origin where DownloadThread writes download status; it
				// is added last so it draws above the ad.
				this.txtview = new TextView(this.activity);
				this.txtview.setBackgroundColor(Color.argb(104, 0, 0, 0));
				this.txtview.setTextColor(Color.WHITE);
				this.txtview.setLayoutParams(new AbsoluteLayout.LayoutParams(
						AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
				this.current_View.addView(this.txtview);
			}
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
	}

	/**
	 * Caches each image under a file name that Util.convertString derives from the URL, so a
	 * repeat request reads the file without network access. Returns null if the fetch gives no
	 * data or any step throws.
	 */
	public Bitmap loadImage(String url) {
		Bitmap bmp = null;
		try {
			String path = "/sdcard/adcache/";
			File file = new File(path);
			file.mkdirs();
			path = path + Util.convertString(url);
			File cacheFile = new File(path);
			if (!cacheFile.exists()) {
				byte[] buf = Util.getHttpData(url, false);
				if (buf == null) {
					return null;
				}
				FileOutputStream out = new FileOutputStream(cacheFile);
				out.write(buf);
				out.close();
			}
			FileInputStream fis = new FileInputStream(path);
			FileDescriptor fd = fis.getFD();
			bmp = BitmapFactory.decodeFileDescriptor(fd);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Stops only the reload timer; the views stay in place.
	 */
	public void finish() {
		if (this.timer != null) {
			this.timer.stop();
		}
	}

	DownloadThread downloader;

	/**
	 * The timer is stopped first so no reload follows. The clearing is posted to the UI thread so
	 * this method can be called from any thread.
	 */
	public void close() {
		if (this.timer != null) {
			this.timer.stop();
		}
		if (this.view != null){
			this.activity.runOnUiThread(new Runnable(){
				public void run() {
					current_View.removeAllViews();
				}
			});
		}
		adview_admob = null;
	}

	/**
	 * Downloads a file into a hidden directory on external storage and opens it with the
	 * installer; length and total hold progress for the text view.
	 */
	class DownloadThread implements Runnable {
		String apk_path = "/sdcard/.application/";
		String url;
		int length = 0;
		int total = 0;
		/**
		 * Keeps runs of the shared instance from overlapping: a run started while another is
		 * active returns at once.
		 */
		volatile boolean isDownloading;

		public DownloadThread() {
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void run() {
			try {
				String url;
				// The flag check and the url copy share one lock, and the rest of the run uses the
				// copy, so a later setUrl cannot change the file being written.
				synchronized (this) {
					if (isDownloading == true) {
						return;
					}
					isDownloading = true;
					url = this.url;
				}
				File file = new File(apk_path);
				file.mkdirs();
				// An APK already saved for this URL is installed again without fetching it.
				if (new File(apk_path + Util.convertString(url) + ".apk").exists()) {
					install(apk_path+ Util.convertString(url) + ".apk");
				} else {
					// Data goes to a .temp file and is copied to the .apk name only after
					// downloadFile succeeds, so a failed download never leaves a file that the
					// check above would install. The temp file is deleted in both cases.
					String filename = Util.convertString(url) + ".temp";
					String path = this.apk_path + filename;
					Util.delFile(path);
					if (downloadFile(url, path)) {
						filename = Util.convertString(url) + ".apk";
						String apkPath = this.apk_path + filename;
						Util.writeFileData(apkPath, Util.readFileData(path));
						install(apkPath);
					}
					Util.delFile(path);
				}
				isDownloading = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Streams the URL into filePath in BUFFER_SIZE chunks; returns false if any step throws or
		 * the file cannot be created.
		 */
		public boolean downloadFile(String destUrl, String filePath) {
			byte buf[] = new byte[BUFFER_SIZE];
			HttpURLConnection httpUrl = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			try {
				HttpURLConnection.setFollowRedirects(true);
				URL url = new URL(destUrl);
				httpUrl = (HttpURLConnection) url.openConnection();
				httpUrl.connect();
				bis = new BufferedInputStream(
						httpUrl.getInputStream());
				File file = new File(filePath);
				if (!file.exists()) {
					if (!file.createNewFile()) {
						return false;
					}
				}
				fos = new FileOutputStream(filePath);
				int size = 0;
				length = 0;
				total = httpUrl.getContentLength();
				// With no known content length, the text only says the file is downloading.
				// Otherwise each chunk posts a percentage, computed in long so length times 100
				// cannot overflow: 409600 of 1638400 bytes shows 25%.
				if (total <= 0) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							txtview.setText("Downloading...");
						}
					});
				}
				while ((size = bis.read(buf)) != -1) {
					length += size;
					fos.write(buf, 0, size);
					if (total > 0 && txtview !=null) {						
						activity.runOnUiThread(new Runnable() {
							public void run() {
								txtview.setText("Downloaded:" + (length * 100L / total) + "%");
							}
						});												
					}
				}
				fos.close();
				bis.close();	
				// The status text is cleared once the stream ends.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						txtview.setText("");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// Closing again here covers the exception path; a second close of these streams
				// has no further effect.
				try {
					if (fos != null) fos.close();
					if (bis != null) bis.close();
				} catch (Exception e) {
				}
				if (httpUrl != null) {
					httpUrl.disconnect();
				}
			}
			return true;
		}
	}

	/**
	 * Opens the file with the package-archive MIME type, which shows the install screen. Returns
	 * false only if building or starting the intent throws.
	 */
	public boolean install(String apkPath) {
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(new File(apkPath)), type);
			this.activity.startActivity(intent);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public void setCloseListener(CloseListener closelistener) {
		this.closelistener = closelistener;
	}

	/**
	 * Returns the container, not the inner ad view.
	 */
	public View getView() {
		return this.current_View;
	}

	/**
	 * Each received or refreshed ad shows the view and close button again, which undoes an earlier
	 * close; failures change nothing.
	 */
	class ADL implements AdListener {
		public void onFailedToReceiveAd(AdView paramAdView) {
		}

		public void onFailedToReceiveRefreshedAd(AdView paramAdView) {
		}

		public void onReceiveAd(AdView paramAdView) {
			APP_UI.this.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (close_Btn != null)
						close_Btn.setVisibility(View.VISIBLE);
					APP_UI.this.view.setVisibility(View.VISIBLE);
				}
			});
		}

		public void onReceiveRefreshedAd(AdView paramAdView) {
			APP_UI.this.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (close_Btn != null)
						close_Btn.setVisibility(View.VISIBLE);
					APP_UI.this.view.setVisibility(View.VISIBLE);
				}
			});
		}
	}

}
