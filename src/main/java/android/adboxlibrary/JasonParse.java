/*
 * Requests one ad from a remote server and turns its JSON reply into three strings. The caller
 * fills the package-visible device, user and placement fields and ctx, then calls parse. parse
 * posts all of these as one JSON object, reads the reply, and picks out the image, the click value
 * and a third value that depends on the ad type. The reply's text and type are also left in the
 * text and receiveBannerType fields. A network or JSON failure yields three empty strings.
 */
package android.adboxlibrary;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

class JasonParse {

	private static final String _serveur_test = "https://ads.example/app_iphone/";
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int _time_out_test = 10000;
    
    
    private HttpPost _serveur;
    private JSONObject _message_JSON;
    StringEntity  _message ;        
    private BasicHttpParams _params;
    private DefaultHttpClient _client_http;	
    String sal="";
    String pid="";
    String did="";
    String tdid="";
    String dur="";
    String imp="";
    String clicks="";
    String network="";
    String carrier="";
    String osversion="";
    String ua="";
    String lang="";
    String time="";
    String longi="";
    String lat="";
    String imei="";
    String napp="";
    String freespace="";
    String unick="";
    String ugender="";
    String udob="";
    String uage="";
    String uzip="";
    String uemail="";
    String uphone="";
    String test = "";
    String adpos = "";
    String screenSize = "";
    String text = "";
    Context ctx;
    int alid = -1;
    /**
     * Type string of the last reply, or "--" when the request failed or the reply had no type.
     */
    String receiveBannerType;

