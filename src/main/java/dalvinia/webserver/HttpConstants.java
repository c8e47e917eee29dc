package dalvinia.webserver;

/**
 * The HTTP status codes, each with its reason text, that the web server answers with.
 */
public interface HttpConstants {
	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_FOUND = "302 Found";
	public static final String HTTP_BAD_REQUEST = "400 Bad Request";
	public static final String HTTP_FORBIDDEN = "403 Forbidden";
	public static final String HTTP_NOT_FOUND = "404 Not Found";
	public static final String HTTP_BAD_METHOD = "405 Method Not Allowed";
}
