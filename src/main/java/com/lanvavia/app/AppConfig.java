/*
 * Holds the app's fixed constants: site and page addresses, the site's host names, the Intent
 * extra keys and source tag that notification taps carry into MainActivity, and the Spanish
 * user-facing privacy and content-rights texts. The private constructor keeps the class a holder
 * of constants only.
 */
package com.lanvavia.app;

public final class AppConfig {
    public static final String VERSION_NAME = "2.4.2";
    public static final String HOME_URL = "https://www.deals.example/";
    /**
     * Bare host names with no scheme or path. HOME_HOST is the www form and ROOT_HOST is the same
     * domain without it.
     */
    public static final String HOME_HOST = "www.deals.example";
    public static final String ROOT_HOST = "deals.example";
    public static final String PRODUCTS_URL = "https://www.deals.example/products/";
    public static final String COUPONS_URL = "https://www.deals.example/cupones/";
    public static final String TELEGRAM_URL = "https://t.me/example_channel";
    /**
     * The address ends in the query parameter, so search text is appended directly and must
     * already be URL-encoded.
     */
    public static final String SEARCH_API_URL = "https://www.deals.example/api/search-suggestions/?q=";
    public static final String PRIVACY_URL = "https://www.deals.example/legal/privacy/";
    public static final String AFFILIATE_URL = "https://s.click.aliexpress.com/e/YOUR_AFFILIATE_LINK";
    /**
     * Intent extra keys. NotificationHelper puts the offer address under EXTRA_URL and
     * SOURCE_NOTIFICATION under EXTRA_SOURCE, so whatever reads the Intent can see where it came
     * from.
     */
    public static final String EXTRA_URL = "target_url";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_SUGGESTED_ALERT = "suggested_alert";
    public static final String SOURCE_NOTIFICATION = "notification";

    /**
     * Shown to the user as written. Its claims about on-device storage match what AppPreferences
     * and LocalAnalytics keep, so any change to stored data should be reflected here.
     */
    public static final String PRIVACY_NOTICE =
            "Esta información se aplica a la aplicación Android LanvaVia " +
            "(com.lanvavia.app) y complementa la política publicada en deals.example.\n\n" +
            "Datos locales: las palabras clave, categorías, preferencias, productos ya " +
            "comprobados, cola e historial de avisos se guardan únicamente en este " +
            "dispositivo. La analítica local es opcional y no se envía a servidores. " +
            "Puedes borrar estos datos desde Ajustes o desinstalando la app.\n\n" +
            "Datos web: al navegar por LanvaVia, el servidor puede recibir la dirección " +
            "IP, agente de usuario, cookies propias, páginas visitadas, búsquedas, clics " +
            "y datos que facilites voluntariamente. Se usan para prestar y proteger el " +
            "servicio, responder solicitudes y cumplir obligaciones legales. La app no " +
            "accede a ubicación, contactos, cámara, micrófono, SMS ni archivos generales.\n\n" +
            "Tiendas externas: al abrir una oferta se aplica la política de la tienda. " +
            "LanvaVia no procesa el pago ni los datos de compra. Algunos enlaces son " +
            "afiliados.\n\n" +
            "Puedes solicitar acceso, rectificación, supresión, limitación, portabilidad " +
            "u oposición escribiendo a privacy@deals.example, y reclamar ante la AEPD. " +
            "Consulta la política web para información sobre responsable, conservación, " +
            "destinatarios y transferencias.";

    public static final String CONTENT_RIGHTS_TITLE = "Imágenes y enlaces";

    /**
     * Paragraph breaks are the embedded double newlines.
     */
    public static final String CONTENT_RIGHTS_NOTICE =
            "Las imágenes de productos proceden de las tiendas y sus vendedores y pertenecen a " +
            "sus respectivos titulares.\n\n" +
            "Algunos enlaces son afiliados. Si compras desde ellos, LanvaVia puede recibir una " +
            "comisión sin aumentar el precio para ti.\n\n" +
            "La compra, el pago, el envío, las devoluciones y las garantías se gestionan " +
            "directamente con la tienda o el vendedor.";

    private AppConfig() {
    }
}
