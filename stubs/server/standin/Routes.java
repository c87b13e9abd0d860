// Part of the stand-in server for the app's backend (not the real backend): one group of endpoints.
package standin;

/**
 * A group of endpoints served by the stand-in server (the app-server domain; the IM API may be another).
 */
interface Routes {

    /**
     * Answers the request, or returns null when no endpoint of this group has its method and path.
     */
    Reply handle(Request request) throws ApiError;
}
