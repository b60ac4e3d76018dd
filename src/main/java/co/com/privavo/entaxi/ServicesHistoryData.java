/*
 * Builds one service-history entry from a JSON object. Each field is read in its own try block, so
 * a missing key leaves only that field null and the rest still load. Plate and phone are read only
 * when isPassenger is false. The full-name and full-time getters join two fields with a space.
 */
package co.com.privavo.entaxi;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesHistoryData {

    private String name,lastname,placas,cel,address,rating,date,time;

    public ServicesHistoryData(JSONObject jsonObject,boolean isPassenger){


        try {
            name = jsonObject.getString("nombre");
        }catch (JSONException e){}

        try {
            lastname = jsonObject.getString("apellido");
        }catch (JSONException e){}

        try {
            rating = jsonObject.getString("calificacion");
            // Keeps at most three characters, so "4.666" becomes "4.6" and "5" stays "5".
            if(rating.length() > 3)
                rating = rating.substring(0,3);
        }catch (JSONException e){}


        try {
            address = jsonObject.getString("ubicacion");
        }catch (JSONException e){}


        try {
            date = jsonObject.getString("fecha");
        }catch (JSONException e){}

        try {
            time = jsonObject.getString("hora");
            // Drops the last three characters, so "14:35:20" becomes "14:35".
            time = time.substring(0, time.length()-3);
        }catch (JSONException e){}


        if(!isPassenger) {
            try {
                // Both reads share one try block, so a missing "placa" also leaves cel null.
                placas = jsonObject.getString("placa");
                cel = jsonObject.getString("celular");
            } catch (JSONException e) {
            }

        }

    }

    public String getName() {
        return name;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFullName(){
        // A null part is joined as the text "null", for example "null Perez".
        return name+" "+lastname;
    }

    public String getPlacas() {
        return placas;
    }

    public String getCel() {
        return cel;
    }

    public String getAddress() {
        return address;
    }

    public String getDate() { return date; }

    public String getTime() { return time; }

    public String getFullTime(){
        // Same joining rule as getFullName, for example "2015-03-01 14:35".
        return date+" "+time;
    }

    public String getRating() {
        return rating;
    }
}
