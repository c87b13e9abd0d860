package internet.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Changes to list fields of an update query: pushAll adds values to a field, pullAll removes
 * them. They are sent as repeated "push_all[field][]" / "pull_all[field][]" parameters, e.g.
 * pushAll("occupants_ids", "a", "b") gives push_all[occupants_ids][]=a&push_all[occupants_ids][]=b.
 */
public class QBRequestUpdateBuilder {

    private final Map<String, List<Object>> operations = new LinkedHashMap<String, List<Object>>();

    public void pushAll(String field, Object... values) {
        add("push_all[" + field + "][]", values);
    }

    public void pullAll(String field, Object... values) {
        add("pull_all[" + field + "][]", values);
    }

    private void add(String key, Object[] values) {
        List<Object> list = operations.get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            operations.put(key, list);
        }
        list.addAll(Arrays.asList(values));
    }

    /**
     * Writes every operation as a list value, which the request sends once per element.
     */
    public void fillParameters(Map parameters) {
        for (Map.Entry<String, List<Object>> operation : operations.entrySet()) {
            parameters.put(operation.getKey(), new ArrayList<Object>(operation.getValue()));
        }
    }
}
