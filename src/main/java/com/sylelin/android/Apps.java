/*
 * Fetches an ad description from the server, builds an APP_UI for each app element in it, and lays
 * them out in one floating absolute layout that getView returns. load runs in the background: it
 * saves a long enough reply to a private file, then reads that file back, so the last saved reply
 * serves when the fetch fails. It appends a fixed AdMob unit, parses the text and hands it to
 * loadAds on the UI thread. Roll-type units take turns in one slot, switched by a TimerHandler
 * that calls run; other units sit at their own coordinates. setActivity must come before load, and
 * by default closing a unit frees everything and loads again.
 */
package com.sylelin.android;

import android.app.Activity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class Apps implements Runnable{
	/**
	 * Android服务器地址
	 */
	static String host="http://api.adserver.example/adapi";
	
	private Activity act;
	private AbsoluteLayout layout_ad_float;
	/**
	 * Units placed at their own coordinates.
	 */
	private Vector<APP_UI> app_back;
	/**
	 * Units that take turns in layout_roll.
	 */
	private Vector<APP_UI> app_roll;
	private AbsoluteLayout layout_roll;
	private TimerHandler timer;
	/**
	 * Index of the roll unit that run shows next.
	 */
	private int index_Which;

	//设置当前的activity
	public void setActivity(Activity paramActivity){
		// Must precede load and free, which use this layout and both lists.
		this.act = paramActivity;
		this.layout_ad_float = new AbsoluteLayout(this.act);
		this.app_back = new Vector<APP_UI>();
		this.app_roll = new Vector<APP_UI>();
		return;
	}
	public String getParams()
	{
		return "";
	}

	//该方法用来释放资源的，就是把父窗体移除，然后把他的子窗体也数组也清空。
	public void free(){
		try{
			layout_ad_float.removeAllViews();
			for(int i=0;i<app_back.size();i++){
				app_back.elementAt(i).close();
			}
			for(int i=0;i<app_roll.size();i++){
				app_roll.elementAt(i).close();
			}
			app_back.removeAllElements();
			app_roll.removeAllElements();
			this.timer.stop();
			this.timer=null;
			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * 加载所有广告
	 */
	public void load(){
		index_Which = 0;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(668);
					StringBuffer sb = new StringBuffer();				
					sb.append(host+"/ad/api.jsp?");
					sb.append(Util.getApkmoreInfo(act));			
					String url = sb.toString();
					byte data[] = Util.getHttpData(url, false);					
					// Only replies longer than nine bytes overwrite the saved copy, so an empty or
					// tiny reply keeps the previous one.
					if (data != null && data.length > 9) {
						try {
							FileOutputStream fos = act.openFileOutput("backup.db", Activity.MODE_PRIVATE);
							fos.write(data);
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}					
					// The file is read whether or not the fetch succeeded; if no file was ever
					// saved, this throws and nothing loads.
					FileInputStream fis = act.openFileInput("backup.db");					
					String string = new String(Util.inputStreamToBytes(fis));
					fis.close();				
					app_back.removeAllElements();
					app_roll.removeAllElements();

					// A fallback AdMob unit with a close button is appended to the reply text
					// before parsing.
					StringBuffer fallback = new StringBuffer();
					fallback.append("<app name=\"google_admob\" x=\"0\" y=\"0\" width=\"-2\" height=\"-2\" type=\"pop\">\n");
					fallback.append("<param name=\"ADMOB_ID\" value=\"YOUR_FALLBACK_ADMOB_PUBLISHER_ID\"/>\n");
					fallback.append("<param name=\"CLOSE\" value=\"2\"/>\n");
					fallback.append("</app>\n");
					string +=fallback.toString();
					if(string!=null){
						Element el = Element.parse(string);					
						loadAds(el);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * 创建广告视图
	 * @param el
	 */
	private void loadAds(final Element el){
		try{
			// The rebuild runs on the UI thread; old views, lists, roll slot and timer are cleared
			// before parseUI refills the lists.
			this.act.runOnUiThread(new Runnable() {
				public void run() {
					try{					
						layout_ad_float.removeAllViews();
						app_back.removeAllElements();
						app_roll.removeAllElements();						
						if(layout_roll!=null) layout_roll.removeAllViews();
						if(timer!=null){
							timer.stop();
							timer = null;
						}
						//创建每一个平台的广告的时候都是返回一个当前的广告信息，底下在添加到父层中去就可以了。
						parseUI(el);
						for(int i=0;i<app_back.size();i++){
							APP_UI ad = app_back.elementAt(i);
							ad.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(ad.width,ad.height,ad.x,ad.y));
							ad.setCloseListener(closelistener);
							layout_ad_float.addView(ad.getView());
						}
						if(app_roll.size()>0){
							index_Which = 0;
							layout_roll = new AbsoluteLayout(act);
							// The slot takes the largest width and the largest height among roll
							// units, each compared on its own, and wraps content when these stay
							// 0. Units of 320x50 and 300x250 give a 320x250 slot.
							int x=0,y=0,width=0,height=0;
							for(int i=0;i<app_roll.size();i++){
								APP_UI ad = app_roll.elementAt(i);
								if(ad.width > width) width = ad.width;
								if(ad.height > height) height = ad.height;
							}
							if(width==0) width = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
							if(height==0) height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
							layout_roll.setLayoutParams(new AbsoluteLayout.LayoutParams(width,height,x,y));
							layout_ad_float.addView(layout_roll);
							// This is only the starting delay; run can reset it from each unit's
							// ALL_TIME.
							timer = new TimerHandler(Apps.this, Util.getInt("8000", 15000));
							timer.start();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	//解析每一个广告平台。
	private void parseUI(Element node){
		// Walks depth first. An app element becomes a unit and its children are not searched; any
		// other element is searched through its children. Units without a view are dropped, and
		// the type attribute picks the roll list or the placed list.
		if(node!=null){
			String tag = node.getTag();
			if(tag.equals(StringRes.STR_APP)){
				APP_UI ad = new APP_UI(act);
				ad.load(node);
				ad.setCloseListener(closelistener);
				if(ad.view!=null){
					//获得该广告的类型。
					String type = node.getAttr(StringRes.STR_TYPE);
					if (type.equals(StringRes.STR_ROLL)) {
						app_roll.addElement(ad);
					}else{
						app_back.addElement(ad);
					}
				}			
			}else{
				Element els[] = Element.getElements(node.getChildren());
				if (els != null){
					int size = els.length;
					for (int i = 0; i < size; i++){
						//递归再进
						parseUI(els[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Closing a unit reloads the whole set. setCloseListener replaces this listener, but only
	 * units built after that receive the new one.
	 */
	CloseListener closelistener = new CloseListener(){
		public void onClose() {
			free();
			load();
		}
	};

	//由定时器调用，轮换显示下一个滚动广告。
	@Override
	public void run() {
		// Shows app_roll at index_Which, then advances the index and wraps it to 0, so three units
		// show 0, 1, 2, 0. The suffix of ANIM picks the entry animation, lasting DURATION (default
		// 3000). Only when ANIM is set does ALL_TIME (default 15000) change the timer delay.
		this.act.runOnUiThread(new Runnable() {
			public void run() {
				try{
					layout_roll.removeAllViews();
					APP_UI ad = app_roll.elementAt(index_Which);
					ad.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(ad.width,ad.height,0,0));
					layout_roll.addView(ad.getView());
					layout_roll.clearAnimation();
					String anim = ad.values.get("ANIM");
					if(anim!=null){
						Animation anim2 = null;
						if(anim.endsWith("rotate")){
							anim2 = new RotateAnimation(0.0F , 360.0F);
							anim2.setInterpolator(new AccelerateDecelerateInterpolator());
						}else if(anim.endsWith("alpha")){
							anim2 = new AlphaAnimation(0.0F, 1.0F);
							anim2.setInterpolator(new AccelerateDecelerateInterpolator());
						}else if(anim.endsWith("scale")){
							anim2 = new ScaleAnimation(0.0F,1.0F , 0.0F,1.0F);
							anim2.setInterpolator(new AccelerateDecelerateInterpolator());
						}else if(anim.endsWith("translate")){
							// Slides the slot down from one unit height above its place.
							anim2 = new TranslateAnimation(0.0F, 0.0F, -ad.height , 0F);
							anim2.setInterpolator(new AccelerateDecelerateInterpolator());
						}
						if(anim2!=null){
							anim2.setDuration(Util.getInt(ad.values.get("DURATION"),3000));
							layout_roll.startAnimation(anim2);
						}
						timer.setDelay(Util.getInt(ad.values.get("ALL_TIME"), 15000));
					}
					//进入下一个页面，
					index_Which +=1;
					if(index_Which>=app_roll.size()){
						index_Which = 0;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		return;
	}

	//返回自身这个父窗体。
	public AbsoluteLayout getView()
	{
		return this.layout_ad_float;
	}

	public void setCloseListener(CloseListener paramCloseListener)
	{
		this.closelistener = paramCloseListener;
	}

}
