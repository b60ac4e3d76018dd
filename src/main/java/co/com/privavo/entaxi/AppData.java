/*
 * Keeps the app's session and settings as strings in one private SharedPreferences file named by
 * DATA, using the key constants below as field names. saveData writes a whole map, setData and
 * setNoServices write single values, and the getters read values back with a default when the key
 * is absent. cleanData wipes the whole file. Every write uses commit, so it finishes before the
 * method returns.
 */
package co.com.privavo.entaxi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

public final class AppData {
    /**
     * Every method opens this same file name, so all reads and writes share one store.
     */
    public static final String DATA = "shared preferences";
    public static final String ID = "id";
    public static final String NAME = "nombre";
    public static final String LASTNAME = "apellido";
    public static final String EMAIL = "correo";
    public static final String CEL = "celular";
    public static final String PASSWORD = "contrasena";
    public static final String DRIVER_STATE = "estado";
    public static final String ID_PASSENGER = "idpasajero";
    public static final String ID_DRIVER = "idtaxista";
    public static final String ID_SERVICE = "idservicio";
    public static final String TIME = "tiempo";
    public static final String CODE = "codigo";
    public static final String BUTTON = "button";
    public static final String LATITUDE = "latitud";
    public static final String LONGITUDE = "longitud";
    public static final String LOCATION = "ubicacion";
    public static final String DRIVER = "taxista";
    public static final String PLACAS = "placa";
    public static final String TITLE = "tittle";
    public static final String SERVICE_INFO = "info servicio";
    public static final String DATE = "fecha";
    public static final String HORA = "hora";
    public static final String NO_SERVICES = "nrCarreras";
    public static final String QUALIFY = "calificacion";
    public static final String INFO = "info";
    public static final String SECTOR = "barrio";

    /**
     * Error toasts in DriverFinishActivity.onErrorMessage are shown only when this is true.
     */
    public static final boolean TOAST_VISIBILITY = false;

    /**
     * Each value is stored through toString, so a number 5 becomes "5". A null value throws at the
     * toString call. The method returns true whatever commit reports.
     */
    public static boolean saveData(Context context, Map data){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Iterator<String> keys = data.keySet().iterator();

        while(keys.hasNext()){
            String key = keys.next();
            editor.putString(key, data.get(key).toString());
        }

        // All entries from the map are applied in one commit, so readers see either none or all of
        // them.
        editor.commit();
        return true;
    }

    public static String getId(Context context){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        // Gives "-1" when no id is stored, for example after cleanData.
        return settings.getString(ID,"-1");
    }

    public static void setData(Context context,String key, String data){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key,data);
        editor.commit();
    }

    public static void setNoServices(Context context, String noServices){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(NO_SERVICES,noServices);
        editor.commit();
    }

    public static String getNoServices(Context context){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        // Gives null when the count was never set or the data was cleared.
        return settings.getString(NO_SERVICES,null);
    }


    public static Map getData(Context context){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        // Returns every stored entry under its saved key, with values as the strings written by
        // the setters.
        return settings.getAll();
    }

    /**
     * Only checks whether the key holds a string; any stored value, even an empty one, counts as
     * present.
     */
    public static boolean isLogin(Context context,String field){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        return settings.getString(field,null) != null;
    }

    public static String isTaxiDriver(Context context,String field){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        // Returns the raw stored string for the key, or null when it is absent.
        return settings.getString(field,null);
    }

    public static void cleanData(Context context){
        SharedPreferences settings = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);
        // Removes every key, including ID, so getId returns "-1" afterwards.
        settings.edit().clear().commit();
    }

    public static final boolean POPAYAN = false;


}
