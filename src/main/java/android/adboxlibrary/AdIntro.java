/*
 * Shows an intro ad full screen in its own activity and returns result code 0 to the launching
 * activity. showIntro packs the placement ids, display time and targeting options into intent
 * extras. onCreate unpacks them into an AdBoxLibrary, which loads the intro banner into a single
 * ImageView. A background thread then closes the activity after a fixed delay. There is no close
 * button or touch handling, so only the timer ends the screen.
 */
package android.adboxlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

public class AdIntro extends Activity {
	
	/**
	 * Milliseconds of padding; the closing timer waits twice this on top of the display time.
	 */
	private static final int animTime = 1000;

	private ImageView img; 
	
	/**
	 * A null Options is replaced by empty strings and test false, matching the keys onCreate
	 * reads.
	 */
	public static void showIntro(Activity parent, final String Pid, final int Alid, final AdBoxOptions Options, final int Times) {
		
		final Intent launch = new Intent(parent,AdIntro.class);
		launch.putExtra("pid", Pid);
        launch.putExtra("alid", Alid);
        launch.putExtra("times", Times);
        
        if (Options != null)
        {
        	launch.putExtra("Options.sal",Options.sal);
        	launch.putExtra("Options.test",Options.test);
        	launch.putExtra("Options.longi",Options.longi);
        	launch.putExtra("Options.lat",Options.lat);
        	launch.putExtra("Options.unick",Options.unick);
        	launch.putExtra("Options.ugender",Options.ugender);
        	launch.putExtra("Options.udob",Options.udob);
        	launch.putExtra("Options.uage",Options.uage);
        	launch.putExtra("Options.uzip",Options.uzip);
        	launch.putExtra("Options.uemail",Options.uemail);
        	launch.putExtra("Options.uphone",Options.uphone);
        }
        else
        {
        	launch.putExtra("Options.sal","");
        	launch.putExtra("Options.test",false);
        	launch.putExtra("Options.longi","");
        	launch.putExtra("Options.lat","");
        	launch.putExtra("Options.unick","");
        	launch.putExtra("Options.ugender","");
        	launch.putExtra("Options.udob","");
        	launch.putExtra("Options.uage","");
        	launch.putExtra("Options.uzip","");
        	launch.putExtra("Options.uemail","");
        	launch.putExtra("Options.uphone","");
        }
        
        parent.startActivityForResult(launch,0);
        
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		img = new ImageView(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);


	    setContentView(img);
	    
	    // Without extras the activity finishes immediately and no result is set.
	    Bundle extra = getIntent().getExtras();
	    if(extra==null){
	    	finish();
	    	return;
	    }
	    
	    String pid = extra.getString("pid");
	    int alid = extra.getInt("alid");
		// Unlike the interstitial, no minimum is applied, so a zero or negative value reaches the
		// banner as is.
		final int times = extra.getInt("times");
		
		AdBoxLibrary ab = new AdBoxLibrary(this);
		ab.setAlid(alid);
		ab.setPid(pid);
	    ab.setSal(extra.getString("Options.sal"));
    	ab.setTest(extra.getBoolean("Options.test"));
    	ab.setLongi(extra.getString("Options.longi"));
    	ab.setLat(extra.getString("Options.lat"));
    	ab.setUnick(extra.getString("Options.unick"));
    	ab.setUgender(extra.getString("Options.ugender"));
    	ab.setUdob(extra.getString("Options.udob"));
    	ab.setUage(extra.getString("Options.uage"));
    	ab.setUzip(extra.getString("Options.uzip"));
    	ab.setUemail(extra.getString("Options.uemail"));
    	ab.setUphone(extra.getString("Options.uphone"));
    	
		ab.showIntroBanner2(img, times);
		
	    new Thread() {
			public void run() {
				try {
					// Example: times 3000 sleeps 3000 + 2000 = 5000 ms. An interrupt cuts the wait
					// short, but the activity still closes.
					sleep(times + animTime*2);
				} catch (InterruptedException e) {
				}
				setResult(0);
				finish();
				return;
			}

		}.start();
	}

}
