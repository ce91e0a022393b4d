/*
 * Downloads a file named by a server-side path into the app's private storage and reports the
 * stored file name through a listener. Download starts an APITask, whose doInBackground POSTs the
 * user's UUID, ID, family number and password together with the path as a form. It then either
 * saves a non-JSON body as a file or reports a JSON body as code 700. onPostExecute routes the
 * resulting code to complete, handGlobalError or fail, as in the dashboard call.
 */
package jp.co.velbevan.safetylink.WebAPI;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import jp.co.velbevan.safetylink.common.Common;

import org.json.JSONObject;

public class DownLoadFileAPI extends baseAPI {
	
	public interface DownloadListener
	{
		void complete(String path);
		void fail(int errCode);
	}
	
	static String API_PATH = "/apl/filedsps.php";
	
	public DownLoadFileAPI(Context context)
	{
		super(context);
	}
	
	
	public void Download(String path, DownloadListener listener)
	{
		new APITask(listener).execute(path);
	}
	
	private class APITask extends baseAPI.BaseTask<String, Integer, Integer>
	{
		private DownloadListener _Listener;
		private JSONObject _json = null;
		private String _path = null;

		public APITask(DownloadListener listener)
		{
			_Listener = listener;
		}

		@Override
		protected Integer doInBackground(String... params) {

			int ntRetCode = 999;
			HttpURLConnection hcon = null;
			
			// Default local file name is the last segment of the requested path
			String[] temp = params[0].split("/");
			// For example, "docs/2/report.pdf" gives "report.pdf".
			_path = temp[temp.length - 1];
			try {
				baseAPI.logAPI("Call api:"+API_PATH);
				URL url = null;
				url = new URL(Common.shaerdInstance().GetServer() + API_PATH);
				hcon = (HttpURLConnection) url.openConnection();
				hcon.setRequestMethod("POST");
				hcon.setConnectTimeout(1000 * 5);
				hcon.setReadTimeout(1000 * 30);
				hcon.setInstanceFollowRedirects(true);
				hcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				
				
				HashMap<String, String> sendParams = new HashMap<String, String>();
				
				sendParams.put("userid",  Common.shaerdInstance().GetUUID());
				sendParams.put("kojinno",  Common.shaerdInstance().GetUserID());
				sendParams.put("familyno", Common.shaerdInstance().GetFamilyNo().toString());
				sendParams.put("userpass",  Common.shaerdInstance().GetPassword());
				sendParams.put("filepath", params[0]);
				
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(hcon.getOutputStream()));
				// ConvertRequestParams, from baseAPI, turns the map into the form body, which is
				// written before the response code is read.
				writer.write(ConvertRequestParams(sendParams));
				writer.close();
				
				hcon.connect();
				int retcode = hcon.getResponseCode();
				if(retcode >= 200 && retcode < 300)
				{
					String type = hcon.getContentType();
					// A JSON body is not parsed or saved and is reported as 700.
					if(type.equals("application/json"))
					{
						ntRetCode = 700;
					}
					else
					{
						// Prefer the file name given by the server, if any
						String disp = String.valueOf(hcon.getHeaderFields().get("Content-Disposition"));
						String rstr = "filename=\"";
						// The header list prints as, for example, [attachment; filename="a.pdf"].
						// The substring starts after filename=" and drops the last two characters,
						// the quote and the bracket, leaving a.pdf. With no header the text is
						// "null", so indexOf returns -1 and the default name stays.
						int check = disp.indexOf(rstr);
						if(check > 0)
						{
							disp = disp.substring( check + rstr.length(), disp.length() -2);
							_path = disp;
						}
						int length;
						byte[] buff = new byte[1024];
						// MODE_PRIVATE creates or overwrites the file of this name in the app's
						// files directory. Both streams are closed even if copying fails, and such
						// a failure falls to the generic catch as 999.
						try (BufferedInputStream in =new BufferedInputStream(hcon.getInputStream());
						     BufferedOutputStream bufferedOutputStream =
						        new BufferedOutputStream(ctx.openFileOutput(_path, Context.MODE_PRIVATE))) {
							while (true) {
							    if ((length = in.read(buff, 0, buff.length)) == -1) break;
							    bufferedOutputStream.write(buff, 0, length);
							}
						}
						// Set only after the whole body has been copied.
						ntRetCode = 0;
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
					// complete receives the bare file name, relative to the app's files directory,
					// rather than a full path.
					_Listener.complete(_path);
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
