/*
 * Holds every backend endpoint as a string constant, built by concatenation from one base address.
 * Three endpoints (registration, driver location update and login) sit under the entaxi2 script;
 * all the others sit under entaxi3.
 */
package co.com.privavo.entaxi.network;

/**
 * Declared final and holding only static constants, so it cannot be subclassed and is used through
 * its fields.
 */
public final class ServerData {

    // The backend's address, read once: the system property entaxi.server, else the production host over HTTPS.
    public static final String SERVER = System.getProperty("entaxi.server", "https://entaxi-server.example");
    /**
     * Every value is fixed when the class initializes, so changing the system property afterwards
     * changes none of them. For a base S, LOGIN resolves to S followed by
     * "/entaxi2/index.php/login/session".
     */
    public static final String SERVER_DOS = SERVER + "/entaxi2/index.php";
    public static final String SERVER_TRES = SERVER + "/entaxi3/index.php";

    public static final String REGISTER = SERVER_DOS + "/pasajero/registro";
    public static final String UPDATEDRIVERLOCATION = SERVER_DOS + "/taxista/actualizar_ubicacion";
    public static final String LOGIN = SERVER_DOS + "/login/session";
    public static final String CHECK_CODE = SERVER_TRES + "/verificar_codigo/verificar";
    public static final String RECOVER_PASSWORD = SERVER_TRES + "/recuperar_contrasena/contrasena";

    /**
     * Each path below is the entaxi3 script followed by a controller segment and a method segment;
     * for example, FIND_SERVICE ends in "/taxista2/preguntar_servicio".
     */
    public static final String REQUEST_SERVICE = SERVER_TRES + "/pruebaServicio/registro";
    public static final String FIND_SERVICE = SERVER_TRES + "/taxista2/preguntar_servicio";
    public static final String ACCEPT_SERVICE = SERVER_TRES + "/taxista_aceptarServicio2/aceptar";
    public static final String CANCEL_SERVICE_DRIVER = SERVER_TRES + "/taxista_cancelarServicio/cancelar_servicio";
    public static final String CANCEL_SERVICE_PASSENGER = SERVER_TRES + "/pasajeroCancelarServicio/cancelar_servicio";
    public static final String DECLINE_SERVICE = SERVER_TRES + "/taxista_rechazarServicio/rechazar";
    public static final String SUCCESSFUL_SERVICE = SERVER_TRES + "/taxista_yaLlegue/yaLlegue";

    public static final String SET_DISPONIBILITY = SERVER_TRES + "/taxista_cambiarDisponibilidad/cambiarDisponibilidad";
    public static final String SET_TIMER = SERVER_TRES + "/taxista_tiempoEstimado/tiempoEstimado";

    public static final String QUALIFY_PASSENGER = SERVER_TRES + "/calificarPasajero/calificar";
    public static final String QUALIFY_DRIVER = SERVER_TRES + "/calificarTaxista/calificar";

    public static final String GET_PASSENGER_HISTORY = SERVER_TRES + "/pasajero_historial/historial";
    public static final String GET_DRIVER_HISTORY = SERVER_TRES + "/taxista_historial/historial";

    public static final String GET_PASSENGER_DATA = SERVER_TRES + "/pasajero_datos/get_pasajero";
    public static final String GET_DRIVER_DATA = SERVER_TRES + "/taxista_informacion/get_taxista_id";
    public static final String SET_PASSENGER_DATA = SERVER_TRES + "/pasajero_update/editar";

    public static final String TAXI_POSITION = SERVER_TRES + "/taxista_agregarServicio/obtener_taxista";
    /**
     * Resolves to exactly the same string as GET_PASSENGER_DATA, so both constants name one
     * endpoint.
     */
    public static final String GETPASSENGER = SERVER_TRES + "/pasajero_datos/get_pasajero";
}
