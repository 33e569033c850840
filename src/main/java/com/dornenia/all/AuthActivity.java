/*
 * Lets the user sign in to or out of five social networks from one screen, one button each.
 * onCreate takes each network client from its getInstanceOut factory, registers this activity as
 * its listener and labels each button login or logout from isAuthorized. A click on a signed-in
 * network logs out on a worker thread behind a progress dialog, and a Handler created on the main
 * thread dismisses the dialog and relabels that button or shows the error. A click on a signed-out
 * network opens its login dialog, and onLoginComplete relabels all buttons.
 */
package com.dornenia.all;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dornenia.all.facebook.Facebook;
import com.dornenia.all.moimir.MoiMir;
import com.dornenia.all.odnoklassniki.Odnoklass;
import com.dornenia.all.twitter.Twitter;
import com.dornenia.all.vkontakte.Vkontakte;

/**
 * Экран с кнопками логина/логаута всех соц сетей
 */
public class AuthActivity extends Activity implements View.OnClickListener, Vkontakte.VkontakteListener,
   	Odnoklass.OKListener, MoiMir.MMListener, 	Facebook.FacebookListener, Twitter.TwitterListener {
    /**
     * Network clients, set once in onCreate and used by both the click and the listener methods.
     */
    private Vkontakte vk = null;
    private Odnoklass ok = null;
    private MoiMir mm = null;
    private Facebook fb = null;
    private Twitter tw = null;
	private Button loginVK, loginOK, loginMM, loginFB, loginTW, backButton;
	/**
	 * Progress dialog shown while a logout runs; only the handler dismisses it.
	 */
	ProgressDialog pdialog;
    /**
     * Created in onClick on the main thread, so handleMessage runs there and may touch views.
     */
    Handler handler;
    /**
     * Exception text from the last logout, or null when it succeeded; onClick clears it first so
     * an earlier error is not shown again.
     */
    String resultMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth);
        
    	 AdView adView = (AdView) this.findViewById(R.id.adView);
  	   AdRequest adRequest = new AdRequest.Builder()
  	  		.build();
  	   adView.setAdListener(new GoogleAdListener(this,adView));

