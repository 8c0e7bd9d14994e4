/*
 * Fetches current weather conditions for stored coordinates off the UI thread and publishes them
 * through shared global state. doInBackground checks connectivity, builds the query, downloads the
 * XML body over HTTP and hands the parsed document to getTemp. getTemp reads the current_condition
 * fields with getTagValue, copies them into Globals.gWeather and returns the Celsius value, which
 * becomes Globals.TEMPERATURE. Failures go to ErrorHandler instead of propagating, and
 * onPostExecute only logs completion.
 */
package com.pelvenor.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvenor.ErrorHandler;
import com.pelvenor.Globals;
import com.pelvenor.Utils;
import com.pelvenor.helpers.XMLfunctions;
import com.pelvenor.log.EventLogSeverity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestWeatherAsyncTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private double mLatitude;
	private double mLongitude;

	/**
	 * The coordinates are kept until doInBackground formats them into the query string.
	 */
	public RequestWeatherAsyncTask(Context pContext, double lat, double lng) {
		mContext = pContext;
		mLatitude = lat;
		mLongitude = lng;
	}

	protected String doInBackground(String... uri) {
		String responseString = "";
		try {
			// Without a network this logs a warning event and returns an empty string, so no
			// request is sent and the globals keep their previous values.
			if (!Utils.isNetworkAvailable(mContext)) {
				Utils.addEvent("Cannot fetch weather data, no network connection available at RequestWeatherTask()",
						mContext, EventLogSeverity.EVENT_LOG_SEVERITY_WARNING);
				return "";
			}
			Log.d("PelveNor", "Refreshing weather....");
			// String.format follows the default locale, so a decimal comma is replaced with a dot;
			// for example, 59.91387 under a comma locale formats as "59,9139" and is sent as
			// "59.9139".
			String lat = String.format("%.4f", mLatitude).replace(",", ".");
			String lon = String.format("%.4f", mLongitude).replace(",", ".");
			String url = "http://api.worldweatheronline.com/free/v1/weather.ashx?q=" + lat + "," + lon
					+ "&format=xml&key=YOUR_API_KEY";
			// A new client is created on each run, and the finally block shuts its connection
			// manager down on every path.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse response = httpclient.execute(new HttpGet(url));
				StatusLine statusLine = response.getStatusLine();
				// Only status 200 is parsed. Other codes close the entity stream and throw an
				// IOException carrying the reason phrase, which the catch below passes to
				// ErrorHandler.
				if (statusLine.getStatusCode() == 200) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					/**
					 * <data> <current_condition> <cloudcover>100</cloudcover>
					 * <humidity>10</humidity> <precipMM>0.1</precipMM>
					 * <pressure>1012</pressure>
					 * <temp_C>11</temp_C>
					 * <temp_F>51</temp_F>
					 * <visibility>10</visibility>
					 * <weatherCode>122</weatherCode>
					 * <weatherDesc>Overcast </weatherDesc>
					 * <winddir16Point>S</winddir16Point>
					 * <winddirDegree>180</winddirDegree>
					 * <windspeedKmph>11</windspeedKmph>
					 * <windspeedMiles>7</windspeedMiles>
					 * </current_condition>
					 * </data>
					 */
					Document doc = XMLfunctions.XMLfromString(responseString);
					String temp = getTemp(doc);
					// getTemp also fills Globals.gWeather as a side effect, so both globals are
					// updated together here.
					Globals.TEMPERATURE = temp;
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				ErrorHandler.getInstance().handle(e);
			} catch (IOException e) {
				ErrorHandler.getInstance().handle(e);
			} catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}

		// Returns the raw XML body once it has been read, even if parsing later failed, and an
		// empty string if the check or request failed before that.
		return responseString;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			Log.d("PelveNor", "Weather data completed....");
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}

	/**
	 * Each current_condition element overwrites the locals, so the last one wins. If there is
	 * none, the method returns "does not work" and also stores it in TempC, with empty strings
	 * elsewhere.
	 */
	public static String getTemp(Document doc) {
		String temperatyr = "does not work";
		String temp_F = "";
		try {
			String windspeedMiles = "";
			String windspeedKmph = "";
			String winddirDegree = "";
			String winddir16Point = "";
			String humidity = "";
			String pressure = "";
			doc.getDocumentElement().normalize();
			System.out.println("Root element :" + doc.getDocumentElement().getNodeName());
			NodeList nList = doc.getElementsByTagName("current_condition");
			System.out.println("-----------------------");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					temperatyr = getTagValue("temp_C", eElement);
					temp_F = getTagValue("temp_F", eElement);
					windspeedMiles = getTagValue("windspeedMiles", eElement);
					windspeedKmph = getTagValue("windspeedKmph", eElement);
					winddirDegree = getTagValue("winddirDegree", eElement);
					winddir16Point = getTagValue("winddir16Point", eElement);
					humidity = getTagValue("humidity", eElement);
					pressure = getTagValue("pressure", eElement);
					try {
						float windspeedKmphF = Float.parseFloat(windspeedKmph);
						// Multiplying by 1/3.6 converts km/h to m/s. For example, 11 km/h gives
						// 3.06, which formats as "3". If parsing fails, WindspeedMs keeps its old
						// value.
						Globals.gWeather.WindspeedMs = String.format("%.0f", (0.277777777777778 * windspeedKmphF));
					} catch (Exception ex) {
						ErrorHandler.getInstance().handle(ex);
					}
				}
			}
			// The fields are written only after the loop, so an exception thrown earlier leaves
			// all of them unchanged.
			Globals.gWeather.TempC = temperatyr;
			Globals.gWeather.TempF = temp_F;
			Globals.gWeather.WindspeedMiles = windspeedMiles;
			Globals.gWeather.WindspeedKmph = windspeedKmph;
			Globals.gWeather.WinddirDegree = winddirDegree;
			Globals.gWeather.Winddir16Point = winddir16Point;
			Globals.gWeather.Humidity = humidity;
			Globals.gWeather.Pressure = pressure;
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
		return temperatyr;
	}

	/**
	 * Returns the text of the first child of the first matching tag. A missing tag or an empty
	 * element dereferences null, and the catch turns that into a logged error and an empty string.
	 */
	private static String getTagValue(String sTag, Element eElement) {
		String val = "";
		try {
			Node nValue = eElement.getElementsByTagName(sTag).item(0).getChildNodes().item(0);
			val = nValue.getNodeValue();
		} catch (Exception e) {
			Log.e("PelveNor", "Exception", e);
		}
		return val;
	}
}
