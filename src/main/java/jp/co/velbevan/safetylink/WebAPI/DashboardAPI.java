/*
 * Fetches the dashboard for the signed-in user on a background task and reports the outcome
 * through a listener. GetDashbord starts an APITask, whose doInBackground builds a GET URL from
 * the server, user ID, password and family number held by Common and reduces the reply to one
 * integer code. onPostExecute sends code 0 with the parsed DashbordData to complete, routes codes
 * accepted by isHandleGlobal to handGlobalError, and passes the rest to fail.
 */
package jp.co.velbevan.safetylink.WebAPI;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.DashbordData;

import org.json.JSONObject;

public class DashboardAPI extends baseAPI{
	
	public interface DashbordListener
	{
		void complete(DashbordData data);
		void fail(int errCode);
	}
	
	static String API_PATH = "/apl_api/getDashboard/";
	
	public DashboardAPI(Context context)
	{
		super(context);
	}
	
	public void GetDashbord(DashbordListener listener)
	{
		new APITask(listener).execute();
	}
	
	private class APITask extends baseAPI.BaseTask<Integer, Integer, Integer>
	{
		private DashbordListener _Listener;
		private JSONObject _json = null;
		/**
		 * Written in doInBackground and read in onPostExecute; non-null only when the result is 0.
		 */
		private DashbordData _Data = null;

		public APITask(DashbordListener listener)
		{
			_Listener = listener;
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// Stays 999 for statuses outside 2xx, 4xx and exactly 500, for example a 302 or 503.
			int ntRetCode = 999;
			HttpURLConnection hcon = null;
			try {
				baseAPI.logAPI("Call api:"+API_PATH);
				URL url = null;
				url = new URL(Common.shaerdInstance().GetServer()+ API_PATH +"kojin_no/"+Common.shaerdInstance().GetUserID() + "/password/"+Common.shaerdInstance().GetPassword()+"/family_no/"+Common.shaerdInstance().GetFamilyNo().toString() + "/");
				hcon = (HttpURLConnection) url.openConnection();
				hcon.setRequestMethod("GET");
				hcon.setConnectTimeout(1000 * 5);
				hcon.setReadTimeout(1000 * 5);
				hcon.setInstanceFollowRedirects(true);
				hcon.connect();
				int retcode = hcon.getResponseCode();
				if(retcode >= 200 && retcode < 300)
				{
					StringBuffer sb = new StringBuffer();
					InputStreamReader isr = new InputStreamReader(hcon.getInputStream(), "UTF-8");
					BufferedReader br = new BufferedReader(isr);
					String line;
					while((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();
					
					try
					{
						_json = new JSONObject(sb.toString());
						int rcode = _json.getInt("rcode");
						baseAPI.logAPI("Response:"+_json.toString());
						// The server codes -100, -99 and -1 pass through unchanged, and any other
						// nonzero rcode becomes 100.
						if(rcode == -100 || rcode == -99 || rcode == -1)
						{
							ntRetCode = rcode;
						}
						else if(rcode != 0)
						{
							ntRetCode = 100;
						}
						else
						{
							// Preset to 700 so that a null from ParseJson is reported as a parse
							// failure.
							ntRetCode = 700;
							_Data = DashbordData.ParseJson(_json);
							if(_Data != null)
							{
								ntRetCode  = 0;
							}
							
						}
						
					}
					catch(Exception ue)
					{
						// Reached on unparsable JSON or a missing rcode.
						ntRetCode = 700;
					}
				}
				else if(retcode >= 400 && retcode < 500)
				{
					ntRetCode = 600;
				}
				else	 if(retcode == 500)
				{
					ntRetCode = -99;
				}
			} 
			catch (MalformedURLException e) {
				ntRetCode = 600;
			} catch (UnknownHostException e) {
				ntRetCode = 600;
			} catch (SocketTimeoutException e) {
				// Timeouts and refused connections share -99 with an HTTP 500 reply.
				ntRetCode = -99;
			} catch (ConnectException e) {
				ntRetCode = -99;
			} catch (Exception e) {
				Log.d("LoginAPI", String.valueOf(e.getMessage()));
				ntRetCode = 999;
			}
			finally
			{
				if(hcon != null)
				{
					hcon.disconnect();
				}
			}
			return ntRetCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);

			if(_Listener != null)
			{
				if(result == 0)
				{
					_Listener.complete(_Data);
				}
				else if(isHandleGlobal(result))
				{
					handGlobalError(result);
				}
				else
				{
					_Listener.fail(result);
				}
			}
		}
	}
}