    public String[] parse(int inputalid){
    	
    	alid = inputalid;
        int _id_erreur = 0;
        // Slots are 0 error message, 1 error code, 2 type, 3 banner, 4 clic, 5 lbanner, 6 text, 7
        // raw reply and 8 expire. Every slot starts as "--", which is what a missing key or a
        // failed request leaves behind.
        Object[] sortie= new Object[9]; 
        for (int i=0;i<sortie.length;i++){
        	sortie[i]="--";
        }
        // ctx must be set before parse; a null ctx throws inside this try and is handled like a
        // network failure.
        try{	
        	// the ad server: setting "server" of the library's preferences, this address by default
        	_serveur = new HttpPost(ctx.getSharedPreferences("adboxlibrary", Context.MODE_PRIVATE).getString("server", _serveur_test)) ;
        	_message_JSON = new JSONObject() ;
        	_message_JSON.put("sal",sal);
        	_message_JSON.put("alid",inputalid);
        	_message_JSON.put("pid",pid);
        	_message_JSON.put("did",did);
        	_message_JSON.put("tdid",tdid);
        	_message_JSON.put("dur",dur);
        	_message_JSON.put("imp",imp);
        	_message_JSON.put("clicks",clicks);
        	_message_JSON.put("network",network);
        	_message_JSON.put("carrier",carrier);
        	_message_JSON.put("osversion",osversion);
        	_message_JSON.put("ua",ua);
        	_message_JSON.put("lang",lang);
        	_message_JSON.put("time",time);
        	// Longitude goes out under the key "long", not "longi".
        	_message_JSON.put("long",longi);
        	_message_JSON.put("lat",lat);
        	_message_JSON.put("imei",imei);
        	_message_JSON.put("napp",napp);
        	_message_JSON.put("freespace",freespace);
        	_message_JSON.put("unick",unick);
        	_message_JSON.put("ugender",ugender);
        	_message_JSON.put("udob",udob);
        	_message_JSON.put("uage",uage);
        	_message_JSON.put("uzip",uzip);
        	_message_JSON.put("uemail",uemail);
        	_message_JSON.put("uphone",uphone);
        	_message_JSON.put("test",test);
        	_message_JSON.put("adpos",adpos);
        	_message_JSON.put("screenSize",screenSize);
            _message =new StringEntity (_message_JSON.toString());
            _serveur.setEntity(_message);
            _params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(_params,_time_out_test);
            HttpConnectionParams.setSoTimeout(_params,_time_out_test);
            _client_http = new DefaultHttpClient(_params);
            if (_client_http==null) throw new Exception("Client http  Null !!!.");
            // Blocks the calling thread for up to the timeouts. The status code is not checked, so
            // any body is parsed, and a non-JSON body throws below.
            HttpResponse _response_serveur = _client_http.execute(_serveur) ;                
            HttpEntity _response_JSON = _response_serveur.getEntity();
            if (_response_JSON==null) throw new Exception("Response JSON Null !!!.");
            InputStream _reader = _response_JSON.getContent();
            String _response_JSON_s=convertStreamToString(_reader);
            _client_http.getConnectionManager().shutdown();
            sortie[7]=_response_JSON_s;
            _message_JSON =new JSONObject(_response_JSON_s);
            // Each key is read on its own, so a reply missing one still fills the others; numbers
            // and booleans are turned into text later by toString.
            try{
            	sortie[2]=_message_JSON.get("type");
            }catch(JSONException e) {   
            }
            try{
        		sortie[3]=_message_JSON.get("banner");
            }catch(JSONException e) {   
        	}
            try{
            	sortie[4]=_message_JSON.get("clic");
            }catch(JSONException e) {   
            }
            try{
            	sortie[5]=_message_JSON.get("lbanner");
            }catch(JSONException e) {   
            }
            try{
            	sortie[6]=_message_JSON.get("text");
            }catch(JSONException e) {   
            }
            try{
            	sortie[8]=_message_JSON.get("expire");
            }catch(JSONException e) {   
            }


        }catch(Exception e){
        	// Any failure leaves the type slot at "--", so parse falls through to the empty
        	// result.
        	sortie[0]=e.getMessage();
        	sortie[1]=_id_erreur;
        }

       
    	// Updated on every call, so after a failed call it holds "--".
    	text = removeslash(sortie[6].toString());

        receiveBannerType = sortie[2].toString();
        // The first two elements are always banner then clic. The third is "--" for banner,
        // lbanner for exbanner and 23banner, text for retbanner, and expire for inter and intro.
        // Example: {"type":"inter","banner":"a","clic":"b"} gives a, b, "--" because expire is
        // missing.
        if (receiveBannerType.equals("banner"))
        {
        	return new String[]{removeslash(sortie[3].toString()), removeslash(sortie[4].toString()),"--"};
        }
        else if (receiveBannerType.equals("exbanner"))
        {
        	return new String[]{removeslash(sortie[3].toString()), removeslash(sortie[4].toString()), removeslash(sortie[5].toString())};
        }
        else if (receiveBannerType.equals("23banner"))
        {
        	return new String[]{removeslash(sortie[3].toString()), removeslash(sortie[4].toString()), removeslash(sortie[5].toString())};
        }
        else if (receiveBannerType.equals("retbanner"))
        {
        	return new String[]{removeslash(sortie[3].toString()), removeslash(sortie[4].toString()), removeslash(sortie[6].toString())};
        }
	    else if (receiveBannerType.equals("inter"))
	    {
	    	return new String[]{removeslash(sortie[3].toString()), removeslash(sortie[4].toString()), removeslash(sortie[8].toString())};
	    }
	    else if (receiveBannerType.equals("intro"))
	    {
	    	return new String[]{removeslash(sortie[3].toString()), removeslash(sortie[4].toString()), removeslash(sortie[8].toString())};
	    }
        

        // Reached when the type is unknown or missing.
        return new String[]{"","",""};
        
    }

    /**
     * Reads the whole stream line by line in the platform default charset, ending every line with
     * \n, and closes the stream. On a read error it returns what was read so far.
     */
    String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
       return sb.toString();
    }

	/**
	 * Drops every backslash and keeps the other characters in order, e.g. a\b becomes ab.
	 */
	private String removeslash(String inp) {
		String out="";
		for (int i=0;i<inp.length();i++)
		{
			if (inp.charAt(i) != '\\')
			{
				out += inp.charAt(i);
			}
		}
		return out;
	}
    
}
