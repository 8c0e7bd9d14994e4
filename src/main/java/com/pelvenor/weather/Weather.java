package com.pelvenor.weather;

/**
 * Latest weather values, kept as the raw strings from the response. Every field starts empty.
 */
public class Weather {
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
	public String TempC = "";
	public String TempF = "";
	public String WindspeedMiles = "";
	public String WindspeedKmph = "";
	/**
	 * Filled only when WindspeedKmph parses as a float, then rounded to a whole number.
	 */
	public String WindspeedMs = "";
	public String WinddirDegree = "";
	public String Winddir16Point = "";
	public String Humidity = "";
	public String Pressure = "";

	public Weather() {
	}
}
