package android.adboxlibrary;

/**
 * Targeting options handed to the ad server with each request. Empty strings mean "not given".
 */
public class AdBoxOptions {

	public String sal = "";
	/**
	 * test is the only option that is not text; every other field uses the empty string to mean
	 * "not given".
	 */
	public boolean test = false;
	public String longi = "";
	public String lat = "";
	public String unick = "";
	public String ugender = "";
	public String udob = "";
	public String uage = "";
	public String uzip = "";
	public String uemail = "";
	public String uphone = "";

}
