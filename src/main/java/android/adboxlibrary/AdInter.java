/*
 * Shows a full-screen interstitial ad in its own activity and returns result code 1 to the
 * launching activity. showInter packs the placement ids, display time, close-button image and
 * targeting options into intent extras. onCreate reads them back into an AdBoxLibrary, which loads
 * the large banner into an ImageView with a close button laid over it. The screen closes on a tap
 * of that button, on a press in the top-right corner, or when a background timer runs out,
 * whichever comes first.
 */
package android.adboxlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AdInter extends Activity {
	
	/**
	 * Milliseconds taken off the display time before it is passed to showLargeBanner.
	 */
	private static final int animTime = 2000;
	/**
	 * Floor for the display time, in milliseconds; a smaller requested time is raised to this.
	 */
	private static final int Time_Min = 5000;
	private ImageView img; 
	
	/**
	 * Times is the display time in milliseconds and CloseButton a drawable resource id. A null
	 * Options sends empty strings and test false, so onCreate finds every key.
	 */
	public static void showInter(Activity parent, final String Pid, final int Alid, final AdBoxOptions Options, final int Times, 
			final int CloseButton) {
		
		final Intent launch = new Intent(parent,AdInter.class);
		launch.putExtra("pid", Pid);
        launch.putExtra("alid", Alid);
        launch.putExtra("times", Times);
        launch.putExtra("close", CloseButton);
        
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
        
        parent.startActivityForResult(launch,1);
        
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		img = new ImageView(this);
		ImageView button = new ImageView(this);
		android.widget.RelativeLayout.LayoutParams p;
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setResult(1);
				finish();
			}
		});


		RelativeLayout re = new RelativeLayout(this);
		// The button is 40 by 48 raw pixels and is placed by fixed pixel margins, not by density
		// or screen width.
		p = new RelativeLayout.LayoutParams(40,48);
		p.setMargins(260, 10, 100, 100);
		
		re.addView(img);
		re.addView(button,p);
		re.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {
				// a press in the top-right corner closes the ad
				if (arg1.getAction() == MotionEvent.ACTION_DOWN)
				{
					// The hit box is in raw pixels. Returning false leaves the event unconsumed.
					if (arg1.getX() > 280 && arg1.getY() < 40)
					{
						setResult(1);
						finish();
					}
				}
				return false;
			}
        });
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);


	    setContentView(re);
	    
	    Bundle extra = getIntent().getExtras();
	    // If the activity was started without extras, it closes at once with no result set.
	    if(extra==null){
	    	finish();
	    	return;
	    }
	    
	    int imagebutton = extra.getInt("close");
	    button.setImageResource(imagebutton);
	    
	    String pid = extra.getString("pid");
	    int alid = extra.getInt("alid");
	    int times_tmp = extra.getInt("times");
	    // Example: Times 3000 becomes 5000, so showLargeBanner gets 3000 and the timer closes the
	    // screen after 5000.
	    if (times_tmp < Time_Min)
	    {
	    	times_tmp = Time_Min;
	    }
		final int times = times_tmp;
		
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
    	
		ab.showLargeBanner(img, times-animTime);

	    
	    // The interrupt is ignored, so setResult and finish still run after the wait.
	    new Thread() {
			public void run() {
				try {
					sleep(times);
				} catch (Exception e) {
				}
				setResult(1);
				finish();
				return;
			}
		}.start();
	}

}