// Start loading the ad in the background.
  	   adView.loadAd(adRequest);

        // Each client gets this activity as its listener so it can call back into the methods
        // below.
        vk = Vkontakte.getInstanceOut(AuthActivity.this);
        vk.setListener(AuthActivity.this);
        
        ok = Odnoklass.getInstanceOut(AuthActivity.this);
        ok.setListener(AuthActivity.this);

        mm = MoiMir.getInstanceOut(AuthActivity.this);
        mm.setListener(AuthActivity.this);
        
        fb = Facebook.getInstanceOut(AuthActivity.this);
        fb.setListener(AuthActivity.this);
        
        tw = Twitter.getInstanceOut(AuthActivity.this);
        tw.setListener(AuthActivity.this);
        
        loginVK = (Button)findViewById(R.id.authVK);
        loginVK.setOnClickListener(this);
        
        loginOK = (Button)findViewById(R.id.authOK);
        loginOK.setOnClickListener(this);
        
        loginMM = (Button)findViewById(R.id.authMM);
        loginMM.setOnClickListener(this);

        loginFB = (Button)findViewById(R.id.authFB);
        loginFB.setOnClickListener(this);
        
        loginTW = (Button)findViewById(R.id.authTW);
        loginTW.setOnClickListener(this);
        
        backButton = (Button)findViewById(R.id.backlist);
        backButton.setOnClickListener(this);

        // начальное состояние зависит от текущего статуса авторизации
        configureViewForState(vk.isAuthorized(), loginVK);
        configureViewForState(ok.isAuthorized(), loginOK);
        configureViewForState(mm.isAuthorized(), loginMM);
        configureViewForState(fb.isAuthorized(), loginFB);
        configureViewForState(tw.isAuthorized(), loginTW);

     }

	
    // настройка визуального представления в зависимости от статуса авторизации
    private void configureViewForState(boolean authorized, Button loginButton) {
        // Shows logout while authorized and login otherwise, so a later click on the same button
        // takes the matching branch of onClick.
        loginButton.setText(authorized ? R.string.logout : R.string.login);
    }

    // реагирует на нажатия кнопок (аутентификация / выход)
    public void onClick(final View v) {
        // thread stays null unless a logout branch runs, so login and back clicks start nothing.
        Thread thread = null;
        resultMessage = null;
        // The five branches are alike: signed in means log out off the main thread, signed out
        // means show that network's login dialog.
        if (v.getId() == R.id.authVK) {
            if (vk.isAuthorized()) { 
            	pdialog = ProgressDialog.show(this,"", getString(R.string.making)); 
            	thread = new Thread() {
            		public void run() {
            			try{
            		 vk.logOut(); }
            		   catch (Exception e)  
            		   {
            			   // The failure is recorded rather than rethrown, and the message is
            			   // still sent, so the handler dismisses the dialog and shows the error.
            			   resultMessage = e.toString();
            			   Log.e("tag", resultMessage);
            		   }            			
            			
            		 // The message goes to handler, which onClick assigns before it starts this
            		 // thread. The handler then dismisses the dialog on the main thread.
            		 handler.sendEmptyMessage(0);
            		}
            	    };		    
            	} else vk.showLoginDialog();
        } else if (v.getId() == R.id.authOK) {
            if (ok.isAuthorized()) {
            	pdialog = ProgressDialog.show(this,"", getString(R.string.making)); 
            	thread = new Thread() {
            		public void run() {
            			try{
            		 ok.logOut(); }
            		   catch (Exception e)  
            		   {
            			   resultMessage = e.toString();
            			   Log.e("tag", resultMessage);
            		   }            			
            			
            		 handler.sendEmptyMessage(0);
            		}
            	    };
            } else ok.showLoginDialog();	
        } else if (v.getId() == R.id.authMM) {
            if (mm.isAuthorized()) {
            	pdialog = ProgressDialog.show(this,"", getString(R.string.making)); 
            	thread = new Thread() {
            		public void run() {
            			try{
            		 mm.logOut(); }
            		   catch (Exception e)  
            		   {
            			   resultMessage = e.toString();
            			   Log.e("tag", resultMessage);
            		   }            			
            			
            		 handler.sendEmptyMessage(0);
            		}
            	    };
            } else mm.showLoginDialog();
        } else if (v.getId() == R.id.authFB) {
            if (fb.isAuthorized()) {
            	pdialog = ProgressDialog.show(this,"", getString(R.string.making)); 
            	thread = new Thread() {
            		public void run() {
            			try{
            		 fb.logOut(); }
            		   catch (Exception e)  
            		   {
            			   resultMessage = e.toString();
            			   Log.e("tag", resultMessage);
            		   }            			
            			
            		 handler.sendEmptyMessage(0);
            		}
            	    };
            } else fb.showLoginDialog();
        } else if (v.getId() == R.id.authTW) {
            if (tw.isAuthorized()) {
            	pdialog = ProgressDialog.show(this,"", getString(R.string.making)); 
            	thread = new Thread() {
            		public void run() {
            			try{
            		 tw.logOut(); }
            		   catch (Exception e)  
            		   {
            			   resultMessage = e.toString();
            			   Log.e("tag", resultMessage);
            		   }            			
            			
            		 handler.sendEmptyMessage(0);
            		}
            	    };
            } else tw.showLoginDialog();
        } else if(v.getId() == R.id.backlist)
    		  finish();
  
            // Captures v to know which button to relabel once the logout finishes.
            handler = new Handler() {
            	 @Override
            	 public void handleMessage(Message msg) {
            	  
            	  pdialog.dismiss();
            	  // On success only the clicked network's label is refreshed from its current
            	  // isAuthorized value.
            	  if (resultMessage==null) {
            		   if (v.getId()==R.id.authVK)
            		   configureViewForState(vk.isAuthorized(), loginVK);
            		   else
            			   if (v.getId()==R.id.authOK)	   
               		   configureViewForState(ok.isAuthorized(), loginOK);
            			   else
            				   if (v.getId()==R.id.authMM)	   
               		   configureViewForState(mm.isAuthorized(), loginMM);
            				   else
            					   if (v.getId()==R.id.authFB)	   
                       		   configureViewForState(fb.isAuthorized(), loginFB);
            					   else
            						   if (v.getId()==R.id.authTW)	   
                           		   configureViewForState(tw.isAuthorized(), loginTW);
            	  } else {
            	 // you can show error on UI
            	  	Toast.makeText(AuthActivity.this, resultMessage, Toast.LENGTH_SHORT ).show();
            	  }
            	 
            	 }
            	};  
            // Started only once the handler exists, as the thread may finish at once.
            if (thread != null) thread.start();
            }
    /**
     * Post results are not acted on in this screen.
     */
    public void onPostComplete(String result) {
    }

    public void onPostError(String result) {
        // you can show error on UI
    }

    /**
     * Relabels all five buttons, since result is not used to tell which network signed in.
     */
    public void onLoginComplete(String result) {
        configureViewForState(vk.isAuthorized(), loginVK);
        configureViewForState(ok.isAuthorized(), loginOK);
        configureViewForState(mm.isAuthorized(), loginMM);
        configureViewForState(fb.isAuthorized(), loginFB);
        configureViewForState(tw.isAuthorized(), loginTW);
    }

    /**
     * A failed login leaves the labels unchanged.
     */
    public void onLoginError(String result) {
        // you can show error on UI
    }

    /**
     * User info is not used on this screen.
     */
    public void didEndGettingUserInfo(String result) {
        // work with user info
    }



}
