package android.adboxlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

public class AdIntro extends Activity {
	
	private static final int animTime = 1000;

	private ImageView img; 
	
	public static void showIntro(Activity parent, final String Pid, final int Alid, final AdBoxOptions Options, final int Times) {
		
		final Intent lanch = new Intent(parent,AdIntro.class);
		lanch.putExtra("pid", Pid);
        lanch.putExtra("alid", Alid);
        lanch.putExtra("times", Times);
        
        if (Options != null)
        {
        	lanch.putExtra("Options.sal",Options.sal);
        	lanch.putExtra("Options.test",Options.test);
        	lanch.putExtra("Options.longi",Options.longi);
        	lanch.putExtra("Options.lat",Options.lat);
        	lanch.putExtra("Options.unick",Options.unick);
        	lanch.putExtra("Options.ugender",Options.ugender);
        	lanch.putExtra("Options.udob",Options.udob);
        	lanch.putExtra("Options.uage",Options.uage);
        	lanch.putExtra("Options.uzip",Options.uzip);
        	lanch.putExtra("Options.uemail",Options.uemail);
        	lanch.putExtra("Options.uphone",Options.uphone);
        }
        else
        {
        	lanch.putExtra("Options.sal","");
        	lanch.putExtra("Options.test",false);
        	lanch.putExtra("Options.longi","");
        	lanch.putExtra("Options.lat","");
        	lanch.putExtra("Options.unick","");
        	lanch.putExtra("Options.ugender","");
        	lanch.putExtra("Options.udob","");
        	lanch.putExtra("Options.uage","");
        	lanch.putExtra("Options.uzip","");
        	lanch.putExtra("Options.uemail","");
        	lanch.putExtra("Options.uphone","");
        }
        
        parent.startActivityForResult(lanch,0);
        
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		img = new ImageView(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);


	    setContentView(img);
	    
	    Bundle extra = getIntent().getExtras();
	    if(extra==null){
	    	finish();
	    	return;
	    }
	    
	    String pid = extra.getString("pid");
	    int alid = extra.getInt("alid");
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
