/*
 * Refreshes a stored server time from the Date header of an HTTP GET, with boot times loaded from
 * Config. init must run before runDailyPresentChecker, because the checker writes through the
 * stored Config. The request runs on a new thread, so the caller returns at once.
 */
package tw.ralvaza.aga;

import android.app.Activity;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tw.ralvaza.config.Config;
import tw.ralvaza.util.Util;

public class HttpHelper{
	private static final String TAG="HttpHelper";
	private static final String url="http://www.google.com";
	public volatile static String lastBootTimeLocal;
	public volatile static String lastBootTimeServer;
	private static Activity activity;
	private static Config config;
	private static long checkSpan;
	
	public static void init(final Activity activity,Config config){
		HttpHelper.activity=activity;
		HttpHelper.config=config;
		lastBootTimeLocal=HttpHelper.config.getLastBootTime(true);
		lastBootTimeServer=HttpHelper.config.getLastBootTime(false);
		// 24*60*60*1000 gives 86,400,000 ms, one day.
		HttpHelper.checkSpan=24*60*60*1000L;
	}
	
	public static void runDailyPresentChecker(){
		new Thread(new Runnable(){
			public void run(){
				HttpGet httpGet=new HttpGet(url);
				DefaultHttpClient defaultHttpClient=new DefaultHttpClient();
				try{
					String response=defaultHttpClient.execute(httpGet,new ResponseHandler<String>(){
							public String handleResponse(HttpResponse response) throws ClientProtocolException,IOException{
								// The "Failed" sentinel survives a non-200 status or a missing
								// Date header, and the caller checks for it.
								String result="Failed";
								switch(response.getStatusLine().getStatusCode()){
									case HttpStatus.SC_OK:
										Header[] headers=response.getAllHeaders();
										// This break leaves only the loop, so the first Date
										// header wins.
										for(Header header:headers) if(header.getName().equals("Date")){ result=header.getValue(); break; }
										break;
									case HttpStatus.SC_NOT_FOUND:
										break;
								}
								return result;}
						});
					// Only a real header value is stored, and a failed request keeps the old time.
					if(!response.equals("Failed")) config.setLastBootTime(false,response);
				}catch(ClientProtocolException e){ Util.dLog(TAG,e.getMessage());
				}catch(IOException e){ Util.dLog(TAG,e.getMessage());
				}finally{
					try{
						// Shutdown in finally releases connections even when execute threw.
						defaultHttpClient.getConnectionManager().shutdown();
					}catch(Exception e){ Util.dLog(TAG,e.getMessage()); }
				}
			}
		}).start();
	}
}
