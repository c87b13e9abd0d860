package internet.request;

import java.util.Map;

/**
 * Extra parameters of a GET query that returns a list: the most results wanted ("limit").
 * The query hands its parameter map to fillParameters.
 */
public class QBRequestGetBuilder {

    private Integer limit;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Writes the parameters that were set; an unset limit is left out.
     */
    public void fillParameters(Map parameters) {
        if (limit != null) {
            parameters.put("limit", limit);
        }
    }
}
