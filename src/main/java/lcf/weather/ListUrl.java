/*
 * Holds three URLs and one user URL, each null until set.
 */
package lcf.weather;

class ListUrl {
	public String mUrl1;
	public String mUrl2;
	public String mUrl3;
	public String mUserUrl1;
	
	public ListUrl() {
		mUrl1 = null;
		mUrl2 = null;
		mUrl3 = null;
		mUserUrl1 = null;
	}	
}
