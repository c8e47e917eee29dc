/*
 * Service-management error; because it is an IOException, IOException handlers also catch it.
 */
package service_manager;

import java.io.IOException;

public class ServiceManagerException
    extends IOException {

    public ServiceManagerException(String message) {
        super(message);
    }

}
